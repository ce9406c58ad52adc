/*
 * Checked exception that carries only a message, so callers must declare it or catch it.
 */
package cn.draleto.tower.utils.exception;

/**
 * 脚本执行异常
 */
public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }
}
