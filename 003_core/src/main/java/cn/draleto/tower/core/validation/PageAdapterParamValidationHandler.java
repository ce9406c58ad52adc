/*
 * Supplies PageAdapter.of(0, 30, null) when a PageAdapter parameter arrives null; accept admits
 * only raw Class types assignable to PageAdapter, and a present value is returned as is.
 */
package cn.draleto.tower.core.validation;

import cn.draleto.tower.beans.PageAdapter;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;

@Component
public class PageAdapterParamValidationHandler implements ParamValidationHandler {
    @Override
    public boolean accept(Type type, MethodParameter methodParameter) {
        if (type.getClass() != Class.class) {
            return false;
        }
        if (PageAdapter.class.isAssignableFrom((Class) type)) {
            return true;
        }
        return false;
    }

    @Override
    public Object handle(Object param, MethodParameter methodParameter) {
        // A non-null argument that is not a PageAdapter fails this cast with ClassCastException.
        PageAdapter pageAdapter = (PageAdapter) param;
        if (pageAdapter == null) {
            pageAdapter = PageAdapter.of(0, 30, null);
        }
        return pageAdapter;
    }
}
