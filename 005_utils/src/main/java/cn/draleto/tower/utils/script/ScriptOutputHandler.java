package cn.draleto.tower.utils.script;

import cn.draleto.tower.utils.exception.ScriptException;
import cn.draleto.tower.utils.io.StringStreamHandler;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScriptOutputHandler {

    /**
     * Starts the process and waits up to timeout seconds for it to exit, reading its whole output
     * meanwhile. A non-zero exit code is returned in the result, not thrown; only a start failure,
     * an interrupt or a timeout throws ScriptException, and the last two kill the process.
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

        // Output is read while the process runs, so a full pipe never blocks it.
        StringStreamHandler handler = new StringStreamHandler(process.getInputStream(), s -> sb.append(s));
        FutureTask<Void> reader = new FutureTask<>(() -> {
            handler.run();
            return null;
        });
        new Thread(reader).start();

        boolean success = false;  //检测脚本执行时间，超过设定的timeout则抛出异常。
        try {
            success = process.waitFor(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new ScriptException("执行被中断");
        }
        if (!success) {
            process.destroyForcibly();
            throw new ScriptException("执行超时");
        }

        result.setExitCode(process.exitValue());  //如果正常退出代码为0

        try {
            reader.get();
        } catch (InterruptedException e) {
            throw new ScriptException("执行被中断");
        } catch (ExecutionException e) {
            throw new ScriptException(e.getCause().getMessage());
        }
        result.setContent(sb.toString());

        return result;
    }
}
