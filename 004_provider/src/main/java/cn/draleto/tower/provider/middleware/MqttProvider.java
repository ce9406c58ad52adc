/*
 * Wraps a Paho MQTT client as a Spring bean that connects once its properties are set, publishes
 * JSON payloads, sends device commands to per-device topics and passes messages on subscribed
 * topics to caller-supplied consumers. Messages on subscribed topics and on the client's own id
 * topic are also written to a MongoDB collection when a template was found. When the broker
 * connection drops, the client callback flags the inner state manager, whose background thread
 * builds a new client every 5 seconds until one connects and then subscribes the recorded topics
 * again. Publish and subscribe calls need afterPropertiesSet to have run, since only connect sets
 * the client field.
 */
package cn.draleto.tower.provider.middleware;

import cn.draleto.tower.provider.common.MqttRemoteCmdParam;
import cn.draleto.tower.provider.common.MqttRemoteCmdType;
import cn.draleto.tower.utils.codec.RandomHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.SleepHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class MqttProvider implements InitializingBean {

    private static Logger logger = LoggerFactory.getLogger(MqttProvider.class);
    /**
     * QoS 0, at-most-once delivery, is used for every publish and subscription in this class.
     */
    private static final int DEFAULT_QOS = 0;

    /**
     * Replaced on each connect, and every other method reads the current value, so a call made
     * during a reconnect may reach a client that is closed or not yet connected.
     */
    private IMqttClient publisher;
    /**
     * Set by connect to the configured id, or to a fresh random id on each connect when that is
     * blank, in which case the own-id topic and the "from" field change after every reconnect.
     */
    private String clientId;
    private String url;

    @Autowired
    private MqttConfiguration cfg;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Created in both constructors but started only by afterPropertiesSet.
     */
    private ConnectStateManager stateManager;
    /**
     * Looked up by bean name after the first connect; it stays null when the lookup fails, and
     * saveMessageToDb then does nothing.
     */
    private MongoTemplate mongoTemplate;

    /**
     * Records subscribe() calls in insertion order so they are replayed in that order after each
     * reconnect. Subscribing the same topic again replaces the earlier consumer. Synchronized, as
     * the state manager replays it while callers may subscribe.
     */
    private Map<String, BiConsumer<String, MqttMessage>> subscribeHolder = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * 默认构造函数
     */
    public MqttProvider() {
        this.stateManager = new ConnectStateManager(this);
    }

    /**
     * 构造函数
     *
     * @param cfg 配置文件
     */
    public MqttProvider(MqttConfiguration cfg) {
        this.cfg = cfg;
        this.stateManager = new ConnectStateManager(this);
    }

    /**
     * 返回客户端识别号
     *
     * @return String
     */
    public String getClinetId() {
        return this.clientId;
    }

    /**
     * 发布消息
     *
     * @param topic   发布主题
     * @param message 消息
     * @throws Exception 异常
     */
    public void publish(String topic, Object message) throws Exception {
        // The object is serialized to JSON and sent as UTF-8 bytes, and the retained flag keeps
        // Paho's default of false.
        String payload = JsonHelper.writeValueAsString(message);
        MqttMessage mqMsg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        mqMsg.setQos(DEFAULT_QOS);
        publisher.publish(topic, mqMsg);
        logger.info("Publish message from [{}] to topic:[{}], content:[{}]", clientId, topic, payload);
    }

    /**
     * 发布消息
     *
     * @param topic    发布主题
     * @param message  消息
     * @param retained 是否保留
     * @throws Exception 异常
     */
    public void publish(String topic, Object message, boolean retained) throws Exception {
        // Same as the two-argument publish except for the retained flag; the broker keeps a
        // retained message and hands it to later subscribers of the topic.
        String payload = JsonHelper.writeValueAsString(message);
        MqttMessage mqMsg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        mqMsg.setQos(DEFAULT_QOS);
        mqMsg.setRetained(retained);
        publisher.publish(topic, mqMsg);
        logger.info("Publish message from [{}] to topic:[{}], content:[{}]", clientId, topic, payload);
    }


    /**
     * 发布消息
     *
     * @param deviceId 发布目标
     * @param type     设备远程命令类型{@link MqttRemoteCmdType}
     * @throws Exception 发送出错
     */
    public void sendCommand(Long deviceId, MqttRemoteCmdType type) throws Exception {
        // With a null param the payload carries only the "from" and "cmd" keys, and the message is
        // not retained.
        sendCommand(deviceId, type, null);
    }

    /**
     * 发布消息
     *
     * @param deviceId 发布目标
     * @param type     设备远程命令类型{@link MqttRemoteCmdType}
     * @param param    设备远程命令参数{@link MqttRemoteCmdParam}
     * @param retained 是否保留
     * @throws Exception 发送出错
     */
    public void sendCommand(Long deviceId, MqttRemoteCmdType type, MqttRemoteCmdParam param, boolean retained) throws Exception {
        Map<String, Object> message = null;
        if (param != null) {
            message = JsonHelper.convert(param, JsonHelper.MAP_OBJ_REF);
        } else {
            message = Maps.newHashMapWithExpectedSize(2);
        }
        // Param fields become map entries first, so "from" and "cmd" overwrite any entries of the
        // same name taken from the param.
        message.put("from", this.getClinetId());
        message.put("cmd", type.code());
        String payload = JsonHelper.writeValueAsString(message);
        MqttMessage mqMsg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        mqMsg.setQos(DEFAULT_QOS);
        mqMsg.setRetained(retained);
        // Each device has its own topic: deviceId 42 gives "d:42", and a null deviceId gives
        // "d:null".
        final String topic = String.format("d:%s", deviceId);
        publisher.publish(topic, mqMsg);
        logger.info("Publish message from [{}] to topic:[{}], content:[{}]", clientId, topic, payload);
    }

    /**
     * 发布消息
     *
     * @param deviceId 发布目标
     * @param type     设备远程命令类型{@link MqttRemoteCmdType}
     * @param param    设备远程命令参数{@link MqttRemoteCmdParam}
     * @throws Exception 发送出错
     */
    public void sendCommand(Long deviceId, MqttRemoteCmdType type, MqttRemoteCmdParam param) throws Exception {
        // Builds the same payload and topic as the four-argument overload but leaves retained at
        // its default of false.
        Map<String, Object> message = null;
        if (param != null) {
            message = JsonHelper.convert(param, JsonHelper.MAP_OBJ_REF);
        } else {
            message = Maps.newHashMapWithExpectedSize(1);
        }
        message.put("from", this.getClinetId());
        message.put("cmd", type.code());
        String payload = JsonHelper.writeValueAsString(message);
        MqttMessage mqMsg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        mqMsg.setQos(DEFAULT_QOS);
        final String topic = String.format("d:%s", deviceId);
        publisher.publish(topic, mqMsg);
        logger.info("Publish message from [{}] to topic:[{}], content:[{}]", clientId, topic, payload);
    }

    /**
     * 订阅主题订阅消息
     *
     * @param topic    订阅主题
     * @param consumer 订阅消费消费
     * @throws Exception
     */
    public void subscribe(String topic, BiConsumer<String, MqttMessage> consumer) throws Exception {
        // The consumer is recorded before the broker subscribe, so if that subscribe throws, the
        // topic is still subscribed again after the next reconnect.
        subscribeHolder.put(topic, consumer);
        subscribeTopic(topic, consumer);
    }

    /**
     * 订阅主题订阅消息
     *
     * @param topic    订阅主题
     * @param consumer 订阅消费消费
     * @throws Exception
     */
    private void subscribeTopic(String topic, BiConsumer<String, MqttMessage> consumer) throws Exception {
        // Each message is stored before the consumer runs, so a consumer that throws does not stop
        // persistence, and storage errors are logged inside saveMessageToDb without reaching the
        // consumer.
        publisher.subscribe(topic, DEFAULT_QOS, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                logger.info("Received mqtt server message from {} :[{}-{}-{}]", topic, message.getId(), message.isRetained(), message.isDuplicate());
                saveMessageToDb(message);
                consumer.accept(topic, message);
            }
        });
    }

    /**
     * Parses the UTF-8 payload as a JSON object and inserts a document with from, cmd, optional
     * data and subCmd, and a created timestamp into the "mqtts" collection. A payload that cannot
     * be parsed, or a failed insert, is logged and only storage is skipped.
     */
    private void saveMessageToDb(MqttMessage message) {
        if (mongoTemplate == null) {
            return;
        }
        try {
            String cmd = "";
            String content = new String(message.getPayload(), StandardCharsets.UTF_8);
            Map<String, Object> data = JsonHelper.readMapValue(content);
            // A missing "from" is stored as an empty string.
            String from = data.get("from") != null ? data.get("from").toString() : "";
            // cmd comes from the payload when present; otherwise a sender id containing "sd" is
            // recorded as "getDeviceStatus", and any other sender keeps the empty cmd.
            if (data.get("cmd") != null)
                cmd = data.get("cmd").toString();
            else if (from != null && from.indexOf("sd") != -1) {
                cmd = "getDeviceStatus";
            }
            Document mqttMessage = new Document();
            mqttMessage.append("from", from);
            mqttMessage.append("cmd", cmd);
            // data is appended as parsed, keeping any nested structure, while subCmd is stored as
            // its string form.
            if (data.get("data") != null) {
                mqttMessage.append("data", data.get("data"));
            }
            if (data.get("subCmd") != null) {
                mqttMessage.append("subCmd", data.get("subCmd").toString());
            }
            mqttMessage.append("created", new Date());
            mongoTemplate.getCollection("mqtts").insertOne(mqttMessage);
        } catch (Exception e) {
            logger.error("mqtt message persist to db error", e);
        }
    }

    /**
     * 连接至服务端
     *
     * @throws Exception 连接错误信息
     */
    private void connect(boolean retry) throws Exception {
        // Every call builds the URL and client id again from cfg, so values changed through the
        // configuration setters apply from the next reconnect.
        this.url = String.format("tcp://%s:%s", cfg.hostname, cfg.port);
        if (StringHelper.isBlank(cfg.clientId)) {
            this.clientId = String.format("s:%s", RandomHelper.digitCode(8));
        } else {
            this.clientId = cfg.clientId;
        }
        MemoryPersistence persistence = new MemoryPersistence();
        // A client from an earlier connect, lost or never connected, is closed to release its
        // threads and socket.
        if (publisher != null) {
            publisher.close();
        }
        publisher = new MqttClient(url, clientId, persistence);
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session makes the broker drop subscriptions on disconnect, which is why stored
        // topics are subscribed again below. Keep-alive is 60 s and connect timeout 10 s. Paho's own
        // reconnect stays off: the state manager reconnects with a new client.
        options.setAutomaticReconnect(false);
        options.setCleanSession(true);
        options.setKeepAliveInterval(60);
        options.setConnectionTimeout(10);
        // If this throws, the new client stays in publisher without a connection and the callback
        // below is never set.
        publisher.connect(options);
        // Messages sent to this client's own id are only logged and persisted, with no consumer
        // called. This subscription is made on every connect and is not recorded in
        // subscribeHolder.
        publisher.subscribe(clientId, DEFAULT_QOS, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                logger.info("Received mqtt server message from :[{}-{}-{}]", topic, message.getId(), message.isRetained(), message.isDuplicate());
                String content = new String(message.getPayload(), StandardCharsets.UTF_8);
                logger.info("Received mqtt server message [{}] by {}", content, message.getId());
                saveMessageToDb(message);
            }
        });
        // Only connectionLost does any work: it hands the drop to the state manager, whose thread
        // reconnects. Messages on subscribed topics go to their own listeners.
        publisher.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }

            @Override
            public void connectionLost(Throwable cause) {
                logger.info("Received mqtt server connect lost message :[ {} --- {} ]", clientId, cause.getMessage());
                stateManager.disconnect();
            }
        });
        logger.info("mqtt client connected to {} by [{}]", this.url, clientId);
        // At startup retry is false and nothing is subscribed again. On reconnect each recorded
        // topic is subscribed in insertion order while the map's own lock is held, so subscribe()
        // waits until the loop ends. A topic that fails stops the loop, and the exception reaches
        // the state manager, which retries the whole connect.
        if (retry) {
            synchronized (subscribeHolder) {
                for (Map.Entry<String, BiConsumer<String, MqttMessage>> entry : subscribeHolder.entrySet()) {
                    subscribeTopic(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 参数配置完毕后
     *
     * @throws Exception 异常
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Connecting first means a failed initial connect fails bean creation before the state
        // manager starts, so no retry follows; a failed Mongo lookup is only logged.
        this.connect(false);
        try {
            mongoTemplate = applicationContext.getBean(cfg.mongoTemplateName, MongoTemplate.class);
        } catch (Exception e) {
            logger.error("mqtt mongo template autowired", e);
        }
        stateManager.start();
    }

    /**
     * Coordinates reconnects through one flag guarded by sentry: connectionLost sets it through
     * disconnect(), and the thread from start() waits on sentry until it is set, then calls
     * connect(true) every 5 s until the new client reports connected.
     */
    class ConnectStateManager {

        private MqttProvider provider;

        private volatile boolean disconnected;

        private Object sentry = new Object();

        public ConnectStateManager(MqttProvider provider) {
            this.provider = provider;
        }

        public void disconnect() {
            synchronized (sentry) {
                // A drop reported while the flag is already set returns early, so the waiting
                // thread is not notified a second time.
                if (disconnected)
                    return;
                disconnected = true;
                sentry.notifyAll();
            }
        }

        public void start() {
            // The thread loops forever; any exception, including an interrupt while waiting, is
            // logged and the loop continues.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            synchronized (sentry) {
                                // The flag is checked under the lock before waiting, so a
                                // disconnect() that ran earlier is not missed, and every wakeup
                                // leads back to this check because the loop repeats.
                                if (!disconnected) {
                                    sentry.wait();
                                } else {
                                    // The sleep and connect run while sentry is held, so
                                    // disconnect() calls block until this attempt ends.
                                    SleepHelper.sleep(TimeUnit.SECONDS, 5);
                                    provider.connect(true);
                                    // Only a connected new client clears the flag; otherwise the
                                    // next pass sleeps and tries again.
                                    boolean isConnected = provider.publisher.isConnected();
                                    if (isConnected)
                                        disconnected = false;
                                }
                            }
                        } catch (Exception e) {
                            logger.error("mqtt state manager error", e);
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * Binds the mqtt.* properties with defaults of localhost, 1883, an empty client id that leads
     * to a random one, and the bean name "mongoTemplate". The outer class reads these private
     * fields directly, without the getters.
     */
    @Configuration
    public static class MqttConfiguration {
        @Value("${mqtt.hostname:localhost}")
        private String hostname;
        @Value("${mqtt.port:1883}")
        private int port;
        @Value("${mqtt.clientId:}")
        private String clientId;
        @Value("${mqtt.mongoTemplateName:mongoTemplate}")
        private String mongoTemplateName;

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setMongoTemplateName(String mongoTemplateName) {
            this.mongoTemplateName = mongoTemplateName;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public String getClientId() {
            return clientId;
        }

        public String getMongoTemplateName() {
            return mongoTemplateName;
        }
    }

}
