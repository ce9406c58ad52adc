/*
 * Converts boxed Integer, Long, Float, Double and numeric text to Double; null and any other type,
 * such as Short, give null.
 */
package cn.draleto.tower.utils.type;

public class DoubleTypeConverter implements TypeConverter<Double> {
    @Override
    public Double convert(Object target) {
        if (target == null) {
            return null;
        }

        if (target instanceof Integer) {
            return ((Integer) target).doubleValue();
        } else if (target instanceof Long) {
            return ((Long) target).doubleValue();
        } else if (target instanceof Float) {
            return ((Float) target).doubleValue();
        } else if (target instanceof Double) {
            return (Double) target;
        } else if (target instanceof String) {
            // Unparsable text such as abc throws NumberFormatException instead of returning null.
            return Double.valueOf((String) target);
        }
        return null;
    }
}
