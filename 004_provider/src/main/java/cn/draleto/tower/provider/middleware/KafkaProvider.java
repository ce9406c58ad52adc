/*
 * Wraps one Kafka producer for string messages. Spring injects the nested configuration, then
 * calls afterPropertiesSet to build the producer from the bootstrap servers setting, and calls
 * destroy to close it at shutdown. publish can only work after initialisation, and it blocks on
 * each send.
 */
package cn.draleto.tower.provider.middleware;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * Spring component owning one Kafka producer; publishes string messages to a topic.
 */
@Component
public class KafkaProvider implements MessagePublisher, InitializingBean, DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(KafkaProvider.class);

    /**
     * Stays null until afterPropertiesSet runs, and is then shared by every caller of this bean.
     */
    private KafkaProducer<String, String> producer;

    @Autowired
    private KafkaConfiguration cfg;

    @Override
    public void afterPropertiesSet() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, cfg.getBootstrapServers());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        this.producer = new KafkaProducer<>(props);
    }

    /**
     * 发布消息，等待 broker 确认
     */
    @Override
    public void publish(String topic, String message) {
        try {
            // get() blocks until the broker acknowledges the record or the send fails. The record
            // has no key, so the producer chooses the partition.
            producer.send(new ProducerRecord<>(topic, message)).get();
        } catch (Exception e) {
            // Because the exception is passed last, SLF4J logs its stack trace. The failure is
            // then rethrown unchecked so the caller sees it.
            logger.error("kafka publish to {} failed", topic, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        producer.close();
    }

    @Configuration
    public static class KafkaConfiguration {
        /**
         * Falls back to localhost:9092 when kafka.bootstrapServers is not set.
         */
        @Value("${kafka.bootstrapServers:localhost:9092}")
        private String bootstrapServers;

        public void setBootstrapServers(String bootstrapServers) {
            this.bootstrapServers = bootstrapServers;
        }

        public String getBootstrapServers() {
            return bootstrapServers;
        }
    }
}
