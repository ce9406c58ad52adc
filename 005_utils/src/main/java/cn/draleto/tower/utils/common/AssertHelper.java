/*
 * Guard checks that throw BizException with the given message when a condition fails and return
 * silently otherwise.
 */
package cn.draleto.tower.utils.common;

import cn.draleto.tower.beans.exception.BizException;

public class AssertHelper {

    public static void isTrue(boolean expression, String msg) {
        if (! expression) {
            throw new BizException(msg);
        }
    }

    public static void isFalse(boolean expression, String msg) {
        if (expression) {
            throw new BizException(msg);
        }
    }

    public static void isNull(Object obj, String msg) {
        if (obj != null) {
            throw new BizException(msg);
        }
    }

    public static void isNotNull(Object obj, String msg) {
        if (obj == null) {
            throw new BizException(msg);
        }
    }

    public static void isEqual(Object obj1, Object obj2, String msg) {
        // The same reference, including two nulls, passes, exactly one null fails, and otherwise
        // obj1.equals decides.
        if (obj1 == obj2) {
            return;
        }
        if (obj1 ==  null && obj2 == null) {
            return;
        }
        if (obj1 != null && obj2 == null) {
            throw new BizException(msg);
        }
        if (obj1 == null && obj2 != null) {
            throw new BizException(msg);
        }
        if (!obj1.equals(obj2)) {
            throw new BizException(msg);
        }
    }

    public static void isNotEqual(Object obj1, Object obj2, String msg) {
        // Mirror of isEqual: the same reference or two nulls fail, exactly one null passes, and
        // otherwise equals must return false.
        if (obj1 == obj2) {
            throw new BizException(msg);
        }
        if (obj1 ==  null && obj2 == null) {
            throw new BizException(msg);
        }
        if (obj1 != null && obj2 == null) {
            return;
        }
        if (obj1 == null && obj2 != null) {
            return;
        }
        // Reached only when both are non-null, so obj1.equals cannot throw NullPointerException
        // here.
        if (obj1.equals(obj2)) {
            throw new BizException(msg);
        }
    }
}
