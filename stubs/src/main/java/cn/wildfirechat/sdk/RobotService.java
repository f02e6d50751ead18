// Stand-in for the IM server SDK's robot API client: a plain HTTP client of the stand-in IM server
// (imserver.ImServer) that sends messages and relays conference requests under the robot's id.
package cn.wildfirechat.sdk;

import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.SendMessageResult;
import cn.wildfirechat.sdk.model.IMResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RobotService {
    private final String imUrl;
    private final String robotId;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Takes no secret and signs no request, unlike the SDK's RobotService, which is built with the
     * robot's secret.
     */
    public RobotService(String imUrl, String robotId) {
        this.imUrl = imUrl;
        this.robotId = robotId;
    }

    public String getRobotId() {
        return robotId;
    }

    public IMResult<SendMessageResult> sendMessage(String fromUser, Conversation conversation, MessagePayload payload) throws Exception {
        JSONObject conv = new JSONObject();
        conv.put("type", conversation.getType());
        conv.put("target", conversation.getTarget());
        conv.put("line", conversation.getLine());
        JSONObject content = new JSONObject();
        content.put("type", payload.getType());
        content.put("content", payload.getContent());
        content.put("base64edData", payload.getBase64edData());
        JSONObject body = new JSONObject();
        body.put("sender", fromUser);
        body.put("conv", conv);
        body.put("payload", content);
        JSONObject answer = post("/robot/message/send", body);
        JSONObject result = (JSONObject) answer.get("result");
        return new IMResult<>(((Long) answer.get("code")).intValue(), result == null ? null : new SendMessageResult((Long) result.get("messageUid")));
    }

    public IMResult<String> sendConferenceRequest(String robotId, String clientId, String request, long sessionId, String roomId, String data, boolean advance) throws Exception {
        JSONObject body = new JSONObject();
        body.put("robotId", robotId);
        body.put("clientId", clientId);
        body.put("request", request);
        body.put("sessionId", sessionId);
        body.put("roomId", roomId);
        body.put("data", data);
        body.put("advance", advance);
        JSONObject answer = post("/robot/conference/request", body);
        return new IMResult<>(((Long) answer.get("code")).intValue(), (String) answer.get("result"));
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(imUrl + path))
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString()))
                .build();
        return (JSONObject) new JSONParser().parse(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
