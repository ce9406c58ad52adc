/*
 * Converts boxed numbers and text to Long, with null for null or any unhandled type.
 */
package cn.draleto.tower.utils.type;

public class LongTypeConverter implements TypeConverter<Long> {

    @Override
    public Long convert(Object target) {
      if (target == null) {
          return null;
      }

      if (target instanceof Integer) {
          return ((Integer) target).longValue();
      } else if (target instanceof Long) {
          return (Long) target;
      } else if (target instanceof Float) {
          // Float and Double truncate toward zero, so -1.7 gives -1.
          return ((Float) target).longValue();
      } else if (target instanceof Double) {
          return ((Double) target).longValue();
      } else if (target instanceof String) {
          // Text must be an integer; 1.5 throws NumberFormatException.
          return Long.parseLong((String) target);
      }
      return null;
    }
}
