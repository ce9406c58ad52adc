/*
 * Runtime-retained marker annotation for classes; it declares no members and only its presence
 * matters.
 */
package cn.draleto.tower.beans.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
/**
 * 数据库连接数据源-日志库
 */
public @interface LogDb{
	
}
