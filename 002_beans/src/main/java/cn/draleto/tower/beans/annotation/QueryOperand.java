package cn.draleto.tower.beans.annotation;

import cn.draleto.tower.beans.QueryOperator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The converter uses only the first one on a field; a blank field() means the Java field name is
 * used.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
/**
 * A field or method can be annotated with this annotation to be considered for a query by specified operator.
 * The annotated fields in a {@link cn.draleto.tower.beans.QueryParams} instance can be converted to a database query by specified operator.
 * See details at {@link cn.draleto.tower.beans.QueryParams}
 */
public @interface QueryOperand{
	/**
	 * query operator
	 */
	QueryOperator value() default QueryOperator.EQ;

	/**
	 * The name of related field of entity that this QueryOperand should be applied
	 */
	String field() default "";
}
