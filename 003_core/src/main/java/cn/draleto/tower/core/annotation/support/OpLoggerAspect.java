/*
 * Records an audit entry in MongoDB after a method annotated with OpLogger returns normally.
 * execute lets the call run first. It then works out from the arguments and the return value which
 * records were touched (subjects), what input changed them and which user acted. It passes these
 * to saveLogger, which writes one document. Subjects come from an OpTarget parameter when there is
 * one, otherwise from the uid values of what the method returned, and no entry is written without
 * subjects.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.core.UserContext;
import cn.draleto.tower.core.annotation.OpInput;
import cn.draleto.tower.core.annotation.OpLogger;
import cn.draleto.tower.core.annotation.OpTarget;
import cn.draleto.tower.utils.clazz.BeanHelper;
import cn.draleto.tower.utils.clazz.ClassHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.util.Assert;

@Aspect
public class OpLoggerAspect {

	private MongoTemplate template;
	
	public OpLoggerAspect(MongoTemplate template) {
		this.template = template;
	}
	
	@Around("@annotation(cn.draleto.tower.core.annotation.OpLogger)")
	public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {
		// The method runs before anything is logged, so if it throws, the exception propagates and
		// no entry is written.
		Object result = joinPoint.proceed();
		Object[] args = joinPoint.getArgs();
		// Calls with no arguments are never logged, even when they return records with a uid.
		if (args != null && args.length != 0) {
			MethodSignature signature = (MethodSignature) joinPoint.getSignature();
			Method method = signature.getMethod();
			OpLogger opLogger = method.getAnnotation(OpLogger.class);
			Class<?> targetClazz = opLogger.value();
			String msg = opLogger.msg();
			String target = getTargetName(targetClazz);

			List<String> subjects = getSubjectsFromParam(method, args);
			// A null OpTarget argument, or no OpTarget parameter at all, falls back to the return
			// value.
			if (subjects == null) {
				subjects = getSubjectsFromReturn(result);
			}

			Object formInput = getFormInput(method, args);
			// The annotation's msg becomes a remark map as the detail only when no input argument
			// was found.
			if (formInput == null && !StringHelper.isBlank(msg)) {
				Map<String, String> remark = Maps.newHashMap();
				remark.put("remark", msg);
				formInput = remark;
			}
			UserContext context = getUserContext(args);
			// An empty OpTarget collection gives an empty list and is still logged, while
			// getSubjectsFromReturn gives null for no uids, so nothing is written then.
			if (subjects != null) {
				this.saveLogger(target, subjects, formInput, context, opLogger.isDelete());
			}
			return result;
		}
		return result;
	}
	
	protected void saveLogger(String target, List<String> subjects, Object formInput, UserContext context, boolean isDelete) {
		Document logger = new Document();
		
		// Without a UserContext argument the entry is still written, with null name and userId.
		logger.put("name", context == null ? null : context.getUsername());
		logger.put("userId", context == null ? null : context.getUserId());
		logger.put("action", isDelete ? "delete" : "update");
		logger.put("target", target);
		// The input is stored as a JSON string rather than a nested document.
		logger.put("detail", JsonHelper.writeValueAsString(formInput));
		logger.put("subject", subjects);
		logger.put("created", new Date());
		
		template.getCollection("userlogs").insertOne(logger);
	}
	
	protected String getTargetName(Class<?> targetClazz) {
		org.springframework.data.mongodb.core.mapping.Document documentAnno =
				ClassHelper.getAnnotation(targetClazz, org.springframework.data.mongodb.core.mapping.Document.class);
		// Every logged call fails with IllegalArgumentException if the value class lacks the Mongo
		// Document annotation; only its presence is checked and none of its attributes are read.
		Assert.notNull(documentAnno, "OpLogger value parameter class not found Document annotation");
		return StringHelper.toLowerCamelCase(targetClazz.getSimpleName());
	}
	
	protected Object getFormInput(Method method, Object[] args) {
		Parameter[] params = method.getParameters();
		int index = -1;
		boolean found = false;
		for (Parameter param : params) {
			OpInput input = param.getAnnotation(OpInput.class);
			index++;
			if (input != null) {
				found = true;
				break;
			}
		}
		// found tells a match apart from the loop merely having counted through every parameter.
		if (index > -1 && found) {
			return args[index];
		}

		// Without an OpInput parameter, the first non-null FormInput argument becomes the detail.
		for (Object arg : args) {
			if (arg != null) {
				if (arg instanceof FormInput) {
					return arg;
				}
			}
		}
		return null;
	}
	
	protected List<String> getSubjectsFromParam(Method method, Object[] args) {
		Parameter[] params = method.getParameters();
		int index = 0;
		for (Parameter param : params) {
			OpTarget target = param.getAnnotation(OpTarget.class);
			if (target != null) {
				// index is read before it is incremented, so it addresses this parameter's
				// argument; only the first OpTarget parameter is used.
				Object arg = args[index++];
				if (arg == null) return null;
				List<String> result = Lists.newArrayList();
				// For example, ids ["a", null, "b"] give subjects ["a", "b"]; a single value is
				// recorded through its toString.
				if (arg instanceof Collection) {
					((Collection<?>) arg).forEach(obj -> {
						if (obj != null) {
							result.add(obj.toString());
						}
					});
				} else {					
					result.add(arg.toString());
				}
				return result;
			}
			index++;
		}
		return null;
	}
	
	protected List<String> getSubjectsFromReturn(Object returnValue) {
		List<String> results = Lists.newArrayList();
		if (returnValue == null) return null;
		if (returnValue instanceof Collection) {
			Collection<? extends Object> returnValues = (Collection<?>) returnValue;
			for (Object obj : returnValues) {
				// Each element's value is read through BeanHelper under the name uid, and elements
				// without one are skipped.
				Object value = BeanHelper.getValue(obj, "uid");
				if (value != null) {
					results.add(value.toString());
				}
			}
		} else {
			Object value = BeanHelper.getValue(returnValue, "uid");
			if (value != null) {
				results.add(value.toString());
			}
		}
		return results.isEmpty() ? null : results;
	}
	
	protected UserContext getUserContext(Object[] args) {
		for (Object arg : args) {
			if (arg != null) {
				if (arg instanceof UserContext) {
					return (UserContext) arg;
				}
			}
		}
		return null;
	}
	
	public static class TestFormInput implements FormInput {
		
	}
}
