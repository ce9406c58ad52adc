/*
 * Rejects handler-method requests unless the gateway-supplied gw-user header carries a logged-in
 * user with at least one role. preHandle lets handlers that are not controller methods through,
 * then delegates to checkGatewayAuthHeaders, which URL-decodes the header as UTF-8, parses it as
 * UserContext JSON and tests its fields. decodeHeaderContent turns any decoding failure into null,
 * so a badly encoded header counts as a rejection.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.UserContext;
import cn.draleto.tower.utils.common.CollectionHelper;
import cn.draleto.tower.utils.common.JsonHelper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AdminAuthenticateRequestInterceptor extends HandlerInterceptorAdapter {

    private static Logger logger = LoggerFactory.getLogger(AdminAuthenticateRequestInterceptor.class);


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        // On rejection a JSON message is written and returning false stops the handler chain; the
        // response status is left unchanged.
        if (!checkGatewayAuthHeaders(request)) {
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write("{\"ok\":1,\"message\": \"未登录或者没权限访问\", \"msg\": \"未登录或者没权限访问\"}");
            return false;
        }else {
            return true;
        }

    }

    private boolean checkGatewayAuthHeaders(HttpServletRequest request) {
        String gwUser = request.getHeader("gw-user");
        logger.debug(gwUser);
        if (StringUtils.isEmpty(gwUser)) {
            return false;
        }
        String decodeContent =  decodeHeaderContent(gwUser);
        if (decodeContent == null) {
            return false;
        }
        logger.debug(decodeContent);

        UserContext userCtx = JsonHelper.readValue(decodeContent, UserContext.class);
        // A userId of 0 is treated the same as a missing one.
        if (userCtx.getUserId() == null || userCtx.getUserId() == 0) {
            return false;
        }
        // A user with no roles is refused even when the id is valid.
        if (CollectionHelper.isEmpty(userCtx.getRoleIds())) {
            return false;
        }
        return true;
    }

    private String decodeHeaderContent(String encodeContent) {
        try {
            return URLDecoder.decode(encodeContent, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }
}
