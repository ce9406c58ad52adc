/*
 * Pairs a SessionContext with a small untyped map of named extra parameters.
 */
package cn.draleto.tower.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 会话上下文适配
 *
 */
public class SessionContextAdapter {
    public SessionContext ctx;

    public SessionContextAdapter(SessionContext sessionCtx) {
        this.ctx = sessionCtx;
    }

    private Map<String, Object> params = new HashMap<>(3);

    public void addParam(String name, Object value) {
        this.params.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        // A missing name returns null, and a value of the wrong type fails with ClassCastException
        // at the caller's assignment.
        return (T)this.params.get(name);
    }
}
