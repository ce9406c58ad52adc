package cn.draleto.tower.utils.common;

import java.util.concurrent.TimeUnit;

public class SleepHelper {

    /**
     * An interrupted sleep returns early with no exception reaching the caller; the thread keeps
     * its interrupt status.
     */
    public static void sleep(TimeUnit unit, int timeout){
        try {
            unit.sleep(timeout);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

}
