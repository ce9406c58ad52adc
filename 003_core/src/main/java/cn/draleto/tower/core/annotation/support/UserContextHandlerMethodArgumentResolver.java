/*
 * Supplies controller parameters of type UserContext from the gw-user request header, which
 * carries URL-encoded JSON.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.beans.exception.AuthenticationException;
import cn.draleto.tower.core.UserContext;
import cn.draleto.tower.utils.common.JsonHelper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class UserContextHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// True for UserContext and for any of its supertypes, since the check asks whether the
		// parameter type can hold a UserContext.
		return parameter.getParameterType().isAssignableFrom(UserContext.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer container, NativeWebRequest request,
			WebDataBinderFactory factory) throws Exception {
		String gwUser = request.getHeader("gw-user");
		UserContext ctx = null;
		if (gwUser == null) {
			// A missing header rejects the request with AuthenticationException instead of passing
			// null to the controller.
			throw new AuthenticationException("未登录");
		} else {
			String decodeContent = URLDecoder.decode(gwUser, StandardCharsets.UTF_8.name());
			ctx = JsonHelper.readValue(decodeContent, UserContext.class);
			// The decoded JSON text is kept on the context as well as being parsed into it.
			ctx.setUserHeader(decodeContent);
		}
		return ctx;
	}

}
