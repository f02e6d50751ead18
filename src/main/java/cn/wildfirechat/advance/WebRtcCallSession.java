/*
 * Runs one call as a publisher in a server-side video room, combining chat-message signaling,
 * conference requests and a local WebRTC peer connection. A caller goes start, create_room, then
 * invite; a callee is built from an invite and calls answer; either side then reaches Connecting,
 * which joins the room, builds the peer connection, sends its offer in a configure request and
 * applies the returned answer. Remote members are kept as JanusSubscriber entries in endpoints,
 * filled from join results and videoroom events and dropped on hangups, leave events or failed
 * removal checks. Session work is serialized on a single-thread executor: request results, timer
 * expiries and ICE changes are handed to it, and most entry points check for idle both before and
 * after the hand-off. finishCall is the only place the call goes idle; it sends the hangup message
 * and leave request, notifies listeners, frees media and shuts the executor down.
 */
package cn.wildfirechat.advance;

import cn.wildfirechat.AVEngineKit;
import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.conference.ConferenceRequester;
import cn.wildfirechat.conference.ConferenceResultCallback;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.audio.JavaAudioDevice;
import dev.onvoid.webrtc.media.video.JavaVideoCapture;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;

import io.netty.util.internal.ConcurrentSet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session is its own PeerConnectionObserver: createPeerConnection passes this, so the ICE and
 * candidate callbacks near the end of the class receive events for the publishing connection. Its
 * CreateSessionDescriptionObserver methods repeat the offer steps that createPeerConnection builds
 * inline.
 */
public class WebRtcCallSession implements CallSession, CreateSessionDescriptionObserver, PeerConnectionObserver {
    static final Logger logger = LoggerFactory.getLogger(WebRtcCallSession.class);
    /**
     * Carries both chat signaling (sendSignaling) and conference requests (sendRequest);
     * releaseResources sets it to null, so neither path works once the call has finished.
     */
    ConferenceRequester signaling;
    Conversation conversation;
    final String callId;
    /**
     * Id of the message the call belongs to, sent back as "u" in the hangup payload built by
     * finishCall.
     */
    final long messageId;
    AudioDevice audioDevice;
    /**
     * Room pin, sent with create_room, join_pub, configure and every trickle candidate;
     * createFromInvite uses an empty string when the invite has no "p" key.
     */
    final String pin;
    final String userId;
    /**
     * Random for each session instance, fixed after construction, and sent with every conference
     * request next to userId.
     */
    final String uuid;

    @Override
    public boolean isAdvanceEngine() {
        return true;
    }

    /**
     * Told once by finishCall, before the event callback's onCallEnd and before resources are
     * released.
     */
    final CallEndedListener callManager;
    private boolean audioOnly;
    RTCPeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;
    private AudioDeviceModule audioDeviceModule;
    private VideoDeviceSource videoSource;
    private JavaVideoCapture videoCapture;
    CallEventCallback eventCallback;
    /**
     * Conference session id: 0 until a response fills it. The caller gets it from create_room, and
     * both sides take it (and handleId) again from the join_pub response; sendMessage reads the
     * current value, so requests sent earlier carry 0.
     */
    long sessionId;
    long handleId;
    /**
     * Remote members matched by feedId. A concurrent set because timer threads and callers of
     * getParticipants iterate it while the executor adds and removes entries.
     */
    Set<JanusSubscriber> endpoints = new ConcurrentSet<>();
    private Timer keepAliveTimer;
    private Timer waitingTimer;
    private Timer connectingTimer;
    private Timer remoteConnectingTimer;
    /**
     * Per-member removal-check timers from scheduleRemovalCheck; created lazily, and concurrent
     * because timer threads remove their own entry while the executor adds, replaces and clears
     * entries.
     */
    Map<String, Timer> pendingTimers;
    /**
     * Idle only until the constructor moves it to incoming or outgoing; idle after that means the
     * call has ended, and most methods return early on it.
     */
    CallState callState = CallState.kWFAVEngineStateIdle;
    private final List<String> targetIds;
    /**
     * One thread that runs session work in submission order; releaseResources shuts it down, after
     * which sendRequest drops any results.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Builds a callee session from an invite: the content is the call id and the base64 data is a
     * JSON object with "a" (audio-only), "p" (pin) and "ts" (member ids). Returns null if the data
     * is not valid JSON. The sender becomes a target and this user is removed, so ts ["me","bob"]
     * sent by "alice" and received by "me" yields targets ["bob","alice"].
     */
    public static CallSession createFromInvite(String selfUserId, OutputMessageData msgData,
                                               ConferenceRequester requester, CallEventCallback callbacks, AudioDevice audioDevice, CallEndedListener listener) {
        String callId = msgData.getPayload().getContent();
        try {
            JSONObject jsonObject = (JSONObject) new JSONParser().parse(new String(Base64.getDecoder().decode(msgData.getPayload().getBase64edData())));

            // Defaults to audio-only when "a" is missing or of another type. json-simple parses
            // integer literals as Long, so the 1 or 0 that sendInvite writes arrives through the
            // Long branch: 0 gives a video call, 1 an audio-only one.
            boolean audioOnly = true;
            if (jsonObject.containsKey("a")) {
                if (jsonObject.get("a") instanceof Boolean) {
                    audioOnly = (Boolean) jsonObject.get("a");
                } else if (jsonObject.get("a") instanceof Integer) {
                    audioOnly = (Integer) jsonObject.get("a") > 0;
                } else if (jsonObject.get("a") instanceof Long) {
                    audioOnly = (Long) jsonObject.get("a") > 0;
                }
            }
            String pin = "";
            if (jsonObject.containsKey("p")) {
                pin = (String) jsonObject.get("p");
            }
            List<String> targetIds = (List<String>) jsonObject.get("ts");
            targetIds.remove(selfUserId);
            targetIds.add(msgData.getSender());
            // in a private conversation the target is the caller
            if (msgData.getConv().getType() == 0) {
                msgData.getConv().setTarget(msgData.getSender());
            }
            logger.info("Receive call {}", callId);
            return new WebRtcCallSession(selfUserId, callId, msgData.getConv(), targetIds, msgData.getMessageId(), audioOnly, true, pin, requester, callbacks, audioDevice, listener);


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public boolean isAudioOnly() {
        return audioOnly;
    }

    @Override
    public void setEventCallback(CallEventCallback callback) {
        eventCallback = callback;
    }

    /**
     * Also hands the device to every current member. The recording callbacks in
     * createPeerConnection read this field on each call, so a replacement is used by later
     * recording calls of an existing connection.
     */
    @Override
    public void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        for (JanusSubscriber ep : endpoints) {
            ep.setAudioDevice(audioDevice);
        }
    }

    /**
     * Only read when createPeerConnection builds the video track, so it has to be set before the
     * session reaches Connecting to be used in this call; releaseResources clears it.
     */
    @Override
    public void setVideoCapture(JavaVideoCapture videoCapture) {
        this.videoCapture = videoCapture;
    }

    @Override
    public String getCallId() {
        return callId;
    }

    /**
     * Builds a fresh set of member feed ids from endpoints on each call, so the caller can keep it
     * without seeing later changes.
     */
    @Override
    public Collection<String> getParticipants() {
        Set<String> participantIds = new HashSet<>();
        for (JanusSubscriber ep : endpoints) {
            participantIds.add(ep.feedId);
        }
        return participantIds;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Creates the room first; the invite goes out only after create_room succeeds, so targets are
     * invited into a room that already exists.
     */
    public void start() {
        createRoom();
    }

    /**
     * Requests a private room with "publishers" set to 10, guarded by pin. On success the response
     * session_id and handle_id are stored before sendInvite, which lets joinRoom send them later;
     * a parse error or request failure ends the call as a media error.
     */
    private void createRoom() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("publishers", 10);
        jsonObject.put("is_private", true);
        jsonObject.put("pin", pin);

        sendMessage("create_room", jsonObject.toJSONString(), new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The call may have ended while the request was in flight; ignoring the result
                // then keeps a hung-up call from sending an invite.
                if (callState == CallState.kWFAVEngineStateIdle) {
                    return;
                }
                try {
                    JSONObject responseJson = (JSONObject) new JSONParser().parse(result);
                    sessionId = (Long) responseJson.get("session_id");
                    handleId = (Long) responseJson.get("handle_id");
                    sendInvite();
                } catch (ParseException e) {
                    finishCall(CallEndReason.kWFAVCallEndReasonMediaError);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                finishCall(CallEndReason.kWFAVCallEndReasonMediaError);
            }
        });
    }

    /**
     * Sends the invite that createFromInvite parses on the receiving side: type 400, the call id
     * as content, and base64 of UTF-8 JSON holding the targets, the audio flag as 1 or 0, "ty" and
     * the pin. A message id of 0 or less from sendSignaling ends the call as a signaling error.
     */
    final void sendInvite() {
        MessagePayload payload = new MessagePayload();
        payload.setType(400);
        payload.setContent(this.callId);

        JSONObject data = new JSONObject();
        data.put("ts", targetIds);
        data.put("a", this.audioOnly ? 1 : 0);
        data.put("ty", 2);
        data.put("p", this.pin);

        String dataString = data.toJSONString();
        payload.setBase64edData(Base64.getEncoder().encodeToString(dataString.getBytes(StandardCharsets.UTF_8)));

        long msgUid = sendSignaling(payload);
        if (msgUid <= 0) {
            finishCall(CallEndReason.kWFAVCallEndReasonSignalError);
        }
    }

    /**
     * Handles call messages from memberId on the executor. 401 is the type that answer sends and
     * moves a ringing caller to Connecting; 402 is the type that finishCall sends and removes that
     * member, which ends the whole call once no member is left. 403 and 404 are accepted and
     * ignored.
     */
    public void onCallMessage(String memberId, MessagePayload payload) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            if (payload.getType() == 401) {
                onAnswered();
            } else if (payload.getType() == 402) {
                removeParticipant(memberId, CallEndReason.kWFAVCallEndReasonRemoteHangup);
            } else if (payload.getType() == 403) {
            } else if (payload.getType() == 404) {
            }
        });
    }

    /**
     * Dispatches videoroom plugin events on the executor. The state is checked before queuing so
     * nothing is queued once the call has ended and the executor is shut down, and again inside
     * the task because the call can end between the two checks.
     */
    public void onJanusEvent(long sessionId, JSONObject data) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            logger.info("ignore the event, because of the call state is idle");
            return;
        }
        executor.execute(() -> {
            if (callState == CallState.kWFAVEngineStateIdle) {
                logger.info("ignore the event, because of the call state is idle");
                return;
            }
            JSONObject pluginData = (JSONObject) data.get("data");
            String videoRoomEvent = (String) pluginData.get("videoroom");
            logger.info("videoroom event:{}", videoRoomEvent);
            if ("event".equals(videoRoomEvent)) {
                if (pluginData.containsKey("publishers")) {
                    addPublishers((JSONArray) pluginData.get("publishers"));
                }
                if (pluginData.containsKey("unpublished")) {
                    onUnpublished((String) pluginData.get("unpublished"));
                }
                if (pluginData.containsKey("leaving")) {
                    String leaving = (String) pluginData.get("leaving");
                    // A "leaving" value of "ok" with reason "kicked" means this user was removed,
                    // so it is handled as this user leaving, which ends the call; any other value
                    // is taken as a member id.
                    if ("ok".equals(leaving) && "kicked".equals(pluginData.get("reason"))) {
                        onParticipantLeaving(userId);
                    } else {
                        onParticipantLeaving(leaving);
                    }
                }
                if (pluginData.containsKey("kicked")) {
                    onParticipantLeaving((String) pluginData.get("kicked"));
                }
                // The single joining object is wrapped in an array so it goes through the same
                // attendee path as a join result.
                if (pluginData.containsKey("joining")) {
                    JSONObject joining = (JSONObject) pluginData.get("joining");
                    JSONArray publishers = new JSONArray();
                    publishers.add(joining);
                    addAttendees(publishers);
                }
            } else if ("slow_link".equals(videoRoomEvent)) {
            } else if ("destroyed".equals(videoRoomEvent)) {
                endCall();
            } else if ("participants".equals(videoRoomEvent)) {
                // Attendees arrive here as bare ids; each is wrapped as {"id": id} because
                // addAttendee reads the id from an object.
                if (pluginData.containsKey("attendees")) {
                    JSONArray attendees = (JSONArray) pluginData.get("attendees");
                    JSONArray publishers = new JSONArray();
                    for (Object attendee : attendees) {
                        JSONObject object = new JSONObject();
                        object.put("id", attendee);
                        publishers.add(object);
                    }
                    addAttendees(publishers);
                }
                if (pluginData.containsKey("leavings")) {
                    JSONArray leavings = (JSONArray) pluginData.get("leavings");
                    for (String leaving : (List<String>) leavings) {
                        onParticipantLeaving(leaving);
                    }
                }
            } else if ("mute".equals(videoRoomEvent)) {
                if (pluginData.containsKey("mute")) {
                    onMute((JSONObject) pluginData.get("mute"));
                }
            } else if ("slowlink".equals(videoRoomEvent)) {
                onSlowLink(sessionId, (Long) data.get("handle_id"), pluginData);
            } else if ("hangup".equals(data.get("janus"))) {
            }
        });
    }

    /**
     * Factory for a session whose fields are already known.
     */
    public static CallSession create(String userId, String callId,
                                     Conversation conversation, List<String> targetIds,
                                     long messageId, boolean
                                             audioOnly, boolean incomming, String pin,
                                     ConferenceRequester signaling, CallEventCallback callbacks,
                                     AudioDevice audioDevice,
                                     CallEndedListener callEndedListener) {
        return new WebRtcCallSession(userId, callId, conversation, targetIds, messageId, audioOnly, incomming, pin, signaling, callbacks, audioDevice, callEndedListener);
    }

    /**
     * Subscribers for the known targets are created up front with sessionId still 0, since no
     * conference session exists yet; events and join results later find them by feedId instead of
     * adding duplicates.
     */
    public WebRtcCallSession(final String selfUserId, String callId, Conversation conversation, final List<String> targetIds, long messageId, boolean audioOnly, boolean incomming, String pin, ConferenceRequester signaling, CallEventCallback callbacks, AudioDevice audioDevice, CallEndedListener callEndedListener) {
        this.userId = selfUserId;
        this.conversation = conversation;
        this.callId = callId;
        this.targetIds = targetIds;
        this.messageId = messageId;
        this.audioOnly = audioOnly;
        // Runs before eventCallback is assigned, so the first incoming or outgoing state starts
        // the 60 second waiting timer without notifying any callback.
        setCallState(incomming ? CallState.kWFAVEngineStateIncomming : CallState.kWFAVEngineStateOutgoing);
        this.pin = pin;
        this.signaling = signaling;
        this.eventCallback = callbacks;
        this.audioDevice = audioDevice;
        this.uuid = UUID.randomUUID().toString();

        for (String subscriberId : targetIds) {
            JanusSubscriber ep = new JanusSubscriber(this, this.audioDevice, sessionId, subscriberId);
            endpoints.add(ep);
        }
        callManager = callEndedListener;
    }

    /**
     * Callee acceptance, queued so the state check and the send run in order with other session
     * work. Only an incoming session goes on; once the answer message is sent the state becomes
     * Connecting, which joins the room, and a failed send ends the call as a signaling error.
     */
    @Override
    public void answer(boolean audioOnly) {
        if (this.callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        logger.info("answer call {}", this.callId);
        executor.execute(() -> {
            if (this.callState != CallState.kWFAVEngineStateIncomming) {
                return;
            }
            MessagePayload payload = new MessagePayload();
            payload.setType(401);
            payload.setContent(this.callId);
            // Audio-only wins on either side: a video invite answered with answer(true) becomes
            // audio-only, while an audio-only invite stays audio-only even for answer(false).
            this.audioOnly = this.audioOnly || audioOnly;
            // Unlike the invite, the answer data is just the base64 of "1" or "0", not JSON.
            payload.setBase64edData(Base64.getEncoder().encodeToString((this.audioOnly ? "1" : "0").getBytes(StandardCharsets.UTF_8)));
            if (sendSignaling(payload) <= 0) {
                finishCall(CallEndReason.kWFAVCallEndReasonSignalError);
            } else {
                setCallState(CallState.kWFAVEngineStateConnecting);
            }
        });
    }

    /**
     * A member's answer starts the caller's connecting. Once this side is past ringing out (or is
     * itself a callee), a later member's answer leaves it as it is.
     */
    public void onAnswered() {
        if (callState != CallState.kWFAVEngineStateOutgoing) {
            return;
        }
        setCallState(CallState.kWFAVEngineStateConnecting);
    }

    /**
     * Central transition: a repeated state is ignored, each change is logged and reported to
     * eventCallback, and timers, room joining and keepalive follow from the new state.
     */
    private void setCallState(CallState state) {
        if (callState == state) {
            return;
        }

        // A connected call never falls back to incoming; every other change is allowed here.
        if (callState == CallState.kWFAVEngineStateConnected && state == CallState.kWFAVEngineStateIncomming) {
            return;
        }

        logger.info("on call {} update state from {} to {}", callId, callState, state);
        callState = state;

        if (state == CallState.kWFAVEngineStateIncomming || state == CallState.kWFAVEngineStateOutgoing) {
            startWaitingTimer();
        }

        // Connecting ends ringing and starts two checks: 5 seconds to get past Connecting, and 7
        // seconds for at least one member to finish negotiating.
        if (state == CallState.kWFAVEngineStateConnecting) {
            stopWaitingTimer();
            startConnectingTimer();
            startRemoteConnectingTimer();
        }

        if (state == CallState.kWFAVEngineStateIdle || state == CallState.kWFAVEngineStateConnected) {
            stopWaitingTimer();
        }

        if (eventCallback != null) {
            eventCallback.onCallStateUpdated(this, state);
        }

        // Both a callee's answer and a caller's onAnswered reach the room through this branch,
        // after the callback has been told about Connecting; it is the only place joinRoom is
        // called.
        if (state == CallState.kWFAVEngineStateConnecting) {
            joinRoom();
        }

        // Stopping keepalive here keeps the 20 second timer from sending keepalives after the
        // leave request.
        if (state == CallState.kWFAVEngineStateIdle) {
            stopKeepAlive();
        }
    }

    /**
     * Arms the 60 second ringing limit once; the null check keeps a second incoming or outgoing
     * change from starting another timer. Each java.util.Timer owns a thread, so stopWaitingTimer
     * cancels it and clears the field, allowing it to be armed again.
     */
    private void startWaitingTimer() {
        if (waitingTimer == null) {
            logger.info("call {} start waiting timer", this.callId);
            waitingTimer = new Timer();
            waitingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopWaitingTimer();
                    if (callState == CallState.kWFAVEngineStateIdle) {
                        return;
                    }
                    // The expiry runs on the timer's thread; the decision is made on the executor,
                    // where the call still counts as unanswered only while incoming or outgoing.
                    executor.execute(() -> {
                        if (callState == CallState.kWFAVEngineStateIncomming || callState == CallState.kWFAVEngineStateOutgoing) {
                            finishCall(CallEndReason.kWFAVCallEndReasonTimeout);
                        }
                    });
                }
            }, 60 * 1000);
        }
    }

    final void stopWaitingTimer() {
        if (waitingTimer != null) {
            logger.info("call {} stop waiting timer", this.callId);
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    /**
     * Five seconds after Connecting: a call still incoming, outgoing or connecting ends as a
     * timeout, and a connected call ends as a remote network error only if endpoints is empty by
     * then.
     */
    private void startConnectingTimer() {
        if (connectingTimer == null) {
            logger.info("call {} start connecting timer", this.callId);
            connectingTimer = new Timer();
            connectingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopConnectingTimer();
                    if (callState == CallState.kWFAVEngineStateIdle) {
                        return;
                    }
                    executor.execute(() -> {
                        if (callState == CallState.kWFAVEngineStateIncomming || callState == CallState.kWFAVEngineStateOutgoing
                            || callState == CallState.kWFAVEngineStateConnecting) {
                            finishCall(CallEndReason.kWFAVCallEndReasonTimeout);
                        } else if (callState == CallState.kWFAVEngineStateConnected) {
                            if (endpoints.isEmpty()) {
                                finishCall(CallEndReason.kWFAVCallEndReasonRemoteNetworkError);
                            }
                        }
                    });
                }
            }, 5 * 1000);
        }
    }

    final void stopConnectingTimer() {
        if (connectingTimer != null) {
            logger.info("call {} stop connecting timer", this.callId);
            connectingTimer.cancel();
            connectingTimer = null;
        }
    }

    /**
     * Seven seconds after Connecting, the call ends as a remote timeout unless it is already idle
     * or at least one member subscriber reports negotiated. With no members at all the loop finds
     * nothing and the call ends too.
     */
    private void startRemoteConnectingTimer() {
        if (remoteConnectingTimer == null) {
            logger.info("call {} start remote connecting timer", this.callId);
            remoteConnectingTimer = new Timer();
            remoteConnectingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopRemoteConnectingTimer();
                    if (callState == CallState.kWFAVEngineStateIdle) {
                        logger.info("call {} already idle", callId);
                        return;
                    }
                    executor.execute(() -> {
                        boolean receivedMedia = false;
                        logger.info("check call {} endpoints {}", callId, endpoints.size());
                        for (JanusSubscriber ep : endpoints) {
                            if (ep.negotiated) {
                                receivedMedia = true;
                                logger.info("member {} of call {} is connected", ep.feedId, callId);
                                break;
                            }
                        }
                        if (!receivedMedia) {
                            finishCall(CallEndReason.kWFAVCallEndReasonRemoteTimeout);
                        }
                    });
                }
            }, 7 * 1000);
        }
    }

    final void stopRemoteConnectingTimer() {
        if (remoteConnectingTimer != null) {
            logger.info("call {} stop remote connecting timer", this.callId);
            remoteConnectingTimer.cancel();
            remoteConnectingTimer = null;
        }
    }

    /**
     * Joins the room as publisher. A caller has ids from create_room and sends them; a callee
     * still has 0 for both, so those keys are left out. Success continues in onRoomJoined; failure
     * ends the call as a media error.
     */
    private void joinRoom() {
        JSONObject data = new JSONObject();
        if (this.handleId > 0) {
            data.put("handle_id", this.handleId);
        }
        if (this.sessionId > 0) {
            data.put("session_id", this.sessionId);
        }
        data.put("user_id", userId);
        data.put("pin", pin);
        String message = data.toJSONString();

        sendRequest(userId, uuid, "join_pub", sessionId, callId, message, false, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
                onRoomJoined(result);
            }

            @Override
            public void onFailure(int errorCode) {
                finishCall(CallEndReason.kWFAVCallEndReasonMediaError);
            }
        });
    }

    @Override
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Handles the join_pub response on the executor. The response ids replace any from create_room
     * and are used by all later requests. A positive error_code skips setup, so the state stays
     * Connecting until the connecting timer ends the call; otherwise members in the room are
     * added, the peer connection is built and keepalive starts.
     */
    private void onRoomJoined(String result) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        try {
            JSONObject responseJson = (JSONObject) new JSONParser().parse(result);
            this.sessionId = (long) responseJson.get("session_id");
            this.handleId = (long) responseJson.get("handle_id");
            JSONObject dataJson = (JSONObject) responseJson.get("data");
            int errorCode = 0;
            if (dataJson.containsKey("error_code")) {
                errorCode = ((Long) dataJson.get("error_code")).intValue();
            }
            if (errorCode > 0) {
            } else {
                if (dataJson.containsKey("attendees")) {
                    addAttendees((JSONArray) dataJson.get("attendees"));
                }
                if (dataJson.containsKey("publishers")) {
                    addPublishers((JSONArray) dataJson.get("publishers"));
                }
                prepareConnection();
                startKeepAlive();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Schedules a keepalive every 20 seconds, the first one 20 seconds after joining; the timer
     * thread only checks for idle and hands the send to the executor.
     */
    private void startKeepAlive() {
        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (callState == CallState.kWFAVEngineStateIdle) {
                        stopKeepAlive();
                        return;
                    }
                    executor.execute(() -> {
                        sendKeepAlive();
                    });


                }
            }, 20000, 20 * 1000);
        }
    }

    /**
     * Sends a keepalive request with no data; a failed keepalive ends the call as a media error.
     */
    final void sendKeepAlive() {
        if (callState == CallState.kWFAVEngineStateIdle) {
            stopKeepAlive();
            return;
        }
        sendMessage("keepalive", null, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(int errorCode) {
                finishCall(CallEndReason.kWFAVCallEndReasonMediaError);
            }
        });
    }

    final void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    private void addAttendees(JSONArray attendees) {
        for (JSONObject att : (List<JSONObject>) attendees) {
            addAttendee(att);
        }
    }

    /**
     * Adds a member who is in the room, publishing or not. This user's own id is skipped; a known
     * feedId is marked active again, and an unknown one gets a new subscriber and an
     * onParticipantJoined notice, so repeated events do not notify twice while the member is
     * tracked.
     */
    private void addAttendee(JSONObject user) {
        String feedId = (String) user.get("id");
        if (feedId.equals(userId)) {
            return;
        }
        boolean isNewMember = true;
        for (JanusSubscriber ep : endpoints) {
            if (ep.feedId.equals(feedId)) {
                isNewMember = false;
                ep.setActive(true);
                break;
            }
        }
        if (isNewMember) {
            JanusSubscriber subscriber = new JanusSubscriber(this, audioDevice, sessionId, feedId);
            endpoints.add(subscriber);
            eventCallback.onParticipantJoined(this, feedId);
        }
    }

    private void addPublishers(JSONArray publishers) {
        for (JSONObject user : (List<JSONObject>) publishers) {
            addPublisher(user);
        }
    }

    /**
     * Records a member's published streams. A known feedId, such as an earlier target or attendee,
     * just collects the stream list; an unknown one is added, collects streams and is reported
     * through onParticipantConnected rather than onParticipantJoined.
     */
    private void addPublisher(JSONObject user) {
        String feedId = (String) user.get("id");
        if (feedId.equals(userId)) {
            return;
        }
        JSONArray streams = (JSONArray) user.get("streams");
        boolean isNewMember = true;
        for (JanusSubscriber ep : endpoints) {
            if (ep.feedId.equals(feedId)) {
                ep.collectMids(streams);
                isNewMember = false;
                break;
            }
        }
        if (isNewMember) {
            JanusSubscriber subscriber = new JanusSubscriber(this, audioDevice, sessionId, feedId);
            endpoints.add(subscriber);
            subscriber.collectMids(streams);
            eventCallback.onParticipantConnected(this, feedId);
        }
    }

    /**
     * Closes the subscriber of a member who stopped publishing but keeps it in endpoints, so that
     * member still appears in getParticipants and does not count toward all-left.
     */
    private void onUnpublished(String feedId) {
        for (JanusSubscriber ep : endpoints) {
            if (ep.feedId.equals(feedId)) {
                ep.close();
            }
        }
    }

    /**
     * This user's own id means this side left or was kicked, so the whole call ends as a hangup;
     * any other id removes just that member as a remote hangup.
     */
    private void onParticipantLeaving(String feedId) {
        if (userId.equals(feedId)) {
            endCall();
        } else {
            removeParticipant(feedId, CallEndReason.kWFAVCallEndReasonRemoteHangup);
        }
    }

    private void onMute(JSONObject data) {
    }

    private void onSlowLink(long sessionId, long handleId, JSONObject data) {
    }

    private void prepareConnection() {
        createPeerConnection();
    }


    /**
     * Builds the publishing connection: an audio device module backed by the session's
     * AudioDevice, a local audio track, a video track unless audio-only, then an offer that is set
     * locally and sent by sendOffer. The playout callbacks do nothing, so no audio is played
     * through this module.
     */
    private void createPeerConnection() {
        logger.info("createPeerConnection");
        audioDeviceModule = new AudioDeviceModule(new JavaAudioDevice() {

            @Override
            public int InitPlayout() {
                return 0;
            }

            @Override
            public int StopPlayout() {
                return 0;
            }

            // Without an AudioDevice the recording hooks return 0 and fetchRecordData leaves the
            // buffer untouched, so the connection can still start.
            @Override
            public int InitRecording() {
                if (audioDevice == null) {
                    return 0;
                }
                return audioDevice.initRecording(WebRtcCallSession.this);
            }

            @Override
            public int StartRecording() {
                if (audioDevice == null) {
                    return 0;
                }
                return audioDevice.startRecording(WebRtcCallSession.this);
            }

            @Override
            public int StopRecording() {
                if (audioDevice == null) {
                    return 0;
                }
                return audioDevice.stopRecording(WebRtcCallSession.this);
            }

            @Override
            public void fetchRecordData(byte[] audioData, int bytesPerSample, int channels, int samplesPerSec, int samples, int estimatedClockMs) {
                if (audioDevice == null) {
                    return;
                }
                audioDevice.fetchRecordData(WebRtcCallSession.this, audioData, bytesPerSample, channels, samplesPerSec, samples, estimatedClockMs);
            }

            @Override
            public void playoutData(byte[] audioData, int samples) {

            }

            @Override
            public int Terminate() {
                return 0;
            }
        });
        peerConnectionFactory = new PeerConnectionFactory(audioDeviceModule);
        // Create an audio track.
        AudioOptions audioOptions = new AudioOptions();
        AudioTrackSource audioSource = peerConnectionFactory.createAudioSource(audioOptions);

        //    标识本地音频设置源id
        AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack("audio", audioSource);

        RTCConfiguration rtcConfig = new RTCConfiguration();
        rtcConfig.iceServers.addAll(AVEngineKit.iceServers);
        // The session itself observes the connection, so ICE changes and candidates reach
        // onIceConnectionChange and onIceCandidate below. The audio track goes out under stream id
        // "WFA" and video under "WFV".
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, this);

        // Connect the local audio to PeerConnection.
        peerConnection.addTrack(localAudioTrack, Arrays.asList("WFA"));

        logger.info("createPeerConnection audioOnly {}", audioOnly);
        // For video the track is created even without a capture device; the source is then never
        // started and only an error is logged.
        if (!audioOnly) { //for video

            videoSource = new VideoDeviceSource();
            if (videoCapture != null) {
                videoSource.setVideoCaptureCapability(videoCapture.getCapability());
                videoSource.start(videoCapture);
            } else {
                logger.error("Not set video capture for video call");
            }
            VideoTrack localVideoTrack = peerConnectionFactory.createVideoTrack("videoTrack", videoSource);
            peerConnection.addTrack(localVideoTrack, Arrays.asList("WFV"));

        }

        RTCOfferOptions offerOptions = new RTCOfferOptions();
        offerOptions.receiveOnly = false;
        // These callbacks run on WebRTC threads, not the executor, so each step checks for idle
        // itself; the offer is sent only once the local description has been set. Failures are
        // only logged, leaving the connecting timers to end the call.
        peerConnection.createOffer(offerOptions, new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                if (callState == CallState.kWFAVEngineStateIdle) {
                    return;
                }
                peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        if (callState == CallState.kWFAVEngineStateIdle) {
                            return;
                        }
                        sendOffer(description);
                    }

                    @Override
                    public void onFailure(String error) {
                        logger.info("error here {}", error);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                logger.info("createOffer error here {}", error);
            }
        });
    }

    /**
     * Gives a member 10 seconds to reach ICE connected before removing them as a remote network
     * error. Calling it again for the same member cancels the earlier check and restarts the 10
     * seconds. Map setup and replacement happen on the executor; the expiry runs on the timer's
     * thread and hands the removal back to the executor.
     */
    void scheduleRemovalCheck(final String memberId) {
        executor.execute(() -> {
            if (callState == CallState.kWFAVEngineStateIdle) {
                return;
            }
            if (pendingTimers == null) {
                pendingTimers = new ConcurrentHashMap<>();
            }
            Timer activePendingTimer = pendingTimers.remove(memberId);
            if (activePendingTimer != null) {
                activePendingTimer.cancel();
            }
            Timer t = new Timer();
            pendingTimers.put(memberId, t);
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The expired timer removes its own entry and cancels its Timer so that thread
                    // ends; a member already removed, or one now ICE connected, is left alone.
                    Timer timer = pendingTimers.remove(memberId);
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (callState == CallState.kWFAVEngineStateIdle) {
                        return;
                    }
                    JanusSubscriber subscriber = null;
                    for (JanusSubscriber ep : endpoints) {
                        if (ep.feedId.equals(memberId)) {
                            subscriber = ep;
                            break;
                        }
                    }

                    if (subscriber != null && !subscriber.isIceConnected()) {
                        executor.execute(() -> removeParticipant(memberId, CallEndReason.kWFAVCallEndReasonRemoteNetworkError));
                    }
                }
            }, 10 * 1000);
        });
    }


    /**
     * Local hangup, queued so it ends the call with reason hangup after the work already waiting
     * on the executor.
     */
    @Override
    public void endCall() {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            finishCall(CallEndReason.kWFAVCallEndReasonHangup);
        });
    }

    /**
     * Closes and drops one member and cancels their pending removal check. If no member remains,
     * the call ends as all-left instead of reporting the single departure; an unknown memberId
     * still reaches that check, or produces onParticipantLeft when others remain.
     */
    private void removeParticipant(String memberId, CallEndReason reason) {
        logger.info("endCallOfUser: {}, {}", memberId, reason);
        logger.info("current eps: {}", endpoints.size());
        JanusSubscriber subscriber = null;
        for (JanusSubscriber ep : endpoints) {
            if (ep.feedId.equals(memberId)) {
                subscriber = ep;
                break;
            }
        }
        if (subscriber != null) {
            subscriber.close();
            endpoints.remove(subscriber);
            logger.info("remove ep");
        }
        if (pendingTimers != null) {
            Timer timer = pendingTimers.remove(memberId);
            if (timer != null) {
                timer.cancel();
            }
        }
        if (endpoints.isEmpty()) {
            finishCall(CallEndReason.kWFAVCallEndReasonAllLeft);
        } else {
            eventCallback.onParticipantLeft(this, memberId, reason);
            logger.info("left eps: {}", endpoints.size());
        }
    }


    /**
     * The only place the call becomes idle, and the guard turns later calls into no-ops. Going
     * idle first stops the waiting timer and keepalive and reports the idle state; then pending
     * checks are cancelled, the hangup message and leave request go out, listeners are told and
     * resources released. The connecting timers are not cancelled here; their tasks find the call
     * idle and return.
     */
    private void finishCall(CallEndReason reason) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        logger.info("call {} end with reason {}", this.callId, reason);
        setCallState(CallState.kWFAVEngineStateIdle);
        if (pendingTimers != null) {
            for (Timer timer : pendingTimers.values()) {
                timer.cancel();
            }
            pendingTimers.clear();
        }

        MessagePayload payload = new MessagePayload();
        payload.setType(402);
        payload.setContent(this.callId);

        JSONObject data = new JSONObject();
        // The reason is sent as its enum ordinal, so the order of the CallEndReason constants is
        // part of the message format.
        data.put("r", reason.ordinal());
        data.put("u", this.messageId);

        String dataString = data.toJSONString();
        payload.setBase64edData(Base64.getEncoder().encodeToString(dataString.getBytes(StandardCharsets.UTF_8)));
        sendSignaling(payload);
        String message = null;
        // The room is destroyed when the last member has gone, when the other side hung up, or in
        // a conversation of type 0, the type createFromInvite retargets to the caller; otherwise
        // leave is sent with no data and no destroy flag.
        if (reason == CallEndReason.kWFAVCallEndReasonAllLeft
            || conversation.getType() == 0
            || reason == CallEndReason.kWFAVCallEndReasonRemoteHangup) {
            JSONObject destroyData = new JSONObject();
            destroyData.put("handle_id", this.handleId);
            destroyData.put("destroy", true);
            message = destroyData.toJSONString();
        }

        sendMessage("leave", message, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println(result);
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });


        callManager.onCallEnded(this);
        if (eventCallback != null) {
            eventCallback.onCallEnd(this, reason);
        }
        releaseResources();
    }

    /**
     * Tears down what the call built: member subscribers first, then the senders and the
     * publishing connection before the factory that made it and the audio module it was built on,
     * then the video source. peerConnection and the factory are set to null, so a second run skips
     * them. The executor is shut down last, so no further work is accepted.
     */
    private synchronized void releaseResources() {
        for (JanusSubscriber ep : endpoints) {
            ep.close();
        }
        endpoints.clear();

        if (peerConnection != null) {
            RTCRtpSender[] senders = peerConnection.getSenders();
            for (RTCRtpSender sender : senders) {
                sender.dispose();
            }

            peerConnection.close();
            peerConnection = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.dispose();
        }

        if (videoSource != null) {
            videoSource.stop();
            videoSource.dispose();
            videoCapture = null;
        }

        signaling = null;
        conversation = null;
        executor.shutdown();
    }


    /**
     * Publishes through a configure request carrying the local offer. If the response holds a
     * jsep, its sdp is applied as the remote answer; a response without jsep changes nothing here.
     */
    private void sendOffer(RTCSessionDescription description) {
        JSONObject data = new JSONObject();
        data.put("session_id", this.sessionId);
        data.put("handle_id", this.handleId);

        JSONObject body = new JSONObject();
        body.put("request", "configure");
        body.put("audio", true);
        body.put("pin", pin);
        data.put("body", body);

        JSONObject jsep = new JSONObject();
        jsep.put("sdp", description.sdp);
        jsep.put("type", "offer");

        data.put("jsep", jsep);

        sendMessage("message", data.toJSONString(), new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (callState == CallState.kWFAVEngineStateIdle) {
                    return;
                }
                try {
                    JSONObject responseJson = (JSONObject) new JSONParser().parse(result);
                    if (responseJson.containsKey("jsep")) {
                        JSONObject jsepData = (JSONObject) responseJson.get("jsep");
                        RTCSessionDescription sdp = new RTCSessionDescription(RTCSdpType.ANSWER, (String) jsepData.get("sdp"));
                        peerConnection.setRemoteDescription(sdp, new SetSessionDescriptionObserver() {
                            @Override
                            public void onSuccess() {
                            }


                            @Override
                            public void onFailure(String error) {
                                logger.info("setRemoteDescription error here {}", error);
                            }
                        });
                    }


                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });

    }

    /**
     * Sends one local ICE candidate as a trickle request, with the pin inside the candidate
     * object.
     */
    private void sendCandidate(RTCIceCandidate iceCandidate) {
        JSONObject data = new JSONObject();
        data.put("session_id", this.sessionId);
        data.put("handle_id", this.handleId);

        JSONObject candidate = new JSONObject();
        candidate.put("candidate", iceCandidate.sdp);
        candidate.put("sdpMid", iceCandidate.sdpMid);
        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        candidate.put("pin", pin);

        data.put("candidate", candidate);

        // No callback, so the trickle result, success or failure, is not acted on.
        sendMessage("trickle", data.toJSONString(), null);
    }

    /**
     * Room requests go through here with this user, the session uuid and the sessionId current at
     * the moment of the call.
     */
    private void sendMessage(String type, String data, ConferenceResultCallback callback) {
        sendRequest(userId, uuid, type, sessionId, callId, data, false, callback);
    }

    /**
     * Request results are passed back on the executor, so callbacks run in order with other
     * session work; a result that comes back once the executor is shut down is dropped. The
     * request always carries this.callId and false.
     */
    void sendRequest(String userId, String uuid, String type, long janusSessionId, String callId, String data, boolean isGroup, ConferenceResultCallback callback) {
        signaling.sendConferenceRequest(userId, uuid, type, janusSessionId, this.callId, data, false, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (executor.isShutdown()) {
                    return;
                }
                executor.execute(() -> {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                if (executor.isShutdown()) {
                    return;
                }
                executor.execute(() -> {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Sends a chat message in the call's conversation and returns its message id; callers treat a
     * value of 0 or less as failure.
     */
    private long sendSignaling(MessagePayload payload) {
        return signaling.sendMessage(conversation, payload);
    }




    /**
     * Same steps as the inline observer in createPeerConnection: set the description locally, then
     * send it as the offer, skipping both once the call is idle.
     */
    @Override
    public void onSuccess(RTCSessionDescription description) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                if (callState == CallState.kWFAVEngineStateIdle) {
                    return;
                }
                sendOffer(description);
            }


            @Override
            public void onFailure(String error) {
                logger.info("setLocalDescription error here {}", error);
            }
        });
    }

    @Override
    public void onFailure(String error) {
        logger.info("onFailure error here {}", error);
    }


    @Override
    public void onSignalingChange(RTCSignalingState signalingState) {

    }

    @Override
    public void onConnectionChange(RTCPeerConnectionState newState) {

    }

    /**
     * Runs on a WebRTC thread. Connected moves the call to Connected, which ends ringing and lets
     * the 5 second timer pass; failed or disconnected ends the whole call as a media error. Other
     * ICE states are ignored.
     */
    @Override
    public void onIceConnectionChange(RTCIceConnectionState iceConnectionState) {
        if (iceConnectionState == RTCIceConnectionState.CONNECTED) {
            if (callState == CallState.kWFAVEngineStateIdle) {
                return;
            }
            executor.execute(() -> setCallState(CallState.kWFAVEngineStateConnected));
        } else if (iceConnectionState == RTCIceConnectionState.FAILED || iceConnectionState == RTCIceConnectionState.DISCONNECTED) {
            if (callState == CallState.kWFAVEngineStateIdle) {
                return;
            }
            executor.execute(() -> finishCall(CallEndReason.kWFAVCallEndReasonMediaError));
        }
    }

    @Override
    public void onStandardizedIceConnectionChange(RTCIceConnectionState newState) {

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onIceGatheringChange(RTCIceGatheringState iceGatheringState) {

    }

    /**
     * Each local candidate reported while the call is active is trickled to the room right away.
     */
    @Override
    public void onIceCandidate(RTCIceCandidate iceCandidate) {
        if (callState == CallState.kWFAVEngineStateIdle) {
            return;
        }
        sendCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) {

    }

    @Override
    public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {

    }

    @Override
    public void onAddStream(MediaStream stream) {

    }

    @Override
    public void onRemoveStream(MediaStream stream) {

    }

    @Override
    public void onDataChannel(RTCDataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onRemoveTrack(RTCRtpReceiver receiver) {

    }

    @Override
    public void onTrack(RTCRtpTransceiver transceiver) {

    }
}
