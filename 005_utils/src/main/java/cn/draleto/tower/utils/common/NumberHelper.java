/*
 * Compares two numbers after converting both to long, so fractions are truncated: eq(1.9, 1) is
 * true and gt(1.9, 1) is false. A null value gives false in every method; only eq also accepts a
 * null target, and the others need a non-null target.
 */
package cn.draleto.tower.utils.common;

public class NumberHelper {

    public static boolean eq(Number value, Number target) {
        if (value == null) return false;
        if (target == null) return false;
        return value.longValue() == target.longValue();
    }

    public static boolean gt(Number value, Number target) {
        if (value == null) return false;
        return value.longValue() > target.longValue();
    }

    public static boolean gte(Number value, Number target) {
        if (value == null) return false;
        return value.longValue() >= target.longValue();
    }

    public static boolean lt(Number value, Number target) {
        if (value == null) return false;
        return value.longValue() < target.longValue();
    }

    public static boolean lte(Number value, Number target) {
        if (value == null) return false;
        return value.longValue() <= target.longValue();
    }

}
