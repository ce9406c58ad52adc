/*
 * Caches method results under a key built from a SpEL expression, either in an in-process Guava
 * cache or in Redis through RedisProvider. execute binds the intercepted method's arguments into a
 * SpEL context, evaluates the key and asks getReturnValueFromCache. On a miss it calls the method
 * under a lock, rereads the cache first, and stores a non-null result with putValueToCache. Redis
 * holds strings (raw for String results, JSON otherwise), so reads must rebuild the declared
 * return type, including the element type of collections.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.annotation.CleverCache;
import cn.draleto.tower.provider.middleware.RedisProvider;
import cn.draleto.tower.utils.common.DateHelper;
import cn.draleto.tower.utils.common.JsonHelper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 缓存切面实现
 */
@Aspect
public class CleverCacheAspect {

    private static final Logger logger = LoggerFactory.getLogger(CleverCacheAspect.class);

    private RedisProvider redisProvider;

    private ExpressionParser parser = new SpelExpressionParser();

    private LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();

    /**
     * Local entries are capped at 10000 keys and dropped three days after writing, whatever the
     * annotation's expires says; a shorter expires is enforced per entry through
     * CacheValueWrapper.expireAt.
     */
    private Cache<String, CacheValueWrapper> localCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(3, TimeUnit.DAYS)
            .build();

    public CleverCacheAspect(RedisProvider redisProvider) {
        this.redisProvider = redisProvider;
    }

    @Around("@annotation(cn.draleto.tower.core.annotation.CleverCache)")
    public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        CleverCache cleverCache = method.getAnnotation(CleverCache.class);
        Class<?> returnClass = method.getReturnType();
        String prefix = cleverCache.prefix();
        String keySpEL = cleverCache.key();
        int expires = cleverCache.expires();
        boolean isLocal = cleverCache.isLocal();
        Object[] arguments = joinPoint.getArgs();
        String[] params = discoverer.getParameterNames(method);

        // Each argument is bound as a SpEL variable under its parameter name, so key expressions
        // refer to arguments as #name.
        StandardEvaluationContext context = new StandardEvaluationContext();
        int len = params.length;
        for (int i = 0; i < len; i++) {
            context.setVariable(params[i], arguments[i]);
        }

        try {
            Class<?> realReturnClass = null;
            // For a collection return type the first generic type argument is kept, e.g. User for
            // List<User>, so stored JSON elements can be converted back; that type argument must
            // be a plain class for this cast to hold.
            if (Collection.class.isAssignableFrom(returnClass)) {
                Type type = method.getGenericReturnType();
                ParameterizedType parameterizedType = (ParameterizedType) type;
                realReturnClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
            }

            Expression expression = parser.parseExpression(keySpEL);
            String keyValue = expression.getValue(context, String.class);
            // With prefix "user" and a key expression "#id" evaluated for id = 42, the key becomes
            // "user_42".
            String key = String.format("%s_%s", prefix, keyValue);

            logger.debug("cache key is {}", key);

            Object cachedValue = getReturnValueFromCache(key, returnClass, realReturnClass, isLocal);
            if (cachedValue != null) {
                return cachedValue;
            }

            Object result = null;
            // The second lookup inside the lock lets a thread that waited reuse the value stored
            // by the thread ahead of it instead of calling the method again.
            synchronized (cleverCache) {
                cachedValue = getReturnValueFromCache(key, returnClass, realReturnClass, isLocal);
                if (cachedValue != null) {
                    return cachedValue;
                }
                result = joinPoint.proceed();
                // Null results are never stored, so a method that returns null runs on every call.
                if (result != null) {
                    putValueToCache(key, result, expires, isLocal);
                }
                return result;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private String serializedValue(Object cachedValue) {
        if (cachedValue instanceof String) {
            return cachedValue.toString();
        } else {
            return JsonHelper.writeValueAsString(cachedValue);
        }
    }

    private void putValueToCache(String key, Object cachedValue, int expires, boolean isLocal) {
        if (isLocal) {
            CacheValueWrapper wrapper = new CacheValueWrapper();
            // An expires of 0 or less leaves expireAt null, so the entry lives until the local
            // cache evicts it; e.g. 60000 sets expireAt one minute ahead.
            if (expires > 0) {
                wrapper.setExpireAt(DateHelper.plusDurationOfDate(new Date(), Duration.ofMillis(expires)));
            }
            wrapper.setValue(cachedValue);
            localCache.put(key, wrapper);
        } else {
            if (expires > 0) {
                redisProvider.set(key, serializedValue(cachedValue), Duration.ofMillis(expires));
            } else {
                redisProvider.set(key, serializedValue(cachedValue));
            }
        }
    }

    private Object getReturnValueFromCache(String key, Class<?> returnClass, Class<?> realReturnClass, boolean isLocal) {
        if (isLocal) {
            CacheValueWrapper wrapper = localCache.getIfPresent(key);
            if (wrapper == null) {
                return null;
            }
            // An entry past its expireAt is reported as a miss but stays in the cache until the
            // next put overwrites it or it is evicted.
            if (wrapper.expireAt != null && wrapper.expireAt.before(new Date())) {
                return null;
            }

            return wrapper.getValue();
        } else {
            //集合类型的对象，Set 返回 Set，其余返回 List
            if (realReturnClass != null) {
                Object jsonStr = redisProvider.get(key, String.class);
                if (jsonStr == null) {
                    return null;
                }
                List<?> items = JsonHelper.readValue(jsonStr.toString(), List.class);
                // Each stored element is converted to the element class; Set types get a
                // LinkedHashSet that keeps the stored JSON order.
                Collection<Object> result = Set.class.isAssignableFrom(returnClass) ? new LinkedHashSet<>() : new ArrayList<>(items.size());
                for (Object item : items) {
                    result.add(JsonHelper.convert(item, realReturnClass));
                }
                return result;
            } else {
                // Non-collection values are read back by passing the declared return type to
                // RedisProvider.
                return redisProvider.get(key, returnClass);
            }
        }
    }

    @Getter
    @Setter
    @ToString
    public static class CacheValueWrapper {

        /**
         * Null means the entry has no deadline of its own.
         */
        private Date expireAt;
        private Object value;
    }
}
