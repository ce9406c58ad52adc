/*
 * Runs a mosquitto broker process on a free port and a Spring context holding the MQTT provider
 * and an in-memory MongoDB server. The tests cover publishing, device commands, subscriptions,
 * storage of inbound messages and recovery after the broker restarts. The static port is chosen at
 * the start of each test and read by startBroker, start and restartAndCheck, so it must be set
 * before any of them runs. A Paho client named peer sits on the other side of every exchange.
 * Blocking queues carry messages from callback threads to the test thread, and next() bounds each
 * wait.
 */
package cn.draleto.tower.provider.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.draleto.tower.provider.annotation.EnableMqttConfig;
import cn.draleto.tower.provider.common.MqttRemoteCmdParam;
import cn.draleto.tower.provider.common.MqttRemoteCmdType;
import cn.draleto.tower.utils.common.JsonHelper;

import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * MqttProvider, turned on by @EnableMqttConfig, against a real mosquitto broker, storing inbound messages in an
 * in-memory MongoDB server.
 */
public class MqttProviderTest {

    static int port;

    /**
     * Besides importing the MQTT setup, this supplies the Mongo beans; the template's bean name,
     * messageTemplate, is the value given as mqtt.mongoTemplateName.
     */
    @Configuration
    @EnableMqttConfig
    static class Service {
        /**
         * shutdown is called when the context closes, stopping the in-memory server.
         */
        @Bean(destroyMethod = "shutdown")
        MongoServer mongoServer() {
            return new MongoServer(new MemoryBackend());
        }

        @Bean
        MongoTemplate messageTemplate(MongoServer server) {
            // bind() starts the server on a local socket and returns its address; documents go to
            // the database named test.
            return new MongoTemplate(new MongoClient(new ServerAddress(server.bind())), "test");
        }
    }

    /**
     * Command parameter whose public fields become payload entries; its cmd value is replaced by
     * the command's own name, as the UPGRADE assertion shows.
     */
    public static class Volume implements MqttRemoteCmdParam {
        public int volume = 7;
        public String cmd = "overwritten";
    }

    private static Process startBroker() throws Exception {
        // Output and errors are merged into one stream; the process is returned as soon as its
        // port accepts a connection.
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        // Probes up to 50 times at 100 ms intervals, about five seconds, then fails with
        // IllegalStateException.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return broker;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start");
    }

    private static MqttMessage next(BlockingQueue<MqttMessage> queue) throws InterruptedException {
        // Waits at most ten seconds, so a lost message fails the test instead of hanging it.
        MqttMessage message = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message arrived", message);
        return message;
    }

    private static Map<String, Object> json(MqttMessage message) {
        return JsonHelper.readMapValue(new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    private static AnnotationConfigApplicationContext start(AnnotationConfigApplicationContext context, String clientId) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("mqtt.hostname", "127.0.0.1");
        settings.put("mqtt.port", port);
        settings.put("mqtt.clientId", clientId);
        settings.put("mqtt.mongoTemplateName", "messageTemplate");
        // Must be added before register and refresh, because the provider reads these settings
        // while the context starts.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(Service.class);
        context.refresh();
        return context;
    }

    /**
     * Restarts the broker; the provider's subscription to device/report gets messages again, and each of six
     * publishes reaches a new peer.
     */
    private static Process restartAndCheck(Process broker, MqttProvider mqtt, BlockingQueue<MqttMessage> consumed) throws Exception {
        // waitFor makes sure the old process has exited before a new one is started on the same
        // port.
        broker.destroy();
        broker.waitFor();
        broker = startBroker();
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", new MemoryPersistence());
        try {
            peer.connect();
            MqttMessage again = null;
            // QoS 0 messages published before the provider has resubscribed reach nobody, so the
            // publish is repeated once a second for up to 30 seconds until one arrives.
            for (int i = 0; i < 30 && again == null; i++) {
                peer.publish("device/report", "{\"cmd\":\"again\"}".getBytes(), 0, false);
                again = consumed.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull("no message after reconnect", again);
            assertEquals("again", json(again).get("cmd"));
            BlockingQueue<MqttMessage> seen = new LinkedBlockingQueue<>();
            peer.subscribe("news", (topic, message) -> seen.add(message));
            // Six publishes two seconds apart, each confirmed before the next, show that the
            // provider keeps delivering over about twelve seconds after the restart.
            for (int i = 0; i < 6; i++) {
                Thread.sleep(2000);
                mqtt.publish("news", i);
                assertEquals(String.valueOf(i), new String(next(seen).getPayload(), StandardCharsets.UTF_8));
            }
            peer.disconnect();
            // The new process is returned so that the caller's finally block destroys the broker
            // that is actually running.
            return broker;
        } finally {
            peer.close();
        }
    }

    @Test
    public void publishCommandsSubscriptionsStorageAndReconnect() throws Exception {
        // Binding port 0 and closing the socket finds a free port for the broker to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process broker = startBroker();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", new MemoryPersistence());
        try {
            // An empty client id is passed here, and the id in use is read back through
            // getClinetId.
            start(context, "");
            MqttProvider mqtt = context.getBean(MqttProvider.class);
            MongoTemplate template = context.getBean(MongoTemplate.class);

            BlockingQueue<MqttMessage> seen = new LinkedBlockingQueue<>();
            peer.connect();
            peer.subscribe("news", (topic, message) -> seen.add(message));
            // sendCommand to device 42 publishes on topic d:42, so the peer listens there as well
            // as on news.
            peer.subscribe("d:42", (topic, message) -> seen.add(message));

            mqtt.publish("news", ImmutableMap.of("a", 1));
            assertEquals(ImmutableMap.of("a", 1), json(next(seen)));
            mqtt.publish("news", "kept", true);
            MqttMessage retained = next(seen);
            // The value is JSON-encoded, so the string kept arrives with its quotes.
            assertEquals("\"kept\"", new String(retained.getPayload(), StandardCharsets.UTF_8));
            mqtt.sendCommand(42L, MqttRemoteCmdType.REPORT_LOG);
            // A command without parameters carries only from, the provider's client id, and the
            // command's wire name, getlog for REPORT_LOG.
            assertEquals(ImmutableMap.of("from", mqtt.getClinetId(), "cmd", "getlog"), json(next(seen)));
            mqtt.sendCommand(42L, MqttRemoteCmdType.UPGRADE, new Volume());
            // Volume's cmd field is overwritten with upgrade, and from is added beside volume.
            assertEquals(ImmutableMap.of("volume", 7, "from", mqtt.getClinetId(), "cmd", "upgrade"), json(next(seen)));
            mqtt.sendCommand(42L, MqttRemoteCmdType.UPGRADE, new Volume(), true);
            assertEquals(7, json(next(seen)).get("volume"));

            BlockingQueue<MqttMessage> consumed = new LinkedBlockingQueue<>();
            mqtt.subscribe("device/report", (topic, message) -> consumed.add(message));
            // The message reaches the callback and is also stored; subCmd is sent as the number 2.
            peer.publish("device/report", "{\"cmd\":\"report\",\"from\":\"d:1\",\"data\":{\"v\":1},\"subCmd\":2}".getBytes(), 0, false);
            assertEquals("report", json(next(consumed)).get("cmd"));
            // A message published on the topic named after the provider's client id is stored with
            // cmd getDeviceStatus, as the query below expects.
            peer.publish(mqtt.getClinetId(), "{\"from\":\"sd:7\"}".getBytes(), 0, false);
            Document status = null;
            // Storage is not immediate, so the query is repeated up to 50 times at 100 ms
            // intervals.
            for (int i = 0; i < 50 && status == null; i++) {
                Thread.sleep(100);
                status = template.findOne(Query.query(Criteria.where("from").is("sd:7")), Document.class, "mqtts");
            }
            assertEquals("getDeviceStatus", status.get("cmd"));
            Document report = template.findOne(Query.query(Criteria.where("cmd").is("report")), Document.class, "mqtts");
            assertEquals(new Document("v", 1), report.get("data"));
            // The nested data object is stored as a document, while the numeric subCmd is stored
            // as the string 2.
            assertEquals("2", report.get("subCmd"));

            // the broker goes away and comes back: the state manager reconnects and subscribes again
            peer.disconnect();
            // The peer was disconnected just before, because restartAndCheck connects its own
            // client under the same id; the returned process replaces broker so the finally block
            // stops the live one.
            broker = restartAndCheck(broker, mqtt, consumed);
        } finally {
            // The peer may already be disconnected on this path, so the disconnect is guarded
            // before close.
            if (peer.isConnected()) {
                peer.disconnect();
            }
            peer.close();
            context.close();
            broker.destroy();
        }
    }

    @Test
    public void reconnectWithClientId() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process broker = startBroker();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            // A fixed client id is kept exactly as given, and the restart check must pass with it
            // too.
            MqttProvider mqtt = start(context, "s:fixed").getBean(MqttProvider.class);
            assertEquals("s:fixed", mqtt.getClinetId());
            BlockingQueue<MqttMessage> consumed = new LinkedBlockingQueue<>();
            mqtt.subscribe("device/report", (topic, message) -> consumed.add(message));
            broker = restartAndCheck(broker, mqtt, consumed);
        } finally {
            context.close();
            broker.destroy();
        }
    }
}
