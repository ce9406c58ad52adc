/*
 * Converts boxed numbers and numeric text to Float, returning null for null or any unhandled type.
 */
package cn.draleto.tower.utils.type;

public class FloatTypeConverter implements TypeConverter<Float> {
    @Override
    public Float convert(Object target) {
        if (target == null) {
            return null;
        }

        if (target instanceof Integer) {
            return ((Integer) target).floatValue();
        } else if (target instanceof Long) {
            return ((Long) target).floatValue();
        } else if (target instanceof Float) {
            return (Float) target;
        } else if (target instanceof Double) {
            // Narrowing loses precision, and values beyond Float range become infinity.
            return ((Double) target).floatValue();
        } else if (target instanceof String) {
            // Bad text throws NumberFormatException.
            return Float.valueOf((String) target);
        }
        return null;
    }
}
