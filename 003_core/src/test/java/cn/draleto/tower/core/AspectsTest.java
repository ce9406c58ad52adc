/*
 * Exercises the CleverCache, Retry and SearchSync aspects through a Spring proxy of Service, with
 * a redis-server process on a free loopback port behind the Redis cache. Config wires the Jedis
 * factory, a string-keyed JSON RedisTemplate, RedisProvider and the three aspects.
 * SearchSyncAspect receives every SearchSyncStrategy bean, here only AlbumStrategy, which records
 * its calls. Service counts real executions in a static counter, so a test can tell whether a call
 * reached the method or was answered by an aspect. reset zeroes that counter and the recorded
 * syncs before each test.
 */
package cn.draleto.tower.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.core.annotation.CleverCache;
import cn.draleto.tower.core.annotation.EsField;
import cn.draleto.tower.core.annotation.Retry;
import cn.draleto.tower.core.annotation.SearchSync;
import cn.draleto.tower.core.annotation.support.CleverCacheAspect;
import cn.draleto.tower.core.annotation.support.RetryAspect;
import cn.draleto.tower.core.annotation.support.SearchSyncAspect;
import cn.draleto.tower.core.search.SearchSyncSerializer;
import cn.draleto.tower.core.search.SearchSyncStrategy;
import cn.draleto.tower.core.search.Searchable;
import cn.draleto.tower.provider.middleware.RedisProvider;
import cn.draleto.tower.utils.common.JsonHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Caching, retry and search-sync aspects registered as a service registers them; Redis is a real redis-server
 * started on a loopback port.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = AspectsTest.Config.class)
public class AspectsTest {

    private static Process redis;

    static int startRedis() {
        // Binding port 0 only serves to learn a free port number; the socket is closed again so
        // redis-server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            // An empty save setting and appendonly off keep the server from writing anything to
            // disk.
            redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                    "--save", "", "--appendonly", "no").start();
            // Polls up to 50 times at 100 ms intervals, about five seconds in all, until a TCP
            // connect succeeds; a refused connect means the server is not listening yet.
            for (int i = 0; i < 50; i++) {
                try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                    return port;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            // Reached only when every probe failed; the catch below wraps it once more.
            throw new IllegalStateException("redis-server did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void stopRedis() {
        redis.destroy();
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class Config {
        @Bean
        JedisConnectionFactory redisConnectionFactory() {
            // startRedis runs here, during context creation, so the server is started only when
            // this context is built.
            return new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", startRedis()));
        }

        @Bean
        RedisTemplate<String, Object> redisTemplate(JedisConnectionFactory factory) {
            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(factory);
            template.setKeySerializer(new StringRedisSerializer());
            template.setHashKeySerializer(new StringRedisSerializer());
            // Values are stored as JSON; the test reads a cached item back as a map through
            // JsonHelper.
            template.setValueSerializer(new Jackson2JsonRedisSerializer<>(Object.class));
            template.setHashValueSerializer(new Jackson2JsonRedisSerializer<>(Object.class));
            return template;
        }

        @Bean
        RedisProvider redisProvider(RedisTemplate<String, Object> redisTemplate) {
            return new RedisProvider(redisTemplate);
        }

        @Bean
        CleverCacheAspect cleverCacheAspect(RedisProvider redisProvider) {
            return new CleverCacheAspect(redisProvider);
        }

        @Bean
        RetryAspect retryAspect() {
            return new RetryAspect();
        }

        @Bean
        AlbumStrategy albumStrategy() {
            return new AlbumStrategy();
        }

        /**
         * Spring collects every SearchSyncStrategy bean into this list.
         */
        @Bean
        SearchSyncAspect searchSyncAspect(List<SearchSyncStrategy<? extends Searchable>> strategies) {
            return new SearchSyncAspect(strategies);
        }

        @Bean
        Service service() {
            return new Service();
        }
    }

    public static class Item {
        public String name;
        public int size;
    }

    public static class Album implements Searchable {
        @EsField("uid")
        Integer uid = 5;
        @EsField("announcerId")
        Long announcer = 9L;
        @EsField("title")
        String title = "t";
        @EsField("type")
        String shadowed = "ignored";
        String plain = "p";

        public String getEsType() {
            return "album";
        }

        public String getEsName() {
            return "name";
        }

        public Date getCreated() {
            return new Date(1000);
        }

        public Date getUpdated() {
            return null;
        }
    }

    static class AlbumStrategy implements SearchSyncStrategy<Album> {
        /**
         * Each entry is the pair of argument and deleted flag, in call order, for the assertion in
         * searchSync.
         */
        final List<Object> synced = new ArrayList<>();

        public boolean accept(Class<?> entityCls) {
            return entityCls == Album.class;
        }

        public void syncToElastic(Searchable searchable, boolean deleted) {
            synced.add(Arrays.asList(searchable, deleted));
        }

        public void syncToElastic(Collection<? extends Searchable> data, boolean deleted) {
            synced.add(Arrays.asList(data, deleted));
        }
    }

    public static class Service {
        /**
         * Static, so it is shared by all methods however the bean is proxied; each method body
         * increments it.
         */
        static final AtomicInteger calls = new AtomicInteger();

        /**
         * The key expression joins both arguments, so (1, 'a') and (1, 'b') are cached separately.
         */
        @CleverCache(prefix = "local", key = "#id + '-' + #name", isLocal = true)
        public String local(int id, String name) {
            return name + calls.incrementAndGet();
        }

        /**
         * expires is in milliseconds here, as localCache shows: the value is served from cache at
         * once and recomputed after 150 ms.
         */
        @CleverCache(prefix = "short", key = "#id", isLocal = true, expires = 100)
        public Integer expiring(int id) {
            return calls.incrementAndGet();
        }

        @CleverCache(prefix = "text", key = "#id")
        public String text(int id) {
            return "v" + calls.incrementAndGet();
        }

        /**
         * This entry's 60000 ms expiry shows up as a Redis TTL of at most 60 seconds; text,
         * without expires, gets no TTL.
         */
        @CleverCache(prefix = "item", key = "#id", expires = 60000)
        public Item item(int id) {
            calls.incrementAndGet();
            Item item = new Item();
            item.name = "n" + id;
            item.size = id;
            return item;
        }

        @CleverCache(prefix = "items", key = "#id")
        public List<Item> items(int id) {
            calls.incrementAndGet();
            // item() is called on this, not through the proxy, so these calls bypass the cache and
            // each one adds to the counter.
            return Arrays.asList(item(id), item(id + 1));
        }

        @CleverCache(prefix = "itemSet", key = "#id")
        public Set<Item> itemSet(int id) {
            calls.incrementAndGet();
            return Collections.singleton(item(id));
        }

        @CleverCache(prefix = "names", key = "#id")
        public List<String> names(int id) {
            return Arrays.asList("n" + calls.incrementAndGet());
        }

        /**
         * Returns null every time, which redisCache expects to be neither cached nor stored.
         */
        @CleverCache(prefix = "none", key = "#id")
        public String none(int id) {
            calls.incrementAndGet();
            return null;
        }

        @Retry(count = 3)
        public String flaky(int failures) {
            // Fails while the running count is at most failures: flaky(2) fails on calls 1 and 2
            // and returns on call 3.
            if (calls.incrementAndGet() <= failures) {
                throw new IllegalStateException("fail " + calls.get());
            }
            return "done";
        }

        /**
         * Only IllegalStateException is retried, so the IllegalArgumentException thrown here is
         * expected to pass through after a single call.
         */
        @Retry(count = 3, exception = IllegalStateException.class)
        public String other() {
            calls.incrementAndGet();
            throw new IllegalArgumentException("other");
        }

        @SearchSync(Album.class)
        public Object album(Object result) {
            return result;
        }

        @SearchSync(value = Album.class, deleted = true)
        public Object deleted(Object result) {
            return result;
        }

        /**
         * No strategy accepts String, so nothing is expected to be synced for this method.
         */
        @SearchSync(String.class)
        public Object unknown(Object result) {
            return result;
        }
    }

    @Autowired
    private Service service;
    @Autowired
    private RedisProvider redisProvider;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private AlbumStrategy strategy;

    @Before
    public void reset() {
        Service.calls.set(0);
        strategy.synced.clear();
    }

    @Test
    public void localCache() throws Exception {
        // The first call runs the body with counter 1, giving a1; the repeat comes from cache; a
        // different name runs again, giving b2; expiring then takes 3 and keeps it until its 100
        // ms lapse.
        assertEquals("a1", service.local(1, "a"));
        assertEquals("a1", service.local(1, "a"));
        assertEquals("b2", service.local(1, "b"));
        assertEquals(Integer.valueOf(3), service.expiring(1));
        assertEquals(Integer.valueOf(3), service.expiring(1));
        Thread.sleep(150);
        assertEquals(Integer.valueOf(4), service.expiring(1));
    }

    @Test
    public void redisCache() {
        assertEquals("v1", service.text(7));
        assertEquals("v1", service.text(7));
        // The cached value is readable straight from Redis under text_7, prefix and key joined by
        // an underscore.
        assertEquals("v1", redisProvider.get("text_7", String.class));

        assertEquals("n3", service.item(3).name);
        assertEquals(3, service.item(3).size);
        // One execution for text and one for item: the second item(3) came from Redis.
        assertEquals(2, Service.calls.get());
        Map<String, Object> stored = JsonHelper.readMapValue(redisProvider.get("item_3", String.class));
        assertEquals("n3", stored.get("name"));
        long ttl = redisTemplate.getExpire("item_3");
        assertTrue(ttl > 0 && ttl <= 60);
        // -1 means the key exists with no expiry set.
        assertEquals(-1L, (long) redisTemplate.getExpire("text_7"));

        List<Item> items = service.items(10);
        int calls = Service.calls.get();
        List<Item> cached = service.items(10);
        assertEquals(calls, Service.calls.get());
        assertEquals("n11", cached.get(1).name);
        // A cached List is expected to come back holding Item objects rather than maps parsed from
        // the JSON.
        assertSame(Item.class, cached.get(0).getClass());
        assertEquals(items.get(0).size, cached.get(0).size);
        // a Set comes back as a Set of its element type, and plain values come back as they are
        service.itemSet(20);
        // The first itemSet call fills the cache, so this one reads the Set back from Redis.
        assertSame(Item.class, service.itemSet(20).iterator().next().getClass());
        assertEquals(service.names(30), service.names(30));
        calls = Service.calls.get();

        assertNull(service.none(1));
        assertNull(service.none(1));
        // Both none(1) calls reached the method, so the null result was not cached.
        assertEquals(calls + 2, Service.calls.get());
        assertTrue(!redisProvider.exists("none_1"));
    }

    @Test
    public void retry() {
        assertEquals("done", service.flaky(2));
        assertEquals(3, Service.calls.get());
        Service.calls.set(0);
        try {
            service.flaky(5);
            fail("no failure");
        } catch (IllegalStateException e) {
            // With count 3 the method runs three times and the third failure's exception is
            // rethrown; flaky(5) would only succeed on a sixth call.
            assertEquals("fail 3", e.getMessage());
        }
        Service.calls.set(0);
        try {
            service.other();
            fail("no failure");
        } catch (IllegalArgumentException e) {
            assertEquals(1, Service.calls.get());
        }
    }

    @Test
    public void searchSync() {
        Album album = new Album();
        assertSame(album, service.album(album));
        List<Album> albums = Arrays.asList(album);
        service.deleted(albums);
        service.album(Collections.emptyList());
        service.album(null);
        service.album("not searchable");
        service.unknown(album);
        // Only two syncs are expected, a single Album with deleted false and the list with deleted
        // true; the empty list, null, a non-Searchable value and the String.class method add
        // nothing.
        assertEquals(Arrays.asList(Arrays.asList(album, false), Arrays.asList(albums, true)), strategy.synced);

        // type and name come from getEsType and getEsName, which win over the field mapped to
        // 'type'; created becomes epoch millis; @EsField values appear under their names; and the
        // title value is also expected as a one-element infos list.
        Map<String, Object> json = JsonHelper.readMapValue(new SearchSyncSerializer().serialize(album, true));
        assertEquals("album", json.get("type"));
        assertEquals("name", json.get("name"));
        assertEquals(Collections.emptyList(), json.get("resourceRights"));
        assertEquals(1000, json.get("created"));
        assertEquals(5, json.get("uid"));
        assertEquals(9, json.get("announcerId"));
        assertEquals(Arrays.asList("t"), json.get("infos"));
        assertEquals(true, json.get("deleted"));
    }
}
