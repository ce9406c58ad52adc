package cn.draleto.tower.beans.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields carrying this are skipped by QueryParamsConverter even when their value is set.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
/**
 * A field or method that can be annotated with this annotation is ignore, like the java keyword transient
 */
public @interface QueryTransient{
	
}
