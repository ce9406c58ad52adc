package cn.draleto.tower.core;

/**
 * RabbitMQ消息处理接口
 */
public interface RabbitMessageHandler {

    /**
     * 是否接受该消息处理
     */
    public boolean accept(String queue, String message);

    /**
     * 处理该消息
     */
    public boolean handle(String message);

}
