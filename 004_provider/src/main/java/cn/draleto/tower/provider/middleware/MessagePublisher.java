/*
 * Declares publishing a string message to a named topic.
 */
package cn.draleto.tower.provider.middleware;

public interface MessagePublisher {

    void publish(String topic,String message);
}
