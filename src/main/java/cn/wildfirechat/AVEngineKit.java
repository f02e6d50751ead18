/*
 * Acts as the single entry point for robot-side audio and video calls. It keeps every live
 * CallSession in a map keyed by call id, creates outgoing sessions and builds incoming ones from
 * call messages, then routes later call messages and conference events to the matching session.
 * Sessions come in two kinds, the Janus-based advance WebRtcCallSession and the engine
 * WebRtcCallSession, chosen by useJanus for outgoing calls and by the invite's "ty" field for
 * incoming ones. init must run first, because it supplies the robot id and the ConferenceRequester
 * that every session is built with; each session's end callback removes it from the map again.
 */
package cn.wildfirechat;

import cn.wildfirechat.advance.WebRtcCallSession;
import cn.wildfirechat.conference.ConferenceRequester;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;
import cn.wildfirechat.sdk.RobotService;

import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.logging.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVEngineKit {
    private static final Logger logger = LoggerFactory.getLogger(AVEngineKit.class);
    /**
     * Eagerly created singleton; getInstance always returns this one object, so the session map
     * and init state are shared process-wide.
     */
    private static  final AVEngineKit instance = new AVEngineKit();
    /**
     * Live sessions keyed by getCallId(), filled by startCall and by incoming type-400 messages,
     * removed by onSessionEnd; a ConcurrentHashMap, so lookups and removals need no extra locking.
     */
    private final Map<String, CallSession> sessions = new ConcurrentHashMap<>();
    /**
     * Static and public, so one list is shared process-wide rather than per instance; addIceServer
     * appends to it and cleanIceServers empties it.
     */
    public static List<RTCIceServer> iceServers = new ArrayList<>();

    public static AVEngineKit getInstance() {
        return instance;
    }

    public Collection<CallSession> getAllSessions() {
        // Returns the map's live values view, not a copy, so it reflects sessions added or ended
        // afterwards.
        return sessions.values();
    }

    private String robotId;
    private ConferenceRequester requester;
    private AVEngineKitCallback callback;

    public void init(RobotService service, AVEngineKitCallback callback) {
        // Sets native WebRTC debug logging to NONE; enableWebRTCLog adds a separate sink when
        // native messages are wanted.
        Logging.logToDebug(Logging.Severity.NONE); // LS_NONE, LS_INFO, LS_WARNING
        this.robotId = service.getRobotId();
        this.requester = new ConferenceRequester(service);
        this.callback = callback;
        // Only logs if the robot id or requester came out null; init itself never fails.
        checkInitialized();
    }

    private boolean webRtcLogEnabled = false;
    public void enableWebRTCLog() {
        // The flag makes repeated calls register the sink only once.
        if(!webRtcLogEnabled) {
            webRtcLogEnabled = true;
            // The sink is registered at INFO, and the lambda maps INFO, WARNING and ERROR onto the
            // matching slf4j levels; any other severity is dropped.
            Logging.addLogSink(Logging.Severity.INFO, (s, m) -> {
                if(s == Logging.Severity.INFO) {
                    logger.info(m);
                } else if(s == Logging.Severity.WARNING) {
                    logger.warn(m);
                } if(s == Logging.Severity.ERROR) {
                    logger.error(m);
                }
            });
        }
    }

    public void addIceServer(String stunServer, String name, String pwd) {
        RTCIceServer iceServer = new RTCIceServer();
        // Each call adds a separate server entry holding exactly one URL with its own credentials.
        iceServer.urls.add(stunServer);
        iceServer.username = name;
        iceServer.password = pwd;

        iceServers.add(iceServer);
    }

    public void cleanIceServers() {
        iceServers.clear();
    }

    public void onConferenceEvent(String signal) {
        try {
            logger.info("onConferenceEvent:{}",signal);
            // Only advance sessions are matched, by comparing getSessionId() with the event's
            // session_id; the scan is linear and stops at the first match, and only ParseException
            // is caught here.
            JSONObject jsonObject = (JSONObject) new JSONParser().parse(signal);
            if (jsonObject.containsKey("session_id")) {
                // json-simple parses whole JSON numbers as Long, so the cast holds for an integer
                // session_id.
                long sessionId = (long)jsonObject.get("session_id");
                boolean find = false;
                for (CallSession callSession : sessions.values()) {
                    if (callSession instanceof WebRtcCallSession) {
                        if (((WebRtcCallSession) callSession).getSessionId() == sessionId) {
                            ((WebRtcCallSession) callSession).onJanusEvent(sessionId, jsonObject);
                            find = true;
                            break;
                        }
                    }
                }

                // Unmatched or id-less events are only logged and dropped.
                if (!find) {
                    logger.error("the event {} found the session!!!",signal);
                }
            } else {
                logger.error("the event {} no session id!!!",signal);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public boolean onReceiveCallMessage(OutputMessageData outputMessageData) {
        MessagePayload payload = outputMessageData.getPayload();
        // Types 400 to 420 are claimed and return true even when handling fails or the session is
        // missing, so the caller can skip other handlers; any other type returns false untouched.
        if (payload.getType() >= 400 && payload.getType() <= 420) {
            checkInitialized();
            try {
                //请求webrtc
                if (payload.getType() == 400) {
                    // The incoming session starts with no event callback or audio device; the
                    // application receives it through onReceiveCall and can set both with
                    // setEventCallback and setAudioDevice.
                    CallSession callSession = createIncomingSession(robotId, outputMessageData, requester, null, null);
                    if (callSession != null) {
                        // Registered before the callback runs, so later signals carrying this call
                        // id are routed to it.
                        sessions.put(callSession.getCallId(), callSession);
                        if (callback != null) {
                            callback.onReceiveCall(callSession);
                        }
                    }
                } else {
                    logger.info("onReceiveCallMessage type:{}",payload.getType());
                    // For types 401 to 420 the payload content carries the call id used as the map
                    // key.
                    String sessionId = payload.getContent();
                    if (sessionId != null) {
                        CallSession callSession = sessions.get(sessionId);
                        if (callSession != null) {
                            // Advance sessions take the message through onCallMessage, engine
                            // sessions through onSignal; both get the sender id.
                            if (callSession instanceof WebRtcCallSession) {
                                ((WebRtcCallSession) callSession).onCallMessage(outputMessageData.getSender(), payload);
                            } else if (callSession instanceof cn.wildfirechat.engine.WebRtcCallSession) {
                                ((cn.wildfirechat.engine.WebRtcCallSession) callSession).onSignal(outputMessageData.getSender(), payload);
                            }
                        } else {
                            logger.info("call session {} not exist!", sessionId);
                        }
                    } else {
                        logger.info("message call ID empty!");
                    }

                }
            } catch (Exception e) {
                // Any exception, including a Base64 error from createIncomingSession, is printed
                // and swallowed.
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public CallSession startPrivateCall(Conversation conversation, boolean audioOnly, boolean useJanus, AudioDevice audioDevice, CallEventCallback callback) {
        checkInitialized();
        // Type 0 is treated as a private conversation; a mismatch is only logged and the call
        // still starts.
        if (conversation.getType() != 0) {
            logger.error("startGroupCall failed, the conversation:({}) is private conversation", conversation.getType());
        }

        // The single conversation target becomes a one-element participant list.
        return startCall(conversation, Arrays.asList(conversation.getTarget()), audioOnly, false, useJanus, audioDevice, callback);
    }

    public CallSession startGroupCall(Conversation conversation, List<String> participants, boolean audioOnly, boolean useJanus, AudioDevice audioDevice, CallEventCallback callback) {
        checkInitialized();
        // Type 1 is the group case; as with private calls, a mismatch is only logged.
        if (conversation.getType() != 1) {
            logger.error("startGroupCall failed, the conversation:({}) is group conversation", conversation.getType());
        }

        return startCall(conversation, participants, audioOnly, false, useJanus, audioDevice, callback);
    }

    private CallSession startCall(Conversation conversation, List<String> participantIds, boolean audioOnly, boolean incoming, boolean useJanus, AudioDevice audioDevice, CallEventCallback callback) {
        CallSession callSession = createSession(robotId, conversation, participantIds,
                audioOnly, incoming, requester, callback, audioDevice, useJanus);

        // The session goes into the map before it starts, so messages answering the start or
        // invite can already find it by call id.
        sessions.put(callSession.getCallId(), callSession);
        // Advance sessions begin with start(), engine sessions by sending an invite.
        if (callSession instanceof WebRtcCallSession) {
            ((WebRtcCallSession) callSession).start();
        } else if (callSession instanceof cn.wildfirechat.engine.WebRtcCallSession) {
            ((cn.wildfirechat.engine.WebRtcCallSession) callSession).sendInvite();
        }
        return callSession;
    }

    /**
     * Serves as every session's end callback, so an ended session drops out of the map and out of
     * getAllSessions.
     */
    private void onSessionEnd(CallSession callSession) {
        logger.info("onCallEnd {}", callSession.getCallId());
        sessions.remove(callSession.getCallId());
    }

    /**
     * Reports missing init state through the log only; callers carry on either way.
     */
    private void checkInitialized() {
        if (robotId == null) {
            logger.error("没有正确初始化，机器人ID为空，请正确初始化后再调用所有接口");
        }
        if (requester == null) {
            logger.error("没有正确初始化，RobotService为空，请正确初始化后再调用所有接口");
        }
    }

    private CallSession createSession(String robotId, Conversation conversation, List<String> participants, boolean audioOnly,
                               boolean incoming, ConferenceRequester requester, CallEventCallback callback,
                               AudioDevice audioDevice, boolean useJanus) {
        // Each outgoing call gets a fresh random UUID as its call id.
        String callId = UUID.randomUUID().toString();
        if (useJanus) {
            // The 0 and the four random digits go unchanged to both session kinds; only useJanus
            // picks which factory builds the session.
            return WebRtcCallSession.create(robotId, callId, conversation, participants, 0, audioOnly, incoming, randomDigits(4), requester, callback, audioDevice, callSession -> {
                //session delete
                onSessionEnd(callSession);
            });
        } else {
            return cn.wildfirechat.engine.WebRtcCallSession.createSession(robotId, callId, conversation, participants, 0, audioOnly, incoming, randomDigits(4), requester, callback, audioDevice, callSession -> {
                //session delete
                onSessionEnd(callSession);
            });
        }
    }

    private CallSession createIncomingSession(String robotId, OutputMessageData messageData, ConferenceRequester requester, CallEventCallback callback, AudioDevice audioDevice) {
        long type = -1;

        try {
            // A "ty" equal to Long 1 selects an engine session; a missing or non-Long "ty", or a
            // parse failure, leaves type at -1 and falls to the Janus-based createFromInvite.
            // Invalid Base64 throws IllegalArgumentException, which only onReceiveCallMessage
            // catches.
            JSONObject jsonObject = (JSONObject) new JSONParser().parse(new String(Base64.getDecoder().decode(messageData.getPayload().getBase64edData())));
            if (jsonObject.containsKey("ty") && jsonObject.get("ty") instanceof Long) {
                type = (long) jsonObject.get("ty");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (type == 1) {
            return cn.wildfirechat.engine.WebRtcCallSession.createFromMessage(robotId, messageData, requester, callback, audioDevice, callSession -> {
                //session delete
                onSessionEnd(callSession);
            });
        } else {
            return WebRtcCallSession.createFromInvite(robotId, messageData, requester, callback, audioDevice, callSession -> {
                //session delete
                onSessionEnd(callSession);
            });
        }

    }

    private static String randomDigits(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            // Math.random()*10 lies in [0, 10) and the int cast floors it, e.g. 0.73 gives 7.3 and
            // then 7; leading zeros are kept, so length 4 may yield "0481".
            builder.append(((int)(Math.random()*10)));
        }

        return builder.toString();
    }
}
