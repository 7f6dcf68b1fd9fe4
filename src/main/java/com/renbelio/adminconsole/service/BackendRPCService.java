/*
 * Sends JSON requests over RabbitMQ and matches the responses, which arrive asynchronously, back
 * to their callers by correlation id. Each public request method builds a header and a body that
 * carry a random UUID. sendRPCRequest stores a CompletableFuture under that UUID and publishes the
 * request to an exchange. initialize binds a consumer to the fanout responses exchange, and each
 * delivery passes through parseMessageBytes and processMessage, which complete the matching
 * future. If no outbound channel exists, the connection is opened on the first send, and the lock
 * makes that setup, publishing and shutdown take turns.
 */
package com.renbelio.adminconsole.service;

import com.renbelio.adminconsole.BulkDispositionParams;
import com.renbelio.adminconsole.Configuration;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendRPCService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BackendRPCService.class);

	private static final String UNEXPECTED_ERROR = "Unexpected error";
	
    private static final String REQUESTS_TOPIC_NAME = "Five9.SCCAdminRequests";
	private static final String RESPONSES_TOPIC_NAME = "Five9.SCCAdminResponses";
    private static final String REQUESTS_AC_ROOT_TOPIC_NAME = "five9.AgentRequests.";
    private static final String REQUESTS_ID = "requestId";
    /**
     * Only responses whose context eventId equals this value are processed.
     */
    private static final int RPC_EVENTS = 10005;

	public static final int SCC_ADMIN_TOKEN_REFRESH_REQUEST 							= 70000;
	public static final int SCC_ADMIN_TOKEN_REFRESH_RESPONSE 							= 70001;
	public static final int SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST 	            = 70002;
	public static final int SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_RESPONSE	            = 70003;

	/**
	 * Its keys also act as the list of accepted response message ids, and each value becomes the
	 * exception message when that response reports failure.
	 */
	private static final Map<Integer, String> futureExceptionMessages = new HashMap<>();
	static {
		futureExceptionMessages.put(SCC_ADMIN_TOKEN_REFRESH_RESPONSE, "Token refresh failed");
		futureExceptionMessages.put(SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_RESPONSE, "Bulk disposition failed");
	}

	private final Object lock = new Object();

	private Channel outboundRMQChannel = null;
	private Channel inboundRMQChannel = null;
	private Connection rmqConnection = null;

	/**
	 * HARD keys with WEAK values mean an entry can be dropped once no caller holds its future any
	 * more; a response for a dropped future is ignored. The map is synchronized because the
	 * consumer thread reads it while sender threads add to it.
	 */
	private final Map<String, CompletableFuture<JSONObject>> futures = Collections.synchronizedMap(
		new ReferenceMap<>(AbstractReferenceMap.ReferenceStrength.HARD, AbstractReferenceMap.ReferenceStrength.WEAK));

	/**
	 * Parses in two passes: the outer JSON holds a "message" field whose string value is itself
	 * JSON, e.g. {"message":"{\"context\":{...}}"}. Returns null if that field is missing or if
	 * either parse throws.
	 */
	private JSONObject parseMessageBytes(byte[] bytes) {
		try {
			JSONObject responseData = new JSONObject(new String(bytes, StandardCharsets.UTF_8));

			String messageString = responseData.optString("message", null);
			if (messageString == null) {
				LOGGER.warn("Message is null");
				return null;
			}
			return new JSONObject(messageString);
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return null;
	}

	private void processMessage(JSONObject message) {
		try {
			JSONObject context = message.optJSONObject("context");
			if (context == null) {
				LOGGER.error("Context is null");
				return;
			}

			// optInt gives 0 when the key is absent, so a missing eventId is rejected as
			// unsupported.
			int eventId = context.optInt("eventId");
			if (eventId != RPC_EVENTS) {
				LOGGER.error("Unsupported event id: {}", eventId);
				return;
			}

			int messageId = context.optInt("messageId");
			// For example, messageId 70001 is accepted, but 70000 is a request id and is rejected
			// here.
			if (!futureExceptionMessages.containsKey(messageId)) {
				LOGGER.error("Unsupported message id: {}", messageId);
				return;
			}

			JSONObject payload = message.optJSONObject("payLoad");
			if (payload == null) {
				LOGGER.error("Payload is null");
				return;
			}

			String correlationId = payload.optString(REQUESTS_ID, null);
			// A missing or non-boolean "result" counts as false, so that future fails.
			boolean success = Boolean.TRUE.equals(payload.optBoolean("result", false));

			// A response with no requestId, or with no waiting future, is dropped without any log
			// above debug level.
			if (correlationId != null) {
				LOGGER.debug("Received response for request: {}", correlationId);
				CompletableFuture<JSONObject> completableFuture = futures.get(correlationId);

				if (completableFuture != null) {
					LOGGER.debug("Future has been found, completing it");
					if (success) {
						completableFuture.complete(payload);
					} else {
						// For example, a failed 70003 response completes its future with
						// IllegalArgumentException("Bulk disposition failed").
						completableFuture.completeExceptionally(new IllegalArgumentException(
								futureExceptionMessages.get(messageId)));
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}

	/**
	 * Used only for logging and produces text such as "Address[h1:5672;h2:5673]".
	 */
	private String addressToString(Address[] addrArr){
		StringBuilder builder = new StringBuilder("Address[");
		for (int i = 0; i < addrArr.length; i++) {
			if (i > 0) {
				builder.append(";");
			}
			builder.append(addrArr[i].getHost()).append(":").append(addrArr[i].getPort());
		}
		builder.append("]");
		return builder.toString();
	}

	private void createRMQConnection(){
		try {
			String[] hosts = Configuration.getInstance().getRmqHostname().split(";");
			// This is reached only for input made entirely of separators, such as ";", because
			// split then yields no elements; an empty string yields one empty element and fails
			// the check below instead.
			if(hosts.length == 0){
				LOGGER.error("Failed to parse RMQ hosts");
				return;
			}
			Address[] addrArr = new Address[hosts.length];
			for(int i = 0; i<hosts.length; i++){
				String[] host = hosts[i].split(":");
				// A single entry that is not exactly "host:port" stops the whole setup and leaves
				// rmqConnection null. A port that is not a number or a null hostname throws, and
				// the catch below logs it.
				if(host.length != 2){
					LOGGER.error(" Failed to build RMQ address");
					return;
				}
				addrArr[i] = new Address(host[0], Integer.parseInt(host[1]));
			}

			String addresses = addressToString(addrArr);
			LOGGER.debug("RMQ connection created with addresses[{}]", addresses);

			ConnectionFactory connectionFactory = new ConnectionFactory();
			connectionFactory.setUsername(Configuration.getInstance().getRmqUsername());
			connectionFactory.setPassword(Configuration.getInstance().getRmqPassword());
			// The heartbeat is in seconds.
			connectionFactory.setRequestedHeartbeat(30);

			// The field is set only when the connection succeeds, so a null here tells initialize
			// and sendRPCRequest that setup failed.
			rmqConnection = connectionFactory.newConnection(addrArr);

		} catch (Exception e){
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}
    
    /**
     * Uses separate channels for publishing and consuming. Errors are logged and not thrown, which
     * leaves outboundRMQChannel null so that the next send tries again.
     */
    public void initialize() {
		try {
			createRMQConnection();
			if (rmqConnection != null) {
				outboundRMQChannel = rmqConnection.createChannel();

				inboundRMQChannel = rmqConnection.createChannel();
				inboundRMQChannel.exchangeDeclare(RESPONSES_TOPIC_NAME, "fanout");
				// The no-argument queueDeclare creates a server-named, exclusive, auto-delete
				// queue, so each instance of this service gets its own copy of every response
				// through the fanout exchange.
				String queueName = inboundRMQChannel.queueDeclare().getQueue();
				inboundRMQChannel.queueBind(queueName, RESPONSES_TOPIC_NAME, "");

				LOGGER.debug("Waiting for messages from on queue.");

				DefaultConsumer consumer = new DefaultConsumer(inboundRMQChannel) {
					@Override
					public void handleDelivery(String consumerTag,
											   Envelope envelope,
											   AMQP.BasicProperties properties,
											   byte[] body) throws IOException {
						JSONObject message = parseMessageBytes(body);

						if (message != null) {
							processMessage(message);
						}
					}
				};
				// autoAck is true, so a delivery counts as acknowledged when it arrives and is not
				// redelivered if processing fails.
				inboundRMQChannel.basicConsume(queueName, true, consumer);
			}
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
    }

	private Future<JSONObject> sendRPCRequest(String topic,
											  String correlationId,
									  		  JSONObject header,
									  	      JSONObject body) throws Exception {
		JSONObject request = new JSONObject();
		request.put("header", header);
		request.put("body", body);
		// Encoded as UTF-8, so non-ASCII characters in the request are preserved.
		byte[] requestBytes = request.toString().getBytes(StandardCharsets.UTF_8);

		CompletableFuture<JSONObject> future = new CompletableFuture<>();
		// The future is registered before publishing so that a fast response can still find it.
		futures.put(correlationId, future);

		LOGGER.debug("Sending message on topic[{}] correlationId[{}]", topic, correlationId);

		synchronized (lock) {
			try {
				if (outboundRMQChannel == null) {
					// Setup runs under the lock, so two threads sending at once cannot both open a
					// connection.
					initialize();
				}

				// If the connection still cannot be made, nothing is sent and the returned future
				// is completed exceptionally.
				if (outboundRMQChannel != null) {
					// Publishes to the exchange named by topic with an empty routing key and no
					// message properties.
					outboundRMQChannel.basicPublish(topic, "", null, requestBytes);
				} else {
					futures.remove(correlationId);
					future.completeExceptionally(new IllegalStateException("RMQ connection unavailable"));
				}
			} catch (Exception e) {
				LOGGER.error(UNEXPECTED_ERROR, e);
				// The caller gets this exception instead of the future, though the future stays in
				// the map.
				throw e;
			}
		}

		return future;
	}

	public Future<JSONObject> requestRefreshToken(long tenantId, long tokenId) throws Exception{
		String correlationId = UUID.randomUUID().toString();

		JSONObject header = new JSONObject();
		header.put("msgType", SCC_ADMIN_TOKEN_REFRESH_REQUEST);
		JSONObject body = new JSONObject();
		body.put("tenantId", tenantId);
		body.put("tokenId", tokenId);
		// The responder must send this id back as "requestId" in its payload, or processMessage
		// cannot find the future.
		body.put(REQUESTS_ID, correlationId);

		return sendRPCRequest(REQUESTS_TOPIC_NAME, correlationId, header, body);
	}

	public Future<JSONObject> requestBulkDisposition(long tenantId, BulkDispositionParams parameters) throws Exception {
		String correlationId = UUID.randomUUID().toString();

		JSONObject header = new JSONObject();
		header.put("msgType", SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST);
		JSONObject body = new JSONObject();
		body.put("tenantId", tenantId);
		// parameters must not be null, because toJSON is called on it directly.
		body.put("parameters", parameters.toJSON());
		body.put(REQUESTS_ID, correlationId);

		// Each tenant has its own exchange: the prefix followed by the tenant id, e.g. tenant 42
		// gives the prefix plus "42".
		return sendRPCRequest(REQUESTS_AC_ROOT_TOPIC_NAME + tenantId, correlationId, header, body);
	}

	/*
	   * shutdown()
	   * close RMQ connection and channels
	   */
    public void shutdown() {
      LOGGER.debug("BackendRPCService::shutdown() - close RMQ connection and channels");

	  // Holding the lock stops the channels from closing in the middle of a publish; the channels
	  // close before the connection.
	  synchronized (lock){
		  try {
			  if (outboundRMQChannel != null) {
				  outboundRMQChannel.close();
			  }
			  if (inboundRMQChannel != null) {
				  inboundRMQChannel.close();
			  }
			  if (rmqConnection != null) {
				  rmqConnection.close();
			  }
		  } catch (Exception e) {
			  LOGGER.error("Unexpected error", e);
		  }
	  }
    }
}
