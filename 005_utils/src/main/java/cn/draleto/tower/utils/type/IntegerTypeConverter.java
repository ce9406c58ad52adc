/*
 * Converts boxed numbers and text to Integer; null or any unhandled type gives null.
 */
package cn.draleto.tower.utils.type;

public class IntegerTypeConverter implements TypeConverter<Integer> {

    @Override
    public Integer convert(Object target) {
        if (target == null) {
            return null;
        }

        if (target instanceof Integer) {
            return (Integer) target;
        } else if (target instanceof Long) {
            // Keeps only the low 32 bits, so 4294967297L becomes 1.
            return ((Long) target).intValue();
        } else if (target instanceof Float) {
            // Truncates toward zero, so 2.9f gives 2.
            return ((Float) target).intValue();
        } else if (target instanceof Double) {
            return ((Double) target).intValue();
        } else if (target instanceof String) {
            // parseInt rejects decimals such as 1.5 with NumberFormatException.
            return Integer.parseInt((String) target);
        }
        return null;
    }
}
