// Stand-in for the IM server SDK's delivered message, read from the JSON that the stand-in IM server
// posts to a robot's /message callback.
package cn.wildfirechat.pojos;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OutputMessageData {
    private long messageId;
    private String sender;
    private Conversation conv;
    private MessagePayload payload;

    public static OutputMessageData fromJson(String json) throws ParseException {
        JSONObject object = (JSONObject) new JSONParser().parse(json);
        JSONObject convJson = (JSONObject) object.get("conv");
        JSONObject payloadJson = (JSONObject) object.get("payload");
        OutputMessageData data = new OutputMessageData();
        data.messageId = (Long) object.get("messageId");
        data.sender = (String) object.get("sender");
        data.conv = new Conversation();
        data.conv.setType(((Long) convJson.get("type")).intValue());
        data.conv.setTarget((String) convJson.get("target"));
        data.conv.setLine(((Long) convJson.get("line")).intValue());
        data.payload = new MessagePayload();
        data.payload.setType(((Long) payloadJson.get("type")).intValue());
        data.payload.setContent((String) payloadJson.get("content"));
        data.payload.setBase64edData((String) payloadJson.get("base64edData"));
        return data;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getSender() {
        return sender;
    }

    public Conversation getConv() {
        return conv;
    }

    public MessagePayload getPayload() {
        return payload;
    }
}
