package cn.draleto.tower.beans.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime from the type; value names the id table, and name defaults to empty.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface IdTable{
	/**
	 * id generator database table name. default : uids
	 */
	String value() default "uids";
	
	/**
	 * name of key. default : empty
	 */
	String name() default "";
}
