/*
 * Local stand-in for the message-bus client library (org.core.kernel), which no registry serves.
 * It offers only the calls this project makes and runs them on RabbitMQ through the amqp-client:
 * a broadcast topic is a non-durable fanout exchange of that name.
 */
package org.core.kernel;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the bus: MessageBusDriver(path).PubSub().Broadcast().NonDurables(). The path is
 * an AMQP URI (amqp://user:password@host:port/vhost) or "host[:port]"; null or empty means the
 * local broker with the default guest account. One connection is shared per path.
 */
public class MessageBusDriver {

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    private final Connection connection;

    public MessageBusDriver() {
        this(null);
    }

    public MessageBusDriver(String path) {
        String key = path == null ? "" : path.trim();
        this.connection = CONNECTIONS.compute(key, (k, existing) -> existing != null && existing.isOpen() ? existing : connect(k));
    }

    private static Connection connect(String path) {
        try {
            ConnectionFactory factory = new ConnectionFactory();
            if (path.startsWith("amqp://") || path.startsWith("amqps://")) {
                factory.setUri(path);
            } else if (!path.isEmpty()) {
                String[] hostPort = path.split(":", 2);
                factory.setHost(hostPort[0]);
                if (hostPort.length == 2) {
                    factory.setPort(Integer.parseInt(hostPort[1]));
                }
            }
            factory.setAutomaticRecoveryEnabled(true);
            return factory.newConnection("message-bus");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot connect to the message bus at '" + path + "'", e);
        }
    }

    public PubSub PubSub() {
        return new PubSub();
    }

    public class PubSub {
        public Broadcast Broadcast() {
            return new Broadcast();
        }
    }

    public class Broadcast {
        public BrCastNonDurables NonDurables() {
            return new BrCastNonDurables(connection);
        }
    }
}
