/*
 * Contract for turning an arbitrary value into a T, which may be null.
 */
package cn.draleto.tower.utils.type;

public interface TypeConverter<T> {

    T convert(Object target);

}
