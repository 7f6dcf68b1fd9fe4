/*
 * Local stand-in for the message-bus client library (org.core.kernel), which no registry serves.
 * Broadcast messages that are not kept: a topic is a non-durable fanout exchange on RabbitMQ,
 * each push consumer gets its own exclusive, auto-deleted queue bound to it.
 */
package org.core.kernel;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class BrCastNonDurables {

    private final Connection connection;
    private final Map<String, Channel> consumers = new ConcurrentHashMap<>();

    BrCastNonDurables(Connection connection) {
        this.connection = connection;
    }

    /**
     * Sends the message to every current subscriber of the topic; with none it is dropped.
     */
    public void basicSend(String topic, byte[] message) {
        try (Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(topic, BuiltinExchangeType.FANOUT, false);
            channel.basicPublish(topic, "", null, message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts every message of the topic sent from now on into the queue; returns the consumer tag
     * that stopPush takes.
     */
    public String startPush(String topic, BlockingQueue<byte[]> queue) {
        try {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare(topic, BuiltinExchangeType.FANOUT, false);
            String queueName = channel.queueDeclare().getQueue();
            channel.queueBind(queueName, topic, "");
            String consumerTag = channel.basicConsume(queueName, true,
                    (tag, delivery) -> queue.add(delivery.getBody()), tag -> { });
            consumers.put(consumerTag, channel);
            return consumerTag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stopPush(String consumerTag) {
        Channel channel = consumers.remove(consumerTag);
        if (channel == null) {
            return;
        }
        try {
            channel.basicCancel(consumerTag);
            channel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }
}
