// Stand-in for the IM server and the conference server behind it, in one program: it relays the robots'
// messages and runs Janus-style video rooms (see Conference) for the requests the IM server relays.
// Started as: <port> <robotId>=<callbackBaseUrl>...
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImServer {
    private static final Logger logger = LoggerFactory.getLogger(ImServer.class);
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final AtomicLong messageUid = new AtomicLong();
    /** One delivery thread, so messages and events reach each robot in the order they were made. */
    private final ExecutorService delivery = Executors.newSingleThreadExecutor();
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    private final Conference conference = new Conference(this::sendEvent);
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        Map<String, String> callbacks = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] robot = args[i].split("=", 2);
            callbacks.put(robot[0], robot[1]);
        }
        ImServer server = new ImServer(Integer.parseInt(args[0]), callbacks);
        logger.info("IM server on port {}, robots {}", server.getPort(), callbacks);
    }

    public ImServer(int port, Map<String, String> robotCallbacks) throws IOException {
        callbacks.putAll(robotCallbacks);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/robot/message/send", exchange -> serve(exchange, this::sendMessage));
        server.createContext("/robot/conference/request", exchange -> serve(exchange, this::conferenceRequest));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        delivery.shutdownNow();
    }

    private interface Handler {
        JSONObject handle(JSONObject request);
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handler.handle((JSONObject) new JSONParser().parse(body));
        } catch (Exception e) {
            logger.error("request {} failed", exchange.getRequestURI(), e);
            answer = new JSONObject();
            answer.put("code", 1);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Gives the message a uid and delivers it to the target of a private conversation, or to every robot but the sender in a group. */
    private JSONObject sendMessage(JSONObject request) {
        long uid = messageUid.incrementAndGet();
        String sender = (String) request.get("sender");
        JSONObject conv = (JSONObject) request.get("conv");
        JSONObject message = new JSONObject();
        message.put("messageId", uid);
        message.put("sender", sender);
        message.put("conv", conv);
        message.put("payload", request.get("payload"));
        List<String> recipients = new ArrayList<>();
        if ((Long) conv.get("type") == 0) {
            recipients.add((String) conv.get("target"));
        } else {
            recipients.addAll(callbacks.keySet());
            recipients.remove(sender);
        }
        logger.info("message {} from {} to {}: {}", uid, sender, recipients, request.get("payload"));
        for (String recipient : recipients) {
            post(recipient, "/message", message);
        }
        JSONObject result = new JSONObject();
        result.put("messageUid", uid);
        return answer(0, result);
    }

    private JSONObject conferenceRequest(JSONObject request) {
        logger.info("conference request {}", request);
        try {
            JSONObject result = conference.handle((String) request.get("robotId"), (String) request.get("request"),
                    (Long) request.get("sessionId"), (String) request.get("roomId"), (String) request.get("data"));
            return answer(0, result.toJSONString());
        } catch (IllegalArgumentException e) {
            logger.warn("conference request {} refused: {}", request.get("request"), e.getMessage());
            return answer(1, null);
        }
    }

    private static JSONObject answer(int code, Object result) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("result", result);
        return answer;
    }

    private void sendEvent(String userId, long sessionId, JSONObject data) {
        JSONObject event = new JSONObject();
        event.put("session_id", sessionId);
        event.put("data", data);
        post(userId, "/conference", event);
    }

    private void post(String userId, String path, JSONObject body) {
        String callback = callbacks.get(userId);
        if (callback == null) {
            logger.info("{} has no callback, {} dropped", userId, path);
            return;
        }
        delivery.execute(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(callback + path)).timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
                client.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                logger.warn("delivery to {}{} failed: {}", callback, path, e.toString());
            }
        });
    }
}
