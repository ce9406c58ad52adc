/*
 * Makes sure a QueryParams parameter is never null when its class can be built: handle creates a
 * no-arg instance for a missing value, and a failed construction leaves it null.
 */
package cn.draleto.tower.core.validation;

import cn.draleto.tower.beans.QueryParams;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;

@Component
public class QueryParamValidationHandler implements ParamValidationHandler {
    @Override
    public boolean accept(Type type, MethodParameter methodParameter) {
        if (type.getClass() != Class.class) {
            return false;
        }
        if (QueryParams.class.isAssignableFrom((Class) type)) {
            return true;
        }
        return false;
    }

    @Override
    public Object handle(Object param, MethodParameter methodParameter) {
        if (param == null) {
            try {
                Class<?> paramClass = methodParameter.getParameterType();
                param = paramClass.newInstance();
            } catch (Exception e) {
                // ignore
            }
        }
        return param;
    }

    @Override
    public boolean handleEmpty(Type type, MethodParameter methodParameter) {
        return accept(type, methodParameter);
    }
}
