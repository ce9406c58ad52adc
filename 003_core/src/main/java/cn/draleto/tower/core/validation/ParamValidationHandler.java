package cn.draleto.tower.core.validation;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;

public interface ParamValidationHandler {

    boolean accept(Type type, MethodParameter methodParameter);

    Object handle(Object param, MethodParameter methodParameter);

    /**
     * Defaults to false. QueryParamValidationHandler overrides it to take empty QueryParams bodies.
     */
    default boolean handleEmpty(Type type, MethodParameter methodParameter) {
        return false;
    }
}
