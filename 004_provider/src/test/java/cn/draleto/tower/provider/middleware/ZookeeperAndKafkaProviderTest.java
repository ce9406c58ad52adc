/*
 * Checks the ZooKeeper and Kafka providers, each in its own context so that only one provider
 * setup is imported per test. The ZooKeeper test starts a Curator TestingServer and passes its
 * connect string through zk.connnect.servers before refresh. The Kafka test starts an embedded
 * broker with an events topic and passes its address through kafka.bootstrapServers. Both tests
 * close the context before stopping the server it points at.
 */
package cn.draleto.tower.provider.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.beans.exception.BizException;
import cn.draleto.tower.provider.annotation.EnableKafkaConfig;
import cn.draleto.tower.provider.annotation.EnableZookeeperConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * ZooKeeper (an in-process server on a free port, given through zk.connnect.servers) and Kafka (an embedded
 * broker) providers, each turned on by its @Enable...Config.
 */
public class ZookeeperAndKafkaProviderTest {

    @Configuration
    @EnableZookeeperConfig
    static class ZookeeperService {
    }

    @Configuration
    @EnableKafkaConfig
    static class KafkaService {
    }

    @Test
    public void zookeeperPathsLocksAndCounters() throws Exception {
        // Try-with-resources closes in reverse order, so the context shuts down before the server.
        try (TestingServer server = new TestingServer(true);
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.<String, Object>singletonMap("zk.connnect.servers", server.getConnectString())));
            context.register(ZookeeperService.class);
            context.refresh();
            ZookeeperProvider zk = context.getBean(ZookeeperProvider.class);
            assertTrue(zk.createPath("/tower", "1".getBytes()));
            // createPath returns false when the node already exists, rather than overwriting its
            // data.
            assertFalse(zk.createPath("/tower", "2".getBytes()));
            assertTrue(zk.createPath("/tower/a", new byte[0]));
            try {
                // A missing parent is not created on the way; the provider throws BizException
                // instead.
                zk.createPath("/missing/child", new byte[0]);
                fail("created under a missing parent");
            } catch (BizException expected) {
                // expected
            }
            // ls returns child names only, relative to the given path.
            assertEquals(Collections.singletonList("a"), zk.ls("/tower"));

            assertTrue(zk.tryLock("/tower/lock", 1000));
            long start = System.currentTimeMillis();
            // A second tryLock on a held lock waits out its whole 300 ms timeout before returning
            // false, which the elapsed-time check confirms.
            assertFalse(zk.tryLock("/tower/lock", 300));
            assertTrue(System.currentTimeMillis() - start >= 300);
            zk.unLock("/tower/lock");
            assertTrue(zk.tryLock("/tower/lock", 1000));
            try {
                // Releasing a path that was never locked throws BizException.
                zk.unLock("/tower/never");
                fail("released a lock never taken");
            } catch (BizException expected) {
                // expected
            }

            // The counter starts at 0, so adding 5 gives a post value of 5 and subtracting 2 then
            // gives 3.
            assertEquals(Long.valueOf(5), zk.incr("/tower/count", 5).postValue());
            assertEquals(Long.valueOf(3), zk.subtr("/tower/count", 2).postValue());
        }
    }

    @Test
    public void kafkaPublishReachesTheTopic() throws Exception {
        // One broker with controlled shutdown on and the topic events created up front;
        // afterPropertiesSet starts it.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, "events");
        broker.afterPropertiesSet();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.<String, Object>singletonMap("kafka.bootstrapServers", broker.getBrokersAsString())));
            context.register(KafkaService.class);
            context.refresh();
            MessagePublisher publisher = context.getBean(MessagePublisher.class);
            // Consumer group readers with auto-commit switched off.
            Map<String, Object> props = KafkaTestUtils.consumerProps("readers", "false", broker);
            try (Consumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                // Waits until the consumer is assigned the topic before publishing, so a late
                // subscription cannot miss the record.
                broker.consumeFromAnEmbeddedTopic(consumer, "events");
                publisher.publish("events", "hello kafka");
                ConsumerRecord<String, String> record = KafkaTestUtils.getSingleRecord(consumer, "events");
                assertEquals("hello kafka", record.value());
            }
            // The MessagePublisher bean's runtime class is exactly KafkaProvider, not a subclass
            // or a proxy.
            assertEquals(Arrays.asList(KafkaProvider.class), Arrays.asList(context.getBean(MessagePublisher.class).getClass()));
        } finally {
            context.close();
            broker.destroy();
        }
    }
}
