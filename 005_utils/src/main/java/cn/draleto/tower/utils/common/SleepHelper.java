package cn.draleto.tower.utils.common;

import java.util.concurrent.TimeUnit;

public class SleepHelper {

    /**
     * An interrupted or failed sleep returns early with no exception reaching the caller.
     */
    public static void sleep(TimeUnit unit, int timeout){
        try {
            unit.sleep(timeout);
        } catch (Exception ignore) {}
    }

}
