/*
 * Lets the registered ParamValidationHandler beans check or fill in request bodies that Spring MVC
 * reads for controller parameters. supports turns the advice on when any handler accepts the
 * parameter. After a read, the first accepting handler processes the body, and for an empty body
 * the first handler whose handleEmpty agrees does.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.validation.ParamValidationHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

@ControllerAdvice
public class RequestParamValidatorInterceptor implements RequestBodyAdvice {

	@Autowired
    private List<ParamValidationHandler> handlers;
	
	@Override
	public boolean supports(MethodParameter methodParameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		for (ParamValidationHandler handler : handlers) {
			if (handler.accept(targetType, methodParameter)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
		return inputMessage;
	}

	@Override
	public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// Only the first accepting handler runs, because of the break. Its result replaces the
		// body only when the body was null; otherwise the body read from the request is kept,
		// whatever the handler returns.
		for (ParamValidationHandler handler : handlers) {
			if (!handler.accept(targetType, parameter)) continue;
			Object returnVal = handler.handle(body, parameter);
			if (body == null && returnVal != null) {
				return returnVal;
			}
			break;
		}
		return body;
	}
	
	@Override
	public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		for (ParamValidationHandler handler : handlers) {
			// The handler is picked by handleEmpty rather than accept, so a handler can return a
			// value to stand in for a missing body.
			if (!handler.handleEmpty(targetType, parameter)) continue;
			Object returnVal = handler.handle(body, parameter);
			if (body == null && returnVal != null) {
				return returnVal;
			}
			break;
		}
		return body;
	}

}
