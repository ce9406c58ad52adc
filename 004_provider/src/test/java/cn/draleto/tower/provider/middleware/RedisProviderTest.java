/*
 * Launches a redis-server process on a free port with persistence off. It builds one Spring
 * context in which the Redis provider sits over a Jedis-backed RedisTemplate. The tests exercise
 * value, key, set, list, sorted-set, hash, lock and pub/sub operations. The server, port, context
 * and provider are static and shared, and start() must set port before the context is built
 * because the connection factory reads it. The database is flushed before every test, and values
 * pass through a Jackson JSON serializer, which is why strings read as raw bytes come back quoted.
 */
package cn.draleto.tower.provider.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.draleto.tower.provider.annotation.EnableRedisConfig;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * RedisProvider, turned on by @EnableRedisConfig over a Jedis RedisTemplate, against a real redis-server.
 */
public class RedisProviderTest {

    static Process redis;
    static int port;
    static AnnotationConfigApplicationContext context;
    static RedisProvider provider;

    @Configuration
    @EnableRedisConfig
    static class Service {
        @Bean
        JedisConnectionFactory redisConnectionFactory() {
            // Reads the static port, which start() assigns before this context exists.
            return new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", port));
        }

        /**
         * Keys and hash keys are stored as plain strings and values as JSON, so typed getters such
         * as get(key, Item.class) have JSON to convert from.
         */
        @Bean
        RedisTemplate<String, Object> redisTemplate(JedisConnectionFactory factory) {
            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(factory);
            template.setKeySerializer(new StringRedisSerializer());
            template.setHashKeySerializer(new StringRedisSerializer());
            template.setValueSerializer(new Jackson2JsonRedisSerializer<>(Object.class));
            template.setHashValueSerializer(new Jackson2JsonRedisSerializer<>(Object.class));
            return template;
        }
    }

    /**
     * Plain value type used to check that an object round-trips through JSON with its public
     * fields.
     */
    public static class Item {
        public String name;
        public int size;
    }

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // --save with an empty argument turns off snapshots and --appendonly no turns off the log,
        // so nothing is written to disk.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").start();
        // Probes for up to about five seconds, and carries on after the last attempt without
        // throwing.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        context = new AnnotationConfigApplicationContext(Service.class);
        provider = context.getBean(RedisProvider.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        redis.destroy();
    }

    @Before
    public void flush() {
        // flushDb empties the current database so that keys from one test cannot affect another.
        context.getBean(JedisConnectionFactory.class).getConnection().flushDb();
    }

    @Test
    public void valuesAndKeys() throws Exception {
        Item item = new Item();
        item.name = "n";
        item.size = 3;
        provider.set("item", item);
        assertEquals("n", provider.get("item", Item.class).name);
        // The integer 12 is stored with a 30-second lifetime and read back as a Long.
        provider.set("num", 12, Duration.ofSeconds(30));
        assertEquals(Long.valueOf(12), provider.get("num", Long.class));
        assertTrue(provider.expire("num", 10, TimeUnit.SECONDS));
        assertTrue(provider.expireAt("item", new Date(System.currentTimeMillis() + 60000)));
        assertTrue(provider.exists("item"));
        // A missing key yields null rather than an exception.
        assertNull(provider.get("none", String.class));

        // setnx succeeds only while the key is absent and setxx only while it exists; both set a
        // five-second lifetime.
        assertTrue(provider.setnx("nx", "a", Duration.ofSeconds(5)));
        assertFalse(provider.setnx("nx", "b", Duration.ofSeconds(5)));
        assertTrue(provider.setxx("nx", "c", Duration.ofSeconds(5)));
        assertFalse(provider.setxx("missing", "c", Duration.ofSeconds(5)));
        // The two-argument delete removes the key only when its value matches; after setxx the
        // value is c, so a is refused.
        assertFalse(provider.delete("nx", "a"));
        assertTrue(provider.delete("nx", "c"));

        // The first incr creates the counter at 1 and sets its lifetime, which must fall within
        // (0, 5000] ms.
        assertEquals(1, provider.incr("counter", Duration.ofSeconds(5)));
        long ttl = context.getBean(RedisTemplate.class).getExpire("counter", TimeUnit.MILLISECONDS);
        assertTrue(ttl > 0 && ttl <= 5000);
        // incrBy adds 5 to the existing 1, giving 6.
        assertEquals(6, provider.incrBy("counter", 5));
        assertTrue(provider.delete("counter"));
        // The varargs delete returns how many keys it removed: item and num exist and none does
        // not, so 2.
        assertEquals(2, provider.delete("item", "num", "none"));
    }

    @Test
    public void setsListsSortedSetsAndHashes() {
        assertEquals(1, provider.sadd("s", "a"));
        // The integer 2 is stored as JSON, and smembers is expected to return it as the string 2.
        provider.sadd("s", 2);
        provider.sadd("s", "c");
        assertEquals(1, provider.srem("s", "c"));
        assertEquals(Sets.newHashSet("a", "2"), provider.smembers("s"));
        // spop takes one random member; the counted spop then asks for 5, but only the one
        // remaining member is returned.
        String popped = provider.spop("s", String.class);
        assertEquals(1, provider.spop("s", 5, String.class).size());
        assertTrue(popped.equals("a") || popped.equals("2"));

        // rpush returns the new length; after lpop removes x the list is y, z, so index 1 is z.
        assertEquals(Long.valueOf(3), provider.rpush("l", Arrays.asList("x", "y", "z")));
        assertEquals("x", provider.lpop("l", String.class));
        assertEquals(Long.valueOf(2), provider.llen("l"));
        assertEquals("z", provider.lindex("l", 1, String.class));
        assertEquals(Arrays.asList("y", "z"), provider.lrange("l", 0, -1));

        // zset returns the number of members added, and zrange orders by score, a at 1.0 then b at
        // 2.0, whatever order the set iterates in.
        assertEquals(2, provider.zset("z", Sets.newHashSet(new DefaultTypedTuple<>("b", 2.0), new DefaultTypedTuple<>("a", 1.0))));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(provider.zrange("z", 0, -1).toArray()));
        assertEquals(2, provider.zcount("z"));

        // hincr creates the count field at 3; after the two hset calls the hash has three fields.
        assertEquals(3, provider.hincr("h", "count", 3));
        provider.hset("h", "name", "v");
        Item item = new Item();
        item.name = "i";
        provider.hset("h", "item", item);
        assertEquals("v", provider.hget("h", "name", String.class));
        assertEquals("i", provider.hget("h", "item", Item.class).name);
        assertEquals(Long.valueOf(3), provider.hget("h", "count", Long.class));
        assertEquals(3, provider.hentries("h").size());
        List<String> values = provider.hmget("h", Arrays.asList("name", "none"), String.class);
        // hmget keeps the requested order and puts null where a field is missing.
        assertEquals(Arrays.asList("v", null), values);
        Map<Object, Object> scanned = new HashMap<>();
        // A count hint of 10 is enough to walk all three fields; closing the cursor can throw
        // IOException, hence the catch.
        try (Cursor<Map.Entry<Object, Object>> cursor = provider.hscan("h", 10)) {
            cursor.forEachRemaining(e -> scanned.put(e.getKey(), e.getValue()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        assertEquals(3, scanned.size());
        assertTrue(provider.hdel("h", "name", "item"));
        // hdel reports false when not every named field was present.
        assertFalse(provider.hdel("h", "count", "none"));
    }

    @Test
    public void locksAndSubscribe() throws Exception {
        // acquireLockValue yields the token that identifies a holder; tryLock with a different
        // token fails while the lock is held.
        String holder = provider.acquireLockValue();
        assertTrue(provider.tryLock("job", holder, Duration.ofSeconds(10)));
        assertFalse(provider.tryLock("job", provider.acquireLockValue(), Duration.ofSeconds(10)));
        // The test expects false for a wrong token and for the third argument false, and true only
        // for the holder's token with true.
        assertFalse(provider.unLock("job", "other", true));
        assertFalse(provider.unLock("job", holder, false));
        assertTrue(provider.unLock("job", holder, true));
        // After release, the lock can be taken again with a new token.
        assertTrue(provider.tryLock("job", provider.acquireLockValue(), Duration.ofSeconds(10)));

        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // subscribe blocks its thread, so it runs on a daemon thread that cannot keep the JVM
        // alive.
        Thread subscriber = new Thread(() -> provider.subscribe((message, pattern) -> received.add(new String(message.getBody())), "news"));
        subscriber.setDaemon(true);
        subscriber.start();
        RedisTemplate<?, ?> template = context.getBean(RedisTemplate.class);
        String got = null;
        // The subscription may not be active yet, so hello is resent every 100 ms, up to 50 times,
        // until one message arrives.
        for (int i = 0; i < 50 && got == null; i++) {
            template.convertAndSend("news", "hello");
            got = received.poll(100, TimeUnit.MILLISECONDS);
        }
        // convertAndSend JSON-encodes the string, so the raw body the listener reads is hello in
        // quotes.
        assertEquals("\"hello\"", got);
    }
}
