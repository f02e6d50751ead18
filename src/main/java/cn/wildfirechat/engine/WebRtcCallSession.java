/*
 * Runs one-to-one audio or video calls over a WebRTC peer connection, carrying call control and
 * the SDP/ICE exchange as chat messages sent through a ConferenceRequester. A session starts
 * Incoming, built by createFromMessage from a received invite, or Outgoing, which reaches the peer
 * through sendInvite. onSignal then dispatches later messages: 401 accept, 402 hang-up and 403
 * signaling. The callee's answer builds its peer connection and sends an offer; the caller builds
 * its connection on the accept and replies to that offer with an answer. Answering, signal
 * handling, timeouts and ICE state changes run on a single-thread executor, and terminateCall
 * releases the WebRTC objects, reports the end and shuts that executor down.
 */
package cn.wildfirechat.engine;

import cn.wildfirechat.AVEngineKit;
import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.conference.ConferenceRequester;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cn.wildfirechat.CallState.*;

/**
 * The session is its own observer. createAnswer results arrive in onSuccess/onFailure, and ICE
 * candidates, ICE state and remote streams arrive through the PeerConnectionObserver methods.
 * These callbacks come on WebRTC threads, not on executor.
 */
public class WebRtcCallSession implements CallSession, CreateSessionDescriptionObserver, PeerConnectionObserver {

    static final Logger LOG = LoggerFactory.getLogger(WebRtcCallSession.class);
    /**
     * The single remote user, taken as participants.get(0), which createFromMessage fills with the
     * invite's sender; it is passed to audio playout hooks and to the remote-video callback.
     */
    final String peerId;
    private final String callId;
    private final CallEndedListener listener;
    /**
     * Starts Idle so the constructor's first updateCallState counts as a change; Idle after
     * teardown makes public entry points and queued tasks return early.
     */
    CallState callState = CallState.kWFAVEngineStateIdle;
    AudioDevice audioDevice;
    /**
     * True once incoming candidates may go to peerConnection directly; the signaling paths read
     * and write it under the pendingCandidates lock.
     */
    boolean remoteDescriptionSet;
    RTCPeerConnection peerConnection;
    private Conversation conversation;
    /**
     * Id of the invite message, either from the received invite or the value sendInvite gets back;
     * it is sent as "u" in the hang-up.
     */
    private long messageId;
    /**
     * Holds ICE candidates received before a remote description is applied, and also serves as the
     * lock for remoteDescriptionSet.
     */
    private List<RTCIceCandidate> pendingCandidates = new ArrayList<>();
    private PeerConnectionFactory peerConnectionFactory;
    private AudioDeviceModule audioDeviceModule;
    private VideoDeviceSource videoSource;
    private JavaVideoCapture videoCapture;
    private CallEventCallback eventCallback;
    private boolean audioOnly;
    private Timer waitingTimer;
    private Timer connectingTimer;
    /**
     * A single thread, so signal handling, answering, timeouts and teardown never interleave;
     * terminateCall shuts it down at the end.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ConferenceRequester requester;

    /**
     * Builds the callee side from a type 400 invite: the content is the call id, and the base64
     * data is JSON with "a" (audio only) and "ts" (targets). Example: a caller inviting this user
     * sends ts [thisUser]. Removing localUid leaves [], and the sender is then put at index 0,
     * which gives participants [sender] and peerId = sender.
     */
    public static CallSession createFromMessage(String localUid, OutputMessageData data, ConferenceRequester requester, CallEventCallback callback, AudioDevice audioDevice, CallEndedListener listener) {
        String callId = data.getPayload().getContent();
        // If "a" is absent, the call defaults to audio only.
        boolean audioOnly = true;

        List<String> targets;
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonObject = (JSONObject)parser.parse(new String(Base64.getDecoder().decode(data.getPayload().getBase64edData())));
            // json-simple parses whole numbers as Long, but Boolean and Integer forms are accepted
            // too; any number above 0 means audio only, as with "a":1 from sendInvite.
            if (jsonObject.containsKey("a")){
                if (jsonObject.get("a") instanceof Boolean) {
                    audioOnly = (Boolean) jsonObject.get("a");
                } else if (jsonObject.get("a") instanceof Integer) {
                    audioOnly = ((Integer) jsonObject.get("a")) > 0;
                } else if (jsonObject.get("a") instanceof Long) {
                    audioOnly = ((Long) jsonObject.get("a")) > 0;
                }
            }
            targets = (List<String>) jsonObject.get("ts");
            targets.remove(localUid);

        } catch (ParseException e) {
            e.printStackTrace();
            // A payload that isn't valid JSON still yields a session, with the sender as its only
            // participant and the audio-only default.
            targets = new ArrayList<>();
        }
        targets.add(0, data.getSender());
        // For conversation type 0 the target is set to the sender, so messages sent with this
        // conversation go back to the caller.
        if (data.getConv().getType() == 0) {
            data.getConv().setTarget(data.getSender());
        }
        LOG.info("on receive call {}", callId);
        return new WebRtcCallSession(localUid, callId, data.getConv(), targets, data.getMessageId(), audioOnly, true, null, requester, callback, audioDevice, listener);
    }

    /**
     * Dispatches a received call message by payload type. The Idle check is repeated inside the
     * task because the call may end while the task waits in the queue.
     */
    public void onSignal(String fromUser, MessagePayload payload) {
        // Returning early here avoids submitting to an executor that terminateCall has already
        // shut down.
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            if (callState == kWFAVEngineStateIdle) {
                return;
            }
            // 401 is the callee's accept, 402 a remote hang-up and 403 an SDP or ICE signal.
            if (payload.getType() == 401) {
                onRemoteAnswered();
            } else if (payload.getType() == 402) {
                terminateCall(CallEndReason.kWFAVCallEndReasonRemoteHangup);
            } else if (payload.getType() == 403) {
                handleSignaling(payload);
            } else if (payload.getType() == 404) {

            }

        });
    }

    /**
     * Works for either side; an outgoing session built here sends nothing until sendInvite is
     * called.
     */
    public static CallSession createSession(String localUid, String callId, Conversation conversation, List<String> participants, long messageId, boolean audioOnly, boolean isIncoming, String callExtra, ConferenceRequester requester, CallEventCallback callback, AudioDevice audioDevice, CallEndedListener listener) {
        return new WebRtcCallSession(localUid, callId, conversation, participants, messageId, audioOnly, isIncoming, callExtra, requester, callback, audioDevice, listener);
    }

    /**
     * isIncoming picks the first state, which also starts the 60-second waiting timer.
     * eventCallback is still null at that point, so no state callback fires for it.
     */
    public WebRtcCallSession(String localUid, String callId, Conversation conversation, List<String> participants, long messageId, boolean audioOnly, boolean isIncoming, String callExtra, ConferenceRequester requester, CallEventCallback callback, AudioDevice audioDevice, CallEndedListener listener) {
        this.conversation = conversation;
        this.callId = callId;
        this.peerId = participants.get(0);
        this.audioOnly = audioOnly;
        this.messageId = messageId;
        updateCallState(isIncoming ? kWFAVEngineStateIncomming : kWFAVEngineStateOutgoing);
        this.requester = requester;
        this.eventCallback = callback;
        this.audioDevice = audioDevice;
        this.listener = listener;
    }

    /**
     * Callee side: sends the 401 accept, then builds the peer connection and creates the offer
     * itself; the caller replies with an answer, applied in handleSignaling. It only acts in the
     * Incoming state.
     */
    @Override
    public void answer(boolean forceAudioOnly) {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            LOG.info("answer call {}", callId);
            if (callState != kWFAVEngineStateIncomming) {
                LOG.error("Answer failure, call statue({}) is not correct", callState);
                return;
            }
            MessagePayload payload = new MessagePayload();
            payload.setType(401);
            payload.setContent(callId);
            // forceAudioOnly can turn a video call into audio only but never the reverse; the
            // accept carries the result as base64 of "1" or "0".
            this.audioOnly = audioOnly || forceAudioOnly;
            payload.setBase64edData(Base64.getEncoder().encodeToString((audioOnly ? "1" : "0").getBytes(StandardCharsets.UTF_8)));
            requester.sendMessage(conversation, payload);

            // Moving to Connecting stops the 60 s waiting timer and starts the 5 s connecting
            // timer.
            updateCallState(kWFAVEngineStateConnecting);
            createPeerConnection();
            // Set before any remote description exists, so candidates arriving from the caller go
            // straight to the connection instead of into pendingCandidates.
            remoteDescriptionSet = true;

            RTCOfferOptions options = new RTCOfferOptions();
            peerConnection.createOffer(options, new CreateSessionDescriptionObserver() {
                @Override
                public void onSuccess(RTCSessionDescription description) {
                    // Offer callbacks run on WebRTC threads and may land after teardown, hence the
                    // Idle checks before peerConnection is touched.
                    if (callState == kWFAVEngineStateIdle) {
                        return;
                    }
                    peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                        @Override
                        public void onSuccess() {
                            if (callState == kWFAVEngineStateIdle) {
                                return;
                            }
                            sendDescription(description);
                        }

                        @Override
                        public void onFailure(String error) {
                            LOG.info("setLocalDescription error here {}", error);
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    LOG.info("createOffer error here {}", error);
                }
            });
        });
    }

    /**
     * Caller side: once the callee accepts, the call is connecting and the peer connection is
     * built, then waits for the callee's offer. Runs on the executor from onSignal, so the
     * connection exists before the offer queued behind the answer is handled.
     */
    public void onRemoteAnswered() {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        updateCallState(kWFAVEngineStateConnecting);
        createPeerConnection();
    }

    /**
     * Builds a fresh audio module, factory and connection for each call, and terminateCall
     * disposes all three. Audio goes through the Java audio bridge below, and video is added only
     * when the call is not audio only.
     */
    private void createPeerConnection() {
        LOG.info("createPeerConnection");
        // Bridges WebRTC audio I/O to the session's AudioDevice. Each hook reads the audioDevice
        // field when it is called, so setAudioDevice takes effect later; with no device the hooks
        // return 0 and move no data.
        audioDeviceModule = new AudioDeviceModule(new JavaAudioDevice() {
            @Override
            public int InitPlayout() {
                if (audioDevice == null) {
                    return 0;
                }
                // Playout calls carry peerId along with the session, so the device is told which
                // remote user the audio comes from.
                return audioDevice.initPlayout(WebRtcCallSession.this, peerId);
            }

            @Override
            public int StopPlayout() {
                if (audioDevice == null) {
                    return 0;
                }
                return audioDevice.stopPlayout(WebRtcCallSession.this, peerId);
            }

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

            // Nothing is released here; the device reference itself is dropped by terminateCall.
            @Override
            public int Terminate() {
                return 0;
            }

            @Override
            public void playoutData(byte[] audioData, int samples) {
                if (audioDevice == null) {
                    return;
                }
                audioDevice.playoutData(WebRtcCallSession.this, peerId, audioData, samples);
            }

            @Override
            public void fetchRecordData(byte[] audioData, int bytesPerSample, int channels, int samplesPerSec, int samples, int estimatedClockMs) {
                if (audioDevice == null) {
                    return ;
                }
                audioDevice.fetchRecordData(WebRtcCallSession.this, audioData, bytesPerSample, channels, samplesPerSec, samples, estimatedClockMs);
            }
        });

        peerConnectionFactory = new PeerConnectionFactory(audioDeviceModule);
        AudioOptions audioOptions = new AudioOptions();

        AudioTrackSource audioSource = peerConnectionFactory.createAudioSource(audioOptions);
        AudioTrack localAudio = peerConnectionFactory.createAudioTrack("audio", audioSource);

        RTCConfiguration config = new RTCConfiguration();
        // ICE servers come from the static list in AVEngineKit and are copied into this call's
        // configuration when the connection is created.
        config.iceServers.addAll(AVEngineKit.iceServers);
        peerConnection = peerConnectionFactory.createPeerConnection(config, this);
        // The local audio track goes in under stream id "WFA", and video goes in under "WFV".
        peerConnection.addTrack(localAudio, Arrays.asList("WFA"));
        if (!audioOnly) {
            videoSource = new VideoDeviceSource();
            // The capture must be set through setVideoCapture before the connection is built.
            // Without it only an error is logged, and the track's source is not started.
            if (videoCapture != null) {
                videoSource.setVideoCaptureCapability(videoCapture.getCapability());
                videoSource.start(videoCapture);
            } else {
                LOG.error("Not set video capture for video call");
            }

            VideoTrack localVideo = peerConnectionFactory.createVideoTrack("videoTrack", videoSource);
            peerConnection.addTrack(localVideo, Arrays.asList("WFV"));
        }
    }


    @Override
    public boolean isAdvanceEngine() {
        return false;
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
        this.eventCallback = callback;
    }

    @Override
    public void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
    }

    @Override
    public void setVideoCapture(JavaVideoCapture javaVideoCapture) {
        this.videoCapture = javaVideoCapture;
    }

    @Override
    public String getCallId() {
        return callId;
    }

    /**
     * Returns a new set holding only peerId, since the session tracks one remote user.
     */
    @Override
    public Collection<String> getParticipants() {
        Set<String> ps = new HashSet<>();
        ps.add(peerId);
        return ps;
    }

    /**
     * Sends the type 400 invite with "ty" 1, which routes it to createFromMessage, and the same
     * "ts"/"a" layout that createFromMessage parses. A returned id of 0 or less is treated as a
     * send failure and ends the call.
     */
    public void sendInvite() {
        MessagePayload payload = new MessagePayload();
        payload.setType(400);
        payload.setContent(callId);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ts", Arrays.asList(peerId));
        jsonObject.put("a", audioOnly ? 1 : 0);
        jsonObject.put("ty", 1);
        payload.setBase64edData(Base64.getEncoder().encodeToString(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        messageId = requester.sendMessage(conversation, payload);
        if (messageId <= 0) {
            terminateCall(CallEndReason.kWFAVCallEndReasonSignalError);
        }
    }

    @Override
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Local hang-up: teardown is queued on the executor so it never runs alongside a signal or
     * timer task.
     */
    @Override
    public void endCall() {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> terminateCall(CallEndReason.kWFAVCallEndReasonHangup));
    }

    /**
     * Teardown order matters: the hang-up is sent first, while conversation and requester are
     * still set; then senders, connection, factory and audio module are released; the state goes
     * to Idle before callbacks run so that re-entrant calls return early; the executor is shut
     * down last. A teardown queued behind another finds the call Idle and does nothing.
     */
    private void terminateCall(CallEndReason reason) {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        LOG.info("end call {}, {}", callId, reason);

        MessagePayload payload = new MessagePayload();
        payload.setType(402);
        payload.setContent(callId);
        JSONObject jsonObject = new JSONObject();
        // The reason is sent as its enum ordinal, so reordering CallEndReason changes what the
        // other side receives.
        jsonObject.put("r", reason.ordinal());
        jsonObject.put("u", messageId);
        payload.setBase64edData(Base64.getEncoder().encodeToString(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        // The hang-up goes out before the state becomes Idle, so the peer learns of the end also
        // on timeouts and media errors.
        requester.sendMessage(conversation, payload);

        if (peerConnection != null) {
            RTCRtpSender[] rtpSenders = peerConnection.getSenders();
            for (int i = 0; i < rtpSenders.length; i++) {
                rtpSenders[i].dispose();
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
            audioDeviceModule = null;
        }
        // Present only when createPeerConnection built a video call.
        if (videoSource != null) {
            videoSource.stop();
            videoSource.dispose();
            videoCapture = null;
        }
        audioDevice = null;
        conversation = null;
        requester = null;
        updateCallState(kWFAVEngineStateIdle);
        if (eventCallback != null) {
            eventCallback.onCallEnd(this, reason);
        }
        // listener is used without a null check, so every session needs one; it is told after
        // onCallEnd, with the state already Idle.
        listener.onCallEnded(this);
        eventCallback = null;
        executor.shutdown();
    }

    /**
     * Ignores repeated states. Incoming/Outgoing start the 60 s waiting timer, Connecting swaps it
     * for the 5 s connecting timer, and Connected or Idle cancel both. Example: an accepted
     * outgoing call goes Outgoing → Connecting, so it has 5 s to reach ICE CONNECTED before timing
     * out.
     */
    void updateCallState(CallState state) {
        if (this.callState == state) {
            return;
        }
        LOG.info("on call {} statue update from {} to {}", callId, this.callState, state);
        this.callState = state;
        if (state == kWFAVEngineStateIncomming || state == kWFAVEngineStateOutgoing) {
            startWaitingTimer();
        }
        if (state == kWFAVEngineStateConnecting) {
            stopWaitingTimer();
            startConnectingTimer();
        }
        if (state == kWFAVEngineStateConnected || state == kWFAVEngineStateIdle) {
            stopWaitingTimer();
            stopConnectingTimer();
        }
        if (eventCallback != null) {
            eventCallback.onCallStateUpdated(this, state);
        }
    }

    /**
     * Each Timer has its own thread, and the task only queues work on executor so the state check
     * and teardown stay on the session thread. A second start while one is pending is ignored. The
     * delay is 60 * 1000 = 60000 ms.
     */
    private void startWaitingTimer() {
        if (waitingTimer == null) {
            waitingTimer = new Timer();
            LOG.info("call {} start waiting timer", callId);
            waitingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(() -> {
                        if (callState == kWFAVEngineStateIdle) {
                            stopWaitingTimer();
                            return;
                        }
                        // Still unanswered after 60 s on either side, the call ends with Timeout;
                        // a call that reached Connecting by then has already cancelled this timer.
                        if (callState == kWFAVEngineStateIncomming || callState == kWFAVEngineStateOutgoing) {
                            terminateCall(CallEndReason.kWFAVCallEndReasonTimeout);
                        }
                    });
                }
            }, 60 * 1000);
        }
    }

    final void stopWaitingTimer() {
        if (waitingTimer != null) {
            LOG.info("call {} stop waiting timer", callId);
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    /**
     * 5 * 1000 ms after entering Connecting, any state other than Connected ends the call with
     * Timeout.
     */
    private void startConnectingTimer() {
        if (connectingTimer == null) {
            LOG.info("call {} start connecting timer", callId);
            connectingTimer = new Timer();
            connectingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(() -> {
                        if (callState == kWFAVEngineStateIdle) {
                            stopConnectingTimer();
                            return;
                        }
                        if (callState != kWFAVEngineStateConnected) {
                            terminateCall(CallEndReason.kWFAVCallEndReasonTimeout);
                        }
                    });
                }
            }, 5 * 1000);
        }
    }

    final void stopConnectingTimer() {
        if (connectingTimer != null) {
            LOG.info("call {} stop connecting timer", callId);
            connectingTimer.cancel();
            connectingTimer = null;
        }
    }

    /**
     * Maps the JSON "type" string to an SDP type, and any unknown string gives ROLLBACK.
     * sdpTypeToString is its inverse, so descriptions round-trip through sendDescription and
     * handleSignaling.
     */
    private RTCSdpType parseSdpType(String type) {
        if ("offer".equals(type))
            return RTCSdpType.OFFER;
        else if ("pranswer".equals(type))
            return RTCSdpType.PR_ANSWER;
        else if ("answer".equals(type))
            return RTCSdpType.ANSWER;
        else return RTCSdpType.ROLLBACK;
    }

    private String sdpTypeToString(RTCSdpType type) {
        if (type == RTCSdpType.OFFER)
            return "offer";
        else if (type == RTCSdpType.PR_ANSWER)
            return "pranswer";
        else if (type == RTCSdpType.ANSWER)
            return "answer";
        return "rollback";
    }

    /**
     * The caller must hold the pendingCandidates lock and have a non-null peerConnection;
     * candidates are added in arrival order and the buffer is then emptied.
     */
    void drainPendingCandidates() {
        for (RTCIceCandidate candidate : pendingCandidates) {
            peerConnection.addIceCandidate(candidate);
        }
        pendingCandidates.clear();
    }

    /**
     * Decodes a 403 payload (base64 JSON) and applies it to peerConnection. The connection must
     * already exist: answer() creates it on the callee and onRemoteAnswered on the caller, both on
     * the executor ahead of later signals.
     */
    public void handleSignaling(MessagePayload payload) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject obj = (JSONObject) parser.parse(new String(Base64.getDecoder().decode(payload.getBase64edData())));
            String type = (String) obj.get("type");
            if ("candidate".equals(type)) {
                final String id = (String) obj.get("id");
                final String candidate = (String) obj.get("candidate");
                // json-simple returns numbers as Long, so the m-line index arrives as Long and is
                // narrowed to int.
                final long label = ((Long) obj.get("label"));
                synchronized (pendingCandidates) {
                    if (remoteDescriptionSet) {
                        peerConnection.addIceCandidate(new RTCIceCandidate(id, (int) label, candidate));
                    } else {
                        pendingCandidates.add(new RTCIceCandidate(id, (int) label, candidate));
                    }
                }
            } else if ("offer".equals(type)) {
                // Caller side: the callee's offer is applied, then an answer is created with this
                // session as observer; its onSuccess sets the answer locally and sends it.
                RTCSdpType sdpType = parseSdpType(type);
                String sdp = (String) obj.get("sdp");
                peerConnection.setRemoteDescription(new RTCSessionDescription(sdpType, sdp), new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        if (callState == kWFAVEngineStateIdle) {
                            return;
                        }
                        RTCAnswerOptions ao = new RTCAnswerOptions();
                        peerConnection.createAnswer(ao, WebRtcCallSession.this);
                        // This runs on the WebRTC thread, while candidates arrive on the executor.
                        synchronized (pendingCandidates) {
                            remoteDescriptionSet = true;
                            drainPendingCandidates();
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        LOG.info("setRemoteDescription error here {}", s);
                    }
                });
            } else if ("answer".equals(type)) {
                // Callee side: the caller's answer completes negotiation, and nothing further is
                // done on success.
                RTCSdpType sdpType = parseSdpType(type);
                String sdp = (String) obj.get("sdp");
                peerConnection.setRemoteDescription(new RTCSessionDescription(sdpType, sdp), new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String s) {
                        LOG.info("setRemoteDescription error here {}", s);
                    }
                });
            }
        } catch (Exception e) {
            // A parse or cast error drops only this one signal; the call itself continues.
            e.printStackTrace();
        }
    }

    /**
     * Produces the {"type","sdp"} JSON that handleSignaling reads back.
     */
    private void sendDescription(RTCSessionDescription rtcDescription) {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", sdpTypeToString(rtcDescription.sdpType));
        jsonObject.put("sdp", rtcDescription.sdp);
        sendSignal(jsonObject);
    }

    /**
     * The field names match handleSignaling's candidate branch: label is the m-line index and id
     * is the mid.
     */
    private void sendCandidate(RTCIceCandidate rtcCandidate) {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "candidate");
        jsonObject.put("label", rtcCandidate.sdpMLineIndex);
        jsonObject.put("id", rtcCandidate.sdpMid);
        jsonObject.put("candidate", rtcCandidate.sdp);
        sendSignal(jsonObject);
    }

    /**
     * Every signal goes out as a 403 message with the call id as content and the JSON
     * base64-encoded from UTF-8.
     */
    private void sendSignal(JSONObject object) {
        MessagePayload payload = new MessagePayload();
        payload.setType(403);
        payload.setContent(callId);
        payload.setBase64edData(Base64.getEncoder().encodeToString(object.toJSONString().getBytes(StandardCharsets.UTF_8)));
        sendPayload(payload);
    }

    /**
     * Uses the current conversation and requester. terminateCall clears both, which is why callers
     * check for Idle first.
     */
    private void sendPayload(MessagePayload payload) {
        requester.sendMessage(conversation, payload);
    }

    /**
     * Receives the result of createAnswer from the offer branch of handleSignaling; the callee's
     * createOffer uses its own observer in answer(). The answer is set as local description and,
     * if the call is still live, sent to the peer.
     */
    @Override
    public void onSuccess(RTCSessionDescription description) {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                if (callState == kWFAVEngineStateIdle) {
                    return;
                }
                sendDescription(description);
            }

            @Override
            public void onFailure(String error) {
                LOG.info("setLocalDescription error here {}", error);
            }
        });
    }

    /**
     * createAnswer failures are only logged; if no connection follows, the connecting timer ends
     * the call.
     */
    @Override
    public void onFailure(String error) {
        LOG.info("onFailure error here {}", error);
    }

    /**
     * Called on a WebRTC thread, so state changes are queued on executor. CONNECTED moves to
     * Connected, which cancels the 5 s timer, while FAILED or DISCONNECTED end the call with
     * MediaError. Other states are only logged.
     */
    @Override
    public void onIceConnectionChange(RTCIceConnectionState newState) {
        LOG.info("onIceConnectionChange:{}", newState);
        if (newState == RTCIceConnectionState.CONNECTED) {
            if (callState == kWFAVEngineStateIdle) {
                return;
            }
            executor.execute(() -> updateCallState(kWFAVEngineStateConnected));
        } else if (newState == RTCIceConnectionState.FAILED || newState == RTCIceConnectionState.DISCONNECTED) {
            if (callState == kWFAVEngineStateIdle) {
                return;
            }
            executor.execute(() -> terminateCall(CallEndReason.kWFAVCallEndReasonMediaError));
        }
    }

    /**
     * Local candidates are sent at once as 403 signals from the WebRTC thread, not through
     * executor.
     */
    @Override
    public void onIceCandidate(RTCIceCandidate candidate) {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        sendCandidate(candidate);
    }

    /**
     * Only the first video track of a remote stream is passed to the event callback; streams
     * without video produce no callback.
     */
    @Override
    public void onAddStream(MediaStream stream) {
        if (callState == kWFAVEngineStateIdle) {
            return;
        }
        if (stream.getVideoTracks().length > 0) {
            eventCallback.onReceiveRemoteVideoTrack(this, peerId, stream.getVideoTracks()[0]);
        }
    }
}
