/*
 * Extends Spring's Redis MessageListener so that each listener also reports the topics it should
 * be registered for.
 */
package cn.draleto.tower.provider.middleware;

import java.util.List;

import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.Topic;

public interface RedisMessageListenerAdapter extends MessageListener {

    public List<Topic> topics();
}
