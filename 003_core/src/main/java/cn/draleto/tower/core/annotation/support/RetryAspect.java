/*
 * Re-invokes a method annotated with Retry up to count times while it throws the configured
 * exception type, and rethrows the last such exception once the attempts run out.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.annotation.Retry;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class RetryAspect {

	@Around("@annotation(cn.draleto.tower.core.annotation.Retry)")
	public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		Retry retry = method.getAnnotation(Retry.class);
		int retryCount = retry.count();
		Class<?> exceptionClass = retry.exception();
		Exception tmpException = null;
		for (int i = 0; i < retryCount; i++) {
			try {
				return joinPoint.proceed();
			} catch (Exception e) {
				// Any other Exception is rethrown at once, and Errors are never caught. With a
				// count of zero or less the method never runs and null is returned.
				if (exceptionClass.isInstance(e)) {
					tmpException = e;
				} else {
					throw e;
				}
			}
		}
		if (tmpException != null) throw tmpException;
		return null;
	}
	
}
