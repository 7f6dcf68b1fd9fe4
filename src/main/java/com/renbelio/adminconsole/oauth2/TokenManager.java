/*
 * Asks a remote service over a broadcast message bus to refresh OAuth tokens, and matches its
 * replies to callers by correlation id. initialize must run first: it opens the bus, pushes
 * messages from the responses topic into consumerQueue, and starts the consumer thread that runs
 * processQueue. requestRefresh stores a CompletableFuture under a random id and publishes the
 * request. processQueue parses each reply, accepts only the expected event and message ids, and
 * completes the matching future with success or failure; readAccessToken reads a token's secret
 * from the tenant vault, and shutdown stops the thread and the push.
 */
package com.renbelio.adminconsole.oauth2;

import com.syratec.db.vault.CustomerVault;
import com.renbelio.adminconsole.Utilities;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.core.kernel.BrCastNonDurables;
import org.core.kernel.MessageBusDriver;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates all token retrieval details
 *
 */
public class TokenManager {

    private static final String REQUESTS_TOPIC_NAME = "Five9.SCCAdminRequests";
    private static final String RESPONSES_TOPIC_NAME = "Five9.SCCAdminResponses";

    /**
     * Event id that a reply's context must carry.
     */
    private static final int RPC_EVENTS = 10005;

    private static final int SCC_ADMIN_TOKEN_REFRESH_REQUEST = 70000;
    /**
     * Message id that a reply's context must carry; requests go out with
     * SCC_ADMIN_TOKEN_REFRESH_REQUEST as msgType.
     */
    private static final int SCC_ADMIN_TOKEN_REFRESH_RESPONSE = 70001;

    private static final LoggerI log = Log4jImp.getInstance();

    private BrCastNonDurables messageBus;
    private final LinkedBlockingQueue<byte[]> consumerQueue = new LinkedBlockingQueue<>();
    /**
     * A Thread can be started only once, so initialize cannot be run twice on one instance.
     */
    private final Thread consumerThread = new Thread(this::processQueue);

    /**
     * Values are weakly held: once a caller drops its future, the entry can be cleared and a later
     * reply is ignored. The synchronized wrapper is needed because callers and the consumer thread
     * both use the map.
     */
    private final Map<String, CompletableFuture<Void>> futures
            = Collections.synchronizedMap(new ReferenceMap<>(
                        AbstractReferenceMap.ReferenceStrength.HARD,
                        AbstractReferenceMap.ReferenceStrength.WEAK));

    private String consumerTag;

    /**
     * A bus message is JSON whose "message" field holds a second JSON document as a string; that
     * inner document is returned, or null if the field is missing.
     */
    private JSONObject parseMessageBytes(byte[] messageBytes) throws JSONException {
        JSONObject responseData = new JSONObject(new String(messageBytes, StandardCharsets.UTF_8));

        String messageString = responseData.optString("message", null);
        if (messageString == null) {
            log.warn("Message is null");
            return null;
        }

        return new JSONObject(messageString);
    }

    // Processes messages arriving from the queue
    private void processQueue() {
        // Only an interrupt ends the loop; parse errors and other failures are logged and the next
        // message is taken. An interrupt that arrives while the thread is not blocked leaves its
        // flag set, so the next take() throws.
        boolean shouldStop = false;
        while (!shouldStop) {
            try {
                byte[] responseBytes = consumerQueue.take();

                JSONObject message = parseMessageBytes(responseBytes);
                if (message == null) {
                    continue;
                }

                JSONObject context = message.optJSONObject("context");
                if (context == null) {
                    log.error("Context is null");
                    continue;
                }

                // optInt gives 0 for a missing id, which fails the check.
                int eventId = context.optInt("eventId");
                if (eventId != RPC_EVENTS) {
                    log.error("Unsupported event id: %s", eventId);
                    continue;
                }

                int messageId = context.optInt("messageId");
                if (messageId != SCC_ADMIN_TOKEN_REFRESH_RESPONSE) {
                    log.error("Unsupported message id: %s", messageId);
                    continue;
                }

                JSONObject payload = message.optJSONObject("payLoad");
                if (payload == null) {
                    log.error("Payload is null");
                    continue;
                }

                // Echoes the requestId sent in requestRefresh.
                String correlationId = payload.optString("requestId", null);

                // A missing result counts as failure.
                boolean success = Boolean.TRUE.equals(payload.optBoolean("result", false));

                if (correlationId != null) {
                    log.debug("Received response for request: %s", correlationId);

                    CompletableFuture<Void> completableFuture = futures.get(correlationId);

                    // Replies with an unknown id, or whose future was already cleared, are
                    // dropped.
                    if (completableFuture != null) {
                        log.debug("Future has been found, completing it");
                        if (success) {
                            completableFuture.complete(null);
                        } else {
                            // A caller's get() then throws ExecutionException wrapping this
                            // exception.
                            completableFuture.completeExceptionally(
                                    new IllegalArgumentException("Token refresh failed"));
                        }
                    }
                }

            } catch (InterruptedException ie) {
                log.debug("Thread has been interrupted and is now exiting...");
                shouldStop = true;
            } catch (Throwable t) {
                log.exception(t, t.getMessage());
            }
        }
    }

    public void initialize() {

        String messagingPath = Utilities.getInstance().getMESSAGING_PATH();
        MessageBusDriver messageBusDriver = (messagingPath != null)
                ? new MessageBusDriver(messagingPath)
                : new MessageBusDriver();

        messageBus = messageBusDriver.PubSub().Broadcast().NonDurables();


        // messageBus is the lock for every bus call: startPush, basicSend and stopPush.
        synchronized (messageBus) {
            consumerTag = messageBus.startPush(RESPONSES_TOPIC_NAME, consumerQueue);
        }

        consumerThread.start();
    }

    // Sends a token refresh request over the message bus and returns a Future completed on response
    public Future<Void> requestRefresh(long tenantId, long tokenId) throws Exception {
        String correlationId = UUID.randomUUID().toString();

        JSONObject header = new JSONObject();
        header.put("msgType", SCC_ADMIN_TOKEN_REFRESH_REQUEST);

        JSONObject body = new JSONObject();
        body.put("tenantId", tenantId);
        body.put("tokenId", tokenId);
        body.put("requestId", correlationId);

        JSONObject request = new JSONObject();
        request.put("header", header);
        request.put("body", body);

        // The body holds only numbers and a UUID, so ASCII encoding loses nothing.
        byte[] requestBytes = request.toString().getBytes(StandardCharsets.US_ASCII);

        CompletableFuture<Void>  future = new CompletableFuture<>();

        // Registered before sending, so a fast reply finds its future.
        futures.put(correlationId, future);

        synchronized (messageBus) {
            messageBus.basicSend(REQUESTS_TOPIC_NAME, requestBytes);
        }

        // The caller must keep this reference until completion, since the map holds it only
        // weakly.
        return future;
    }

    // Reads the access token from the customer vault and returns its value
    public String readAccessToken(long tenantId, long tokenId) throws Exception {
        ODBCAccess odbcAccess = Utilities.connectToDatabase();

        try {
            Long vaultId = Utilities.dbQuery(odbcAccess,
                    "SELECT access_token_vault_id FROM oauth_tokens WHERE tenant_id = ? AND id = ?",
                    rs -> rs.getLong(1), tenantId, tokenId);

            // The vault is scoped to the tenant and reuses the same connection, which is closed in
            // finally even if the query or the vault read fails.
            CustomerVault customerVault = new CustomerVault(tenantId, odbcAccess);
            return customerVault.getSecret(vaultId.longValue());
        }
        finally {
            odbcAccess.Disconnect();
        }
    }

    public void shutdown() {
        // Requires initialize to have run, since messageBus is null before then; the interrupt
        // ends processQueue's loop.
        consumerThread.interrupt();
        synchronized (messageBus) {
            try {
                messageBus.stopPush(consumerTag);
            }
            catch (Exception e) {
                log.exception(e, e.getMessage());
            }
        }
    }
}
