/*
 * Declares a single send operation that takes any object as the message.
 */
package cn.draleto.tower.provider.middleware;

public interface MessageProducer {

    void send(Object message);

}
