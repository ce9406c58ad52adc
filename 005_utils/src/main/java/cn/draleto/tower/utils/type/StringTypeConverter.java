/*
 * Turns any value into text through toString and keeps null as null.
 */
package cn.draleto.tower.utils.type;

public class StringTypeConverter implements TypeConverter<String> {
    @Override
    public String convert(Object target) {
        if (target == null) {
            return null;
        }

        if (target instanceof String) {
            return (String) target;
        } else {
            return target.toString();
        }
    }
}
