package cn.draleto.tower.utils.script;

import cn.draleto.tower.utils.exception.ScriptException;
import cn.draleto.tower.utils.io.StringStreamHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ScriptOutputHandler {

    /**
     * Starts the process, waits up to timeout seconds for it to exit, then reads its whole output.
     * A non-zero exit code is returned in the result, not thrown; only a start failure, an
     * interrupt or a timeout throws ScriptException.
     */
    public static ScriptResult process(ProcessBuilder builder, int timeout) throws ScriptException {

        Process process = null;
        try {  //直接用result.content去装output的输出结果
            process = builder.start();
        } catch (IOException e) {
            throw new ScriptException(e.getMessage());
        }

        StringBuilder sb = new StringBuilder();
        ScriptResult result = new ScriptResult();

        boolean success = false;  //检测脚本执行时间，超过设定的timeout则抛出异常。
        try {
            success = process.waitFor(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ScriptException("执行被中断");
        }
        if (!success) {
            throw new ScriptException("执行超时");
        }

        // The exit code is set before any output is read, and output is read only after the
        // process has exited.
        result.setExitCode(process.exitValue());  //如果正常退出代码为0

        StringStreamHandler handler = new StringStreamHandler(process.getInputStream(), s -> sb.append(s));
        try {
            handler.run();
        } catch (IOException e) {
            throw new ScriptException(e.getMessage());
        }
        result.setContent(sb.toString());

        return result;
    }
}
