/*
 * Wraps a RobotService to send messages as the robot and relay conference requests, turning
 * results into message uids or callback calls with error codes.
 */
package cn.wildfirechat.conference;

import cn.wildfirechat.common.ErrorCode;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.SendMessageResult;
import cn.wildfirechat.sdk.RobotService;
import cn.wildfirechat.sdk.model.IMResult;

/**
 * 通过RobotService发送消息和会议请求
 */
public class ConferenceRequester {
    private final RobotService service;

    public ConferenceRequester(RobotService service) {
        this.service = service;
    }

    public String getRobotId() {
        return service.getRobotId();
    }

    /**
     * Sends as the service's own robot id and returns the new message uid; -1 stands for both a
     * non-success error code and an exception, so the two cannot be told apart.
     */
    public long sendMessage(Conversation conversation, MessagePayload payload) {
        try {
            IMResult<SendMessageResult> result = service.sendMessage(service.getRobotId(), conversation, payload);
            if(result.getErrorCode() != ErrorCode.ERROR_CODE_SUCCESS) {
                return -1;
            } else {
                return result.getResult().getMessageUid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reports through the callback: onSuccess with the result string, onFailure with the result's
     * code on a non-success error code, -1 when no result came back, or -2 on an exception. The
     * try also covers the callback calls, so an exception thrown inside onSuccess also leads to
     * onFailure(-2).
     */
    public void sendConferenceRequest(String robotId, String targetId, String appId, long request, String cname, String userName, boolean audience, ConferenceResultCallback callback) {
        try {
            IMResult<String> result = service.sendConferenceRequest(robotId, targetId, appId, request, cname, userName, audience);
            if (result != null) {
                if(result.getErrorCode() == ErrorCode.ERROR_CODE_SUCCESS) {
                    callback.onSuccess(result.getResult());
                } else {
                    callback.onFailure(result.getCode());
                }
            } else {
                callback.onFailure(-1);
            }
        } catch (Exception e) {
            callback.onFailure(-2);
            e.printStackTrace();
        }

    }
}
