/*
 * Supplies a SessionContext, built from request headers by LoginInfoRequestHeaderHandler, to
 * controller parameters annotated with LoginInfo. resolveArgument also enforces device binding:
 * using the forceBind attribute set earlier by AuthenticateRequestInterceptor, it throws
 * UnbindException when a device of a listed type has no bound baby id.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.beans.enums.DeviceTypeEnum;
import cn.draleto.tower.beans.exception.UnbindException;
import cn.draleto.tower.core.LoginInfoRequestHeaderHandler;
import cn.draleto.tower.core.SessionContext;
import cn.draleto.tower.core.annotation.LoginInfo;

import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class LoginInfoHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private static Logger logger = LoggerFactory.getLogger(LoginInfoHandlerMethodArgumentResolver.class);


    private static LoginInfoRequestHeaderHandler headerHandler  = new LoginInfoRequestHeaderHandler();

    private static final Set<String> FORCE_BIND_DEVICE_TYPES = Sets.newHashSet(DeviceTypeEnum.NTTM1.code(),
            DeviceTypeEnum.NTTM1WIFI.code());


    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Accepts parameters typed as SessionContext or any supertype of it, and only when the
        // LoginInfo annotation is present.
        boolean existContext = parameter.getParameterType().isAssignableFrom(SessionContext.class);
        return existContext && parameter.hasParameterAnnotation(LoginInfo.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer container,
                                  NativeWebRequest request, WebDataBinderFactory factory) throws Exception {

        // The attribute is absent when the authentication interceptor did not run, which leaves
        // forceBind null; null never equals Boolean.TRUE, so no binding check happens.
        Boolean forceBind = (Boolean)request.getAttribute("forceBind", NativeWebRequest.SCOPE_REQUEST);

        SessionContext ctx = headerHandler.parse(request);
        logger.debug("request session context:{}",ctx);

        // A babyId of null or 0 both count as unbound; e.g. an NTTM1 device with babyId 0 on a
        // route with forceBind true is rejected.
        if(ctx.isDevice&&FORCE_BIND_DEVICE_TYPES.contains(ctx.deviceType) && forceBind ==
                Boolean.TRUE && (ctx.babyId == null || ctx.babyId == 0)){
            throw new UnbindException("设备未绑定！");
        }
        return ctx;
    }
}
