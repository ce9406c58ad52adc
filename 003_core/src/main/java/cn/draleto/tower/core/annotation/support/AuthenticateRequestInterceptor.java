/*
 * Guards controller methods marked with Authenticate and records the binding policy for later
 * argument resolution. preHandle finds the annotation by merged lookup and answers 401 when none
 * of the gw-user, gw-device, gw-baby or gw-familyId headers has text. Otherwise it stores a
 * forceBind request attribute, which LoginInfoHandlerMethodArgumentResolver reads when building
 * the SessionContext.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.annotation.Authenticate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 针对登录验证的请求拦截器
 */
public class AuthenticateRequestInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Authenticate authenticate = AnnotatedElementUtils.getMergedAnnotation(handlerMethod.getMethod(), Authenticate.class);

        // Methods without the annotation skip the header check entirely.
        if (authenticate != null && !checkGatewayAuthHeaders(request)) {
            response.setStatus(401);
            response.setContentType("application/json;charset=utf-8");

            response.getWriter().write("{\"code\":1,\"message\": \"未登录\"}");
            return false;
        } else if (authenticate != null && !authenticate.forceBind()) {
            request.setAttribute("forceBind", false);
            return true;
        } else {
            request.setAttribute("forceBind", true);
            return true;
        }

    }

    private boolean checkGatewayAuthHeaders(HttpServletRequest request) {
        String gwUser = request.getHeader("gw-user");
        String gwDevice = request.getHeader("gw-device");
        String gwBaby = request.getHeader("gw-baby");
        String gwFamily = request.getHeader("gw-familyId");
        // One non-empty header is enough; the header values themselves are not inspected here.
        if (StringUtils.isEmpty(gwUser) && StringUtils.isEmpty(gwDevice) && StringUtils.isEmpty(gwBaby)
                && StringUtils.isEmpty(gwFamily)) {
            return false;
        }
        return true;
    }
}
