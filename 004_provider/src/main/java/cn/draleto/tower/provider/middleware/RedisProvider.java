/*
 * Wraps a Spring RedisTemplate with typed helpers for strings, lists, sets, sorted sets, hashes
 * and pub/sub, plus a lock built on SET NX PX and a compare-then-delete Lua script. Writes through
 * toStringValue store simple types via toString and other objects as JSON, and reads pass through
 * toObjectValue, which converts back to the requested class. The conditional SET and the script
 * calls go to the Jedis connection beneath the template, so they need a Jedis-based native
 * connection. A lock is taken with tryLock and a value from acquireLockValue, and released by
 * unLock with that same value.
 */
package cn.draleto.tower.provider.middleware;

import cn.draleto.tower.utils.clazz.ClassHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;
import cn.draleto.tower.utils.type.TypeConverterFactory;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;

public class RedisProvider {

    private static final Logger LOG = LoggerFactory.getLogger(RedisProvider.class);

    /**
     * The caller's key gets a prefix, e.g. "order:7" becomes "lock_order:7"; only tryLock and
     * unLock apply it.
     */
    private static final String KEY_TEMPLATE = "lock_%s";

    /**
     * Deletes KEYS[1] only when its value equals ARGV[1], in one atomic script run, returning 1
     * when deleted and 0 otherwise, so a holder cannot delete a key that expired and was taken by
     * another caller.
     */
    public static final String COMPARE_THEN_DEL_LUA;

    private RedisTemplate<String, Object> template;

    //region redis client

    private ValueOperations<String, Object> valueOper;
    private ListOperations<String, Object> listOper;
    private SetOperations<String, Object> setOper;
    private ZSetOperations<String, Object> zsetOper;
    private HashOperations<String, Object, Object> hashOper;

    static {
        StringBuilder sb = new StringBuilder();
        sb.append("if redis.call(\"get\",KEYS[1]) == ARGV[1] ");
        sb.append("then ");
        sb.append("    return redis.call(\"del\",KEYS[1]) ");
        sb.append("else ");
        sb.append("    return 0 ");
        sb.append("end ");
        COMPARE_THEN_DEL_LUA = sb.toString();
    }

    /**
     * The operation views are taken once here and share the template's serializers.
     */
    public RedisProvider(RedisTemplate<String, Object> template) {
        this.template = template;
        this.valueOper = template.opsForValue();
        this.listOper = template.opsForList();
        this.setOper = template.opsForSet();
        this.zsetOper = template.opsForZSet();
        this.hashOper = template.opsForHash();
    }

    /**
     * Goes through the template's value serializer, whereas setnx and setxx send the toStringValue
     * string straight to the native connection.
     */
    public <T> void set(String key, T value) {
        valueOper.set(key, value);
    }

    public <T> void set(String key, T value, Duration duration) {
        valueOper.set(key, value, duration);
    }

    /**
     * Jedis answers "OK" when the key was written and null when the condition failed, so a blank
     * result means false. Example: setnx("k", 5, 10 s) writes the string form of 5 with a 10000 ms
     * expiry only if k is absent.
     */
    public <T> boolean setnx(String key, T value, Duration duration) {
        String result = executeNativeSetCommand(key, value, true, duration);
        LOG.debug("setnx return:{}", result);
        if (StringHelper.isBlank(result)) return false;
        return true;
    }

    /**
     * Same as setnx, but writes only when the key already exists.
     */
    public <T> boolean setxx(String key, T value, Duration duration) {
        String result = executeNativeSetCommand(key, value, false, duration);
        LOG.debug("setxx return:{}", result);
        if (StringHelper.isBlank(result)) return false;
        return true;
    }

    public <T> T get(String key, Class<T> clazz) {
        Object value = valueOper.get(key);
        return toObjectValue(value, clazz);
    }

    public boolean delete(String key) {
        return template.delete(key);
    }

    /**
     * Runs the compare-then-delete script on the key as given, without the lock prefix, so
     * releasing a tryLock lock here needs the full "lock_" key. A native connection that is
     * neither Jedis nor JedisCluster gives 0, and so false, without running the script.
     */
    public boolean delete(String key, String expectedValue) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        List<String> args = new ArrayList<>();
        args.add(expectedValue);
        Long result = template.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                Object nativeConnection = connection.getNativeConnection();
                if (nativeConnection instanceof JedisCluster) {
                    return (Long) ((JedisCluster) nativeConnection).eval(COMPARE_THEN_DEL_LUA, keys, args);
                }
                if (nativeConnection instanceof Jedis) {
                    return (Long) ((Jedis) nativeConnection).eval(COMPARE_THEN_DEL_LUA, keys, args);
                }
                return 0L;
            }
        });
        return (result != null && result > 0);
    }

    public long incr(String key, Duration duration) {
        long value = valueOper.increment(key);
        // The first increment creates the key, which then expires after duration.
        if (value == 1) {
            expire(key, duration.toMillis(), TimeUnit.MILLISECONDS);
        }
        return value;
    }

    public long incrBy(String key, long increment) {
        return valueOper.increment(key, increment);
    }

    /**
     * Returns how many of the given keys existed and were removed.
     */
    public long delete(String... keys) {
        return template.delete(Arrays.asList(keys));
    }

    public boolean expire(String key, long timeout, TimeUnit timeUnit) {
        Boolean success = template.expire(key, timeout, timeUnit);
        return success;
    }

    public boolean expireAt(String key, Date expireAt) {
        Boolean success = template.expireAt(key, expireAt);
        return success;
    }

    public boolean exists(String key) {
        Boolean success = template.hasKey(key);
        return success;
    }

    /**
     * Removes and returns one random member, or null when the set is empty or missing.
     */
    public <T> T spop(String key, Class<T> clazz) {
        Object member = setOper.pop(key);
        return toObjectValue(member, clazz);
    }

    /**
     * Removes up to count random members and converts each one on its own.
     */
    public <T> List<T> spop(String key, int count, Class<T> clazz) {
        List<Object> members = setOper.pop(key, count);
        List<T> results = Lists.newArrayList();
        for (Object member : members) {
            results.add(toObjectValue(member, clazz));
        }
        return results;
    }

    public <T> T lpop(String key, Class<T> clazz) {
        Object value = listOper.leftPop(key);
        return toObjectValue(value, clazz);
    }

    /**
     * The list elements are appended one by one in their order, and Redis returns the list length
     * after the push.
     */
    public Long rpush(String key, List<? extends Object> values) {
        Long count = listOper.rightPushAll(key, values.toArray());
        return count;
    }

    public Long llen(String key) {
        return listOper.size(key);
    }

    /**
     * A negative index counts from the tail, -1 being the last element; an index out of range
     * gives null.
     */
    public <T> T lindex(String key, int index, Class<T> clazz) {
        Object value = listOper.index(key, index);
        return toObjectValue(value, clazz);
    }

    /**
     * Both bounds are inclusive, so 0 and -1 return the whole list.
     */
    public List<Object> lrange(String key, long startIndex, long stopIndex) {
        return listOper.range(key, startIndex, stopIndex);
    }

    /**
     * The member is stored in its toStringValue form, so srem needs a value that serializes to the
     * same string; the count is 1 when the member was new and 0 when it was already there.
     */
    public long sadd(String key, Object value) {
        Long count = setOper.add(key, toStringValue(value));
        return count;
    }

    public long srem(String key, Object value) {
        Long count = setOper.remove(key, toStringValue(value));
        return count;
    }

    public Set<Object> smembers(String key) {
        Set<Object> members = setOper.members(key);
        return members;
    }

    /**
     * Adds or updates scored members and returns how many were new.
     */
    public long zset(String key, Set<ZSetOperations.TypedTuple<Object>> value) {
        Long count = zsetOper.add(key, value);
        return count;
    }

    /**
     * Indices are ranks in ascending score order, and both bounds are inclusive.
     */
    public Set<Object> zrange(String key, long start, long end) {
        Set<Object> setValue = zsetOper.range(key, start, end);
        return setValue;
    }

    /**
     * Counts all members with ZCARD, not the members in a score range.
     */
    public long zcount(String key) {
        Long count = zsetOper.zCard(key);
        return count;
    }


    public long hincr(String key, Object hashKey, long incrCount) {
        return hashOper.increment(key, hashKey, incrCount);
    }

    /**
     * The field value is stored in its toStringValue form, and hget converts it back to the class
     * it is given.
     */
    public <T> void hset(String key, Object hashKey, T hashValue) {
        hashOper.put(key, hashKey, toStringValue(hashValue));
    }

    public Map<Object, Object> hentries(String key) {
        return hashOper.entries(key);
    }

    public <T> T hget(String key, Object hashKey, Class<T> clazz) {
        Object value = hashOper.get(key, hashKey);
        return toObjectValue(value, clazz);
    }

    /**
     * True only when every given field was removed: hdel(k, "a", "b") with only "a" present
     * deletes 1 of 2 and returns false, and a field listed twice also gives false.
     */
    public boolean hdel(String key, Object... hashKeys) {
        long count = hashOper.delete(key, hashKeys);
        return count == hashKeys.length;
    }

    /**
     * The result keeps the order of hashKeys, with null where a field is missing.
     */
    public <T> List<T> hmget(String key, List<Object> hashKeys, Class<T> clazz) {
        List<Object> values = hashOper.multiGet(key, hashKeys);
        List<T> results = Lists.newArrayList();
        if (values == null) return Collections.emptyList();
        for (Object value : values) {
            results.add(toObjectValue(value, clazz));
        }
        return results;
    }

    /**
     * count is a per-step hint to Redis, not a limit on results; the caller owns the returned
     * cursor and should close it.
     */
    public Cursor<Map.Entry<Object, Object>> hscan(String key, long count) {
        ScanOptions options = ScanOptions.scanOptions().count(count).build();
        Cursor<Map.Entry<Object, Object>> cursor = hashOper.scan(key, options);
        return cursor;
    }

    /**
     * The channel name is encoded with the platform default charset by getBytes().
     */
    public void subscribe(final MessageListener listener, final String channel) {
        this.template.execute(new RedisCallback<Void>() {
            @Override
            public Void doInRedis(RedisConnection connection) throws DataAccessException {
                connection.subscribe(listener, channel.getBytes());
                return null;
            }
        });
    }

    //endregion

    public String acquireLockValue() {
        // A random UUID for each acquisition, so unLock deletes the key only while this holder's
        // value is still stored.
        return UUID.randomUUID().toString();
    }

    /**
     * The lock expires after duration, so a holder that runs longer loses it to the next caller,
     * and unLock's compare then leaves that caller's key alone. Example: tryLock("order:7", v, 30
     * s) sets lock_order:7 to v with PX 30000 only if the key is absent.
     */
    public boolean tryLock(String key, String value, Duration duration) {
        String lockKey = buildLockKey(key);
        // Up to 3 SET NX attempts, sleeping 200 ms only after an unsuccessful reply, so at most
        // about 400 ms of waiting before false. An exception is logged and counts as an attempt
        // without a sleep; an interrupt ends the attempts with false and keeps the thread's
        // interrupt status.
        for (int i = 0; i < 3; i++) {
            try {
                String result = executeNativeSetCommand(lockKey, value, true, duration);
                if (!StringHelper.isBlank(result)) return true;
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                LOG.error("try lock error:" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Casts the native connection to JedisCommands, which needs a Jedis-based connection. The
     * value is sent in its toStringValue form with the expiry in milliseconds, and nx chooses NX
     * (write only if absent) or XX (write only if present).
     */
    private String executeNativeSetCommand(final String key, final Object value, final boolean nx, final Duration duration) {
        final String result = template.execute(new RedisCallback<String>() {
            @Override
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                JedisCommands commands = (JedisCommands) connection.getNativeConnection();
                String valueStr = toStringValue(value);
                if (nx) {
                    return commands.set(key, valueStr, "NX", "PX", duration.toMillis());
                }
                return commands.set(key, valueStr, "XX", "PX", duration.toMillis());
            }
        });
        return result;
    }

    public boolean unLock(String key, String value, boolean isLocked) {
        // isLocked lets callers pass tryLock's result straight through; when it is false nothing
        // is sent to Redis.
        if (!isLocked) return false;
        // The key gets the same prefix as in tryLock before the compare-then-delete runs.
        String lockKey = buildLockKey(key);
        List<String> keys = new ArrayList<>();
        keys.add(lockKey);
        List<String> args = new ArrayList<>();
        args.add(value);
        Long result = template.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                Object nativeConnection = connection.getNativeConnection();
                if (nativeConnection instanceof JedisCluster) {
                    return (Long) ((JedisCluster) nativeConnection).eval(COMPARE_THEN_DEL_LUA, keys, args);
                }
                if (nativeConnection instanceof Jedis) {
                    return (Long) ((Jedis) nativeConnection).eval(COMPARE_THEN_DEL_LUA, keys, args);
                }
                return 0L;
            }
        });
        boolean success = (result != null && result > 0);
        return success;
    }

    private String buildLockKey(String key) {
        return String.format(KEY_TEMPLATE, key);
    }

    private String toStringValue(Object value) {
        // value must not be null, since its class is read first; types that ClassHelper counts as
        // simple use toString, and anything else becomes JSON text.
        if (ClassHelper.isSimpleType(value.getClass())) {
            return value.toString();
        }
        // 按json格式存储
        return JsonHelper.writeValueAsString(value);
    }

    private <T> T toObjectValue(Object value, Class<T> clazz) {
        // Checks in order: null stays null, a simple target class uses the type converter, a
        // stored String is parsed as JSON, and any other value, such as a map the template already
        // deserialized, goes through JsonHelper.convert.
        if (value == null) return null;
        if (ClassHelper.isSimpleType(clazz)) {
            return TypeConverterFactory.convert(value, clazz);
        }
        // 按json格式解析
        if (value instanceof String) {
            return JsonHelper.readValue(value.toString(), clazz);
        }
        return JsonHelper.convert(value, clazz);
    }
}
