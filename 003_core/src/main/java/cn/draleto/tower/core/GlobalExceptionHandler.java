/*
 * Turns exceptions thrown by Spring MVC controllers into JSON map bodies, choosing both the HTTP
 * status and the map keys. The catch-all handler first checks the X-Forwarded-Host header to
 * decide whether the request came through a gateway. It then branches on the exception type:
 * gateway requests mostly get a 404 with error/detail keys, and the others get code/message keys.
 * Two narrower handlers answer unknown paths and unsupported methods with a fixed 404 body, and
 * Spring sends those exceptions to them because they match more closely than Exception.
 */
package cn.draleto.tower.core;

import cn.draleto.tower.beans.exception.BizException;
import cn.draleto.tower.beans.exception.ForceUpgradeException;
import cn.draleto.tower.beans.exception.OldBizException;
import cn.draleto.tower.beans.exception.UnbindException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局统一异常处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

	private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	/**
	 * 统一异常处理<br>
	 * 后续需要扩充可以继承BizException实现
	 */
	@ExceptionHandler(value = Exception.class)
	public Object handleError(HttpServletRequest request, HttpServletResponse response, Exception e) {
		Map<String, Object> result = new HashMap<>();

		// This runs before any type check because, for forwarded requests, the 404 status then
		// covers every branch below, including the BizException and UnbindException returns.
		// Force-upgrade and old-style exceptions are excluded inside the helper, so their own
		// statuses stand.
		boolean isNodeJsForward = isNodeJsForwardRequest(request, e);
		if (isNodeJsForward) {
			response.setStatus(HttpStatus.NOT_FOUND.value());
		}

		if (e instanceof BizException) {
			setExceptionMsg(result, (BizException) e, isNodeJsForward);
			return result;
		}

		// 强制更新
		if (e instanceof ForceUpgradeException) {
			// 555 is a non-standard status paired with error 101, and no 404 was set before it
			// because the helper returns false for this type.
			response.setStatus(555);
			result.put("error", 101);
			result.put("detail", e.getMessage());

			return result;
		}

		// 后台错误信息
		if (e instanceof OldBizException) {
			OldBizException realExcept = (OldBizException) e;
			// A null status falls back to 405.
			response.setStatus(realExcept.getStatus() == null ? 405 : realExcept.getStatus().intValue());
			result.put("error", realExcept.getKey());
			result.put("detail", realExcept.getMsg());
			return result;
		}

		// 解绑异常处理
		if (e instanceof UnbindException) {
			result.put("code", 10000);
			result.put("message", e.getMessage());
			return result;
		}

		if (e instanceof RuntimeException) {
			String msg = e.getMessage();
			// A message containing WriteConflict gets the busy text (00001), while any other
			// runtime message, including a null one, gets 00002. Checked exceptions reach 00003
			// below.
			if (msg != null && (msg.contains("WriteConflict"))) {
				setExceptionMsg(result, "系统繁忙，请稍后再试(00001)", isNodeJsForward);
			} else {
				setExceptionMsg(result, "系统错误，请稍后再试(00002)", isNodeJsForward);
			}
			logger.error("exception", e);
		} else {
			logger.error("exception", e);
			setExceptionMsg(result, "系统错误，请稍后再试(00003)", isNodeJsForward);
		}

		// The string overload sets neither code nor error on the forward path, so it is added
		// here. On the other path, code 100 is put again with the same value.
		if (isNodeJsForward) {
			result.put("error", 1000);
		} else {
			result.put("code", 100);
		}
		return result;
	}

	/**
	 * 设置自定义异常
	 */
	private void setExceptionMsg(Map<String, Object> result, BizException e, boolean isNodeJsForward) {
		if (isNodeJsForward) {
			result.put("error", 1000);
			result.put("detail", e.getMessage());
		} else {
			// Non-positive codes become 100, e.g. 0 or -5 yields 100, while 2001 passes through
			// unchanged.
			result.put("code", e.getCode() > 0 ? e.getCode() : 100);
			result.put("message", e.getMessage());
		}
	}

	private void setExceptionMsg(Map<String, Object> result, String message, boolean isNodeJsForward) {
		if (isNodeJsForward) {
			result.put("detail", message);
		} else {
			result.put("code", 100);
			result.put("message", message);
		}
	}

	private boolean isNodeJsForwardRequest(HttpServletRequest request, Exception e) {
		if (e instanceof ForceUpgradeException || e instanceof OldBizException) {
			return false;
		}

		// Only a non-null header beginning with gateway counts as forwarded; a missing header
		// gives false.
		String domain = request.getHeader("X-Forwarded-Host");
		if (domain != null && domain.startsWith("gateway")
				&& !domain.startsWith("gw")
				&& !domain.startsWith("newcms")) {
			return true;
		}
		return false;
	}

	/**
	 * 找不到path的错误直接返回.
	 */
	@ExceptionHandler(NoHandlerFoundException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public Object requestHandlingNoHandlerFound(HttpServletRequest request, Exception e) {
		logger.debug(request.getRequestURI());
		Map<String, Object> result = new HashMap<>();
		// The 404 appears both as the HTTP status, through the annotation, and as the body code.
		result.put("code", HttpStatus.NOT_FOUND.value());
		return result;
	}

	/**
	 * 路径不支持的请求方式，直接返回404
	 */
	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public Object requestMethodNotSupportedException(HttpServletRequest request, Exception e) {
		logger.warn("request uri not found: {} - [{}]", request.getRequestURI(), request.getMethod());
		Map<String, Object> result = new HashMap<>();
		result.put("code", HttpStatus.NOT_FOUND.value());
		return result;
	}

}
