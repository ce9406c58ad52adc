/*
 * Validates FormInput request parameters against @ParamValidator annotations on their declared
 * fields. accept claims plain FormInput classes. handle fills a missing argument with a no-arg
 * instance, then for each annotated field skips optional null or empty values and otherwise runs
 * the enabled checks in a fixed order: not empty, not null, lower bound, upper bound, max length,
 * min length. The nested validators each throw a ParameterException with a user-facing message on
 * the first failed rule, and handle rethrows any exception as a RuntimeException.
 */
package cn.draleto.tower.core.validation;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.beans.exception.ParameterException;
import cn.draleto.tower.core.annotation.ParamValidator;
import cn.draleto.tower.utils.common.CollectionHelper;
import cn.draleto.tower.utils.common.StringHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;

@Component
public class FormInputParamValidationHandler implements ParamValidationHandler {
    @Override
    public boolean accept(Type type, MethodParameter methodParameter) {
        // Only a raw Class passes; a ParameterizedType such as List<Foo> has a different runtime
        // class and is rejected before the cast below.
        if (type.getClass() != Class.class) {
            return false;
        }
        if (FormInput.class.isAssignableFrom((Class) type)) {
            return true;
        }
        return false;
    }

    @Override
    public Object handle(Object param, MethodParameter methodParameter) {
        if (param == null) {
            // A failed no-arg instantiation is swallowed, leaving param null, which the next check
            // returns unchanged.
            try {
                Class<?> paramClass = methodParameter.getParameterType();
                param = paramClass.newInstance();
            } catch (Exception e) {
                // ignore
            }
        }
        if (param == null) {
            return param;
        }
        try {
            // Only fields declared on the runtime class are checked, not those inherited from a
            // superclass.
            Field[] fields = param.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                ParamValidator pv = field.getAnnotation(ParamValidator.class);
                if (pv == null) {
                    continue;
                }
                String name = pv.name();
                if (StringHelper.isBlank(name)) {
                    throw new RuntimeException("表单参数验证注释不正确，请提供参数名称");
                }
                Object value = field.get(param);
                // Null skips all rules unless notNull is set, and an empty value (null, empty
                // Collection or blank String) skips them unless notEmpty is set; for example,
                // maxLen=5 with notEmpty off lets a blank string through.
                if (!pv.notNull() && value == null) {
                    continue;
                }
                if (!pv.notEmpty() && NotEmptyValidator.isEmpty(value)) {
                    continue;
                }
                if (pv.notEmpty()) {
                    NotEmptyValidator.validate(pv, name, value);
                }
                if (pv.notNull()) {
                    NotNullValidator.validate(pv, name, value);
                }
                // These sentinel values turn a check off: gt=Integer.MAX_VALUE,
                // lt=Integer.MIN_VALUE, and -1 for either length.
                if (pv.gt() != Integer.MAX_VALUE) {
                    GreatThanValidator.validate(pv, name, value);
                }
                if (pv.lt() != Integer.MIN_VALUE) {
                    LessThanValidator.validate(pv, name, value);
                }
                if (pv.maxLen() != -1) {
                    MaxLenValidator.validate(pv, name, value);
                }
                if (pv.minLen() != -1) {
                    MinLenValidator.validate(pv, name, value);
                }
            }
            return param;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Treats null, an empty Collection and a blank String as empty; any other type, including
     * arrays and maps, is never empty.
     */
    static class NotEmptyValidator {
        private static final String MSG_TMP = "%s不能为空";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof Collection && CollectionHelper.isEmpty((Collection) value)) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof String && StringHelper.isBlank((String) value)) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
        }

        public static boolean isEmpty(Object value) {
            if (value == null ||
                    (value instanceof Collection && CollectionHelper.isEmpty((Collection) value)) ||
                    (value instanceof String && StringHelper.isBlank((String) value))) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only rejects null; it shares the not-empty message, so both failures read the same to the
     * user.
     */
    static class NotNullValidator {
        private static final String MSG_TMP = "%s不能为空";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
        }
    }

    /**
     * Enforces an inclusive lower bound pv.gt() on Number values only, comparing intValue(); for
     * example, gt=4 rejects 3.9 because it truncates to 3, and non-numbers pass.
     */
    static class GreatThanValidator {
        private static final String MSG_TMP = "%s必须大于等于%s";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name, pv.gt()));
            }
            if (!(value instanceof Number)) {
                return;
            }
            Number realValue = (Number) value;
            if (realValue.intValue() < pv.gt()) {
                throw new ParameterException(String.format(MSG_TMP, name, pv.gt()));
            }
        }
    }

    /**
     * Inclusive upper bound pv.lt() on Number values via intValue(); for example, lt=4 accepts 4.8
     * since it truncates to 4.
     */
    static class LessThanValidator {
        private static final String MSG_TMP = "%s必须小于等于%s";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name, pv.lt()));
            }
            if (!(value instanceof Number)) {
                return;
            }
            Number realValue = (Number) value;
            if (realValue.intValue() > pv.lt()) {
                throw new ParameterException(String.format(MSG_TMP, name, pv.lt()));
            }
        }
    }

    /**
     * Caps trimmed String length or Collection size at pv.maxLen(); for example, maxLen=5 rejects
     * "  abcdef " (6 after trim) and a 6-element list, and a blank String fails as empty.
     */
    static class MaxLenValidator {
        private static final String MSG_TMP = "%s不能为空";
        private static final String LEN_MSG_TMP = "%s不能超过%s个字符";
        private static final String COLL_LEN_MSG_TMP = "最多选择/添加%s个%s";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof String && StringHelper.isBlank((String) value)) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof String && value.toString().trim().length() > pv.maxLen()) {
                throw new ParameterException(String.format(LEN_MSG_TMP, name, pv.maxLen()));
            }
            if (value instanceof Collection) {
                Collection<?> realValue = (Collection) value;
                if (realValue.size() > pv.maxLen()) {
                    throw new ParameterException(String.format(COLL_LEN_MSG_TMP, pv.maxLen(), name));
                }
            }
        }
    }

    /**
     * Mirror of MaxLenValidator for a minimum: minLen=2 rejects " a " (1 after trim) or a
     * one-element list; other types pass unchecked.
     */
    static class MinLenValidator {
        private static final String MSG_TMP = "%s不能为空";
        private static final String LEN_MSG_TMP = "%s不能少于%s个字符";
        private static final String COLL_LEN_MSG_TMP = "至少选择/添加%s个%s";

        public static void validate(ParamValidator pv, String name, Object value) {
            if (value == null) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof String && StringHelper.isBlank((String) value)) {
                throw new ParameterException(String.format(MSG_TMP, name));
            }
            if (value instanceof String && value.toString().trim().length() < pv.minLen()) {
                throw new ParameterException(String.format(LEN_MSG_TMP, name, pv.minLen()));
            }
            if (value instanceof Collection) {
                Collection<?> realValue = (Collection) value;
                if (realValue.size() < pv.minLen()) {
                    throw new ParameterException(String.format(COLL_LEN_MSG_TMP, pv.minLen(), name));
                }
            }
        }
    }
}
