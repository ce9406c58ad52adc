/*
 * Maps loosely typed values to a Boolean and never returns null.
 */
package cn.draleto.tower.utils.type;

public class BooleanTypeConverter implements TypeConverter<Boolean> {

    @Override
    public Boolean convert(Object target) {
        if (target == null) {
            return Boolean.FALSE;
        }

        if (target instanceof Boolean) {
            return (Boolean) target;
        } else if (target instanceof String) {
            // The match is case-insensitive, so TRUE counts, but yes or 1 as text give false.
            return ((String)target).toLowerCase().equals("true");
        } else if (target instanceof Number) {
            // longValue truncates first, so 0.5 becomes 0 and yields false.
            return ((Number) target).longValue() > 0;
        }

        return Boolean.FALSE;
    }
}
