/*
 * Receives one remote feed of a conference call over its own WebRTC peer connection. collectMids
 * records the feed's audio and video mids and sends a join_sub request. The reply supplies a
 * handle id and, when it carries a jsep, a remote offer that handleRemoteOffer turns into a peer
 * connection whose audio module hands playout to the AudioDevice. The answer returned through the
 * CreateSessionDescriptionObserver callbacks is set locally and posted in a "start" message, and
 * negotiated turns true once that message succeeds. Local ICE candidates are trickled under the
 * same handle id, and close() releases the connection, factory and audio module.
 */
package cn.wildfirechat.advance;

import cn.wildfirechat.AVEngineKit;
import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallState;
import cn.wildfirechat.conference.ConferenceResultCallback;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.JavaAudioDevice;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JanusSubscriber implements CreateSessionDescriptionObserver, PeerConnectionObserver {
    private static final Logger log = LoggerFactory.getLogger(JanusSubscriber.class);
    /**
     * Used as session_id in trickle messages and in sendMessage, whereas join_sub and start take
     * callContext.getSessionId() instead.
     */
    public final long sessionId;
    public final String feedId;
    /**
     * May be null, in which case the audio callbacks report 0 and drop samples; those callbacks
     * read this field on each call, so setAudioDevice takes effect even after the connection
     * exists.
     */
    AudioDevice audioDevice;
    /**
     * Stays null until the first handleRemoteOffer; once set, later offers are ignored until
     * close() clears it.
     */
    RTCPeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;
    private AudioDeviceModule audioDeviceModule;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean active;

    /**
     * Mids are kept in the order the streams arrive, but sendJoinSub uses only the first audio and
     * the first video entry.
     */
    private ArrayList<String> audioMids = new ArrayList<>();
    private ArrayList<String> videoMids = new ArrayList<>();
    /**
     * Zero until a join_sub reply is parsed, then sent in trickle and start messages; close()
     * resets it to 0.
     */
    long handleId;
    WebRtcCallSession callContext;

    /**
     * Set only by a successful start reply and cleared by close().
     */
    public boolean negotiated = false;

    public JanusSubscriber(WebRtcCallSession callContext, AudioDevice audioDevice, long sessionId, String feedId) {
        this.callContext = callContext;
        this.audioDevice = audioDevice;
        this.sessionId = sessionId;
        this.feedId = feedId;
    }

    /**
     * Each element must be a JSONObject whose "type" and "mid" are Strings, and other types are
     * skipped. For example, [{type:audio,mid:"0"},{type:video,mid:"1"},{type:video,mid:"2"}] gives
     * audioMids ["0"] and videoMids ["1","2"], and the join asks for mids "0" and "1". The lists
     * are never cleared, so a second call appends and sends the first mids again.
     */
    public void collectMids(JSONArray streams) {
        for (Object stream : streams) {
            String type = (String) ((JSONObject)stream).get("type");
            if ("video".equals(type)) {
                String mid = (String) ((JSONObject)stream).get("mid");
                videoMids.add(mid);
            } else if ("audio".equals(type)) {
                String mid = (String) ((JSONObject)stream).get("mid");
                audioMids.add(mid);
            }
        }

        // Join is sent immediately after collecting, so mids must be collected before this call;
        // an empty streams array still sends a join with an empty streams list.
        sendJoinSub();
    }

    public void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
    }


    /**
     * Builds {feed, pin, streams}, where streams holds at most one audio and one video entry, each
     * tagged with this feed.
     */
    private void sendJoinSub() {
        JSONObject joinPublisher = new JSONObject();
        joinPublisher.put("feed", this.feedId);
        joinPublisher.put("pin", this.callContext.pin);

        JSONArray streams = new JSONArray();
        if (!audioMids.isEmpty()) {
            JSONObject audioStream = new JSONObject();
            audioStream.put("feed", this.feedId);
            audioStream.put("mid", audioMids.get(0));
            streams.add(audioStream);
        }
        if (!videoMids.isEmpty()) {
            JSONObject videoStream = new JSONObject();
            videoStream.put("feed", this.feedId);
            videoStream.put("mid", videoMids.get(0));
            streams.add(videoStream);
        }

        joinPublisher.put("streams", streams);

        String json = joinPublisher.toJSONString();
        // Sent under the call's current session id rather than the sessionId field, with no retry
        // on failure because onFailure is empty.
        callContext.sendRequest(this.callContext.userId, this.callContext.uuid, "join_sub", callContext.getSessionId(), callContext.callId, json, false, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String responseText) {
                // A reply arriving after this subscriber was closed or the call went idle is
                // dropped so no peer connection is built for a finished feed.
                if(callContext == null || callContext.getCallState() == CallState.kWFAVEngineStateIdle) {
                    return;
                }

                try {
                    JSONParser parser = new JSONParser();
                    JSONObject response = (JSONObject) parser.parse(responseText);
                    // json-simple parses integral JSON numbers as Long, which is why the value is
                    // cast to Long.
                    handleId = (Long)response.get("handle_id");

                    // Without a jsep in the reply, no peer connection is built until
                    // handleRemoteOffer is called from elsewhere.
                    if(response.containsKey("jsep")) {
                        JSONObject jsep = (JSONObject)response.get("jsep");
                        handleRemoteOffer(jsep);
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
     * Each subscriber gets its own factory and audio module, so every playout callback can be
     * tagged with this feedId. The offer's "sdp" is always applied as type OFFER.
     */
    public void handleRemoteOffer(JSONObject offer) {
        if (peerConnection == null) {
            Logging.info("createPeerConnection");

            // The recording hooks return 0 and fetchRecordData does nothing because this
            // connection only receives media, while the playout hooks delegate to audioDevice.
            this.audioDeviceModule = new AudioDeviceModule(new JavaAudioDevice() {
                @Override
                public int InitPlayout() {
                    if(audioDevice == null)
                        return 0;
                    return audioDevice.initPlayout(callContext, feedId);
                }

                @Override
                public int StopPlayout() {
                    if(audioDevice == null)
                        return 0;
                    return audioDevice.stopPlayout(callContext, feedId);
                }

                @Override
                public int InitRecording() {
                    return 0;
                }

                @Override
                public int StartRecording() {
                    return 0;
                }

                @Override
                public int StopRecording() {
                    return 0;
                }

                @Override
                public void fetchRecordData(byte[] audioData, int bytesPerSample, int channels, int samplesPerSec, int samples, int estimatedClockMs) {

                }

                @Override
                public void playoutData(byte[] audioData, int samples) {
                    if(audioDevice == null)
                        return;
                    audioDevice.playoutData(callContext, feedId, audioData, samples);
                }

                @Override
                public int Terminate() {
                    return 0;
                }
            });
            peerConnectionFactory = new PeerConnectionFactory(audioDeviceModule);

            RTCConfiguration configuration = new RTCConfiguration();
            // Uses the engine-wide ICE server list for every subscriber connection.
            configuration.iceServers.addAll(AVEngineKit.iceServers);
            // Passing this as observer routes ICE, stream and connection events back to the
            // overrides below.
            peerConnection = peerConnectionFactory.createPeerConnection(configuration, this);

            String sdp = (String)offer.get("sdp");
            RTCSessionDescription remoteDesc = new RTCSessionDescription(RTCSdpType.OFFER, sdp);
            // The answer can only be created after the remote offer is applied. receiveOnly is set
            // to 1, and createAnswer reports back to this object's onSuccess or onFailure.
            peerConnection.setRemoteDescription(remoteDesc, new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    RTCAnswerOptions answerOptions = new RTCAnswerOptions();
                    answerOptions.receiveOnly = 1;
                    peerConnection.createAnswer(answerOptions, JanusSubscriber.this);
                }

                // A failure is ignored, and peerConnection stays non-null, so any later offer is
                // skipped as well.
                @Override
                public void onFailure(String error) {

                }
            });
        }
    }

    /**
     * Closes the connection before disposing the factory and audio module it depends on; resets
     * handleId and negotiated so stale state is not reused. callContext is nulled last; the join
     * and answer callbacks that arrive afterwards see that and stop.
     */
    public synchronized void close() {
        handleId = 0;
        negotiated = false;
        if (peerConnection != null) {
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

        callContext = null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Candidates only appear after setLocalDescription, which follows the join reply, so handleId
     * already holds the reply's value here.
     */
    private void sendCandidate(RTCIceCandidate iceCandidate) {
        JSONObject data = new JSONObject();
        data.put("session_id", sessionId);
        data.put("handle_id", handleId);

        JSONObject candidate = new JSONObject();
        candidate.put("candidate", iceCandidate.sdp);
        candidate.put("sdpMid", iceCandidate.sdpMid);
        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        // The pin travels inside the candidate object, not at the top level of the message.
        candidate.put("pin", callContext.pin);

        data.put("candidate", candidate);

        String json = data.toJSONString();
        sendMessage("trickle", json, new ConferenceResultCallback() {
            @Override
            public void onSuccess(String responseText) {

            }

            @Override
            public void onFailure(int errorCode) {

            }
        });
    }

    /**
     * Uses this subscriber's sessionId field, so trickle requests go out under the id given at
     * construction.
     */
    private void sendMessage(String request, String body, ConferenceResultCallback resultCallback) {
        callContext.sendRequest(this.callContext.userId, this.callContext.uuid, request, sessionId, callContext.callId, body, false, resultCallback);
    }


    @Override
    public void onSignalingChange(RTCSignalingState state) {
        PeerConnectionObserver.super.onSignalingChange(state);
    }

    @Override
    public void onConnectionChange(RTCPeerConnectionState state) {
        PeerConnectionObserver.super.onConnectionChange(state);
    }

    /**
     * True only for CONNECTED or COMPLETED. It dereferences peerConnection, so it needs a
     * connection created by handleRemoteOffer and not yet cleared by close().
     */
    boolean isIceConnected() {
        return peerConnection.getIceConnectionState() == RTCIceConnectionState.CONNECTED ||
                peerConnection.getIceConnectionState() == RTCIceConnectionState.COMPLETED;
    }

    /**
     * FAILED and DISCONNECTED ask the session to schedule a removal check for this feed unless the
     * call is already idle, and every other state is only logged.
     */
    @Override
    public void onIceConnectionChange(RTCIceConnectionState state) {
        log.info("onIceConnectionChange:{}", state);
        if (state == RTCIceConnectionState.FAILED || state == RTCIceConnectionState.DISCONNECTED) {
            if(callContext.getCallState() == CallState.kWFAVEngineStateIdle) {
                return;
            }

            callContext.scheduleRemovalCheck(this.feedId);
        }
        PeerConnectionObserver.super.onIceConnectionChange(state);
    }

    @Override
    public void onStandardizedIceConnectionChange(RTCIceConnectionState newState) {
        PeerConnectionObserver.super.onStandardizedIceConnectionChange(newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        PeerConnectionObserver.super.onIceConnectionReceivingChange(receiving);
    }

    @Override
    public void onIceGatheringChange(RTCIceGatheringState state) {
        PeerConnectionObserver.super.onIceGatheringChange(state);
    }

    @Override
    public void onIceCandidate(RTCIceCandidate iceCandidate) {
        sendCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) {
        PeerConnectionObserver.super.onIceCandidateError(event);
    }

    @Override
    public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
        PeerConnectionObserver.super.onIceCandidatesRemoved(candidates);
    }

    /**
     * Only the first video track is forwarded, because audio reaches the application through the
     * audio module's playoutData instead.
     */
    @Override
    public void onAddStream(MediaStream stream) {
        if (stream.getVideoTracks().length > 0) {
            callContext.eventCallback.onReceiveRemoteVideoTrack(callContext, feedId, stream.getVideoTracks()[0]);
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        PeerConnectionObserver.super.onRemoveStream(stream);
    }

    @Override
    public void onDataChannel(RTCDataChannel dataChannel) {
        PeerConnectionObserver.super.onDataChannel(dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        PeerConnectionObserver.super.onRenegotiationNeeded();
    }

    @Override
    public void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams) {
        PeerConnectionObserver.super.onAddTrack(receiver, mediaStreams);
    }

    @Override
    public void onRemoveTrack(RTCRtpReceiver receiver) {
        PeerConnectionObserver.super.onRemoveTrack(receiver);
    }

    @Override
    public void onTrack(RTCRtpTransceiver transceiver) {
        PeerConnectionObserver.super.onTrack(transceiver);
    }

    /**
     * Receives the answer from createAnswer, applies it locally, and only then posts it, so the
     * server gets an SDP the connection has already accepted.
     */
    @Override
    public void onSuccess(RTCSessionDescription sessionDescription) {

        peerConnection.setLocalDescription(sessionDescription, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {

                // Stops once this subscriber is closed or the call has ended, so no start request is
                // sent for a torn-down feed.
                if(callContext == null || callContext.getCallState() == CallState.kWFAVEngineStateIdle) {
                    return;
                }

                //发送start请求，携带本地answer
                JSONObject start = new JSONObject();
                // The start envelope carries session_id, handle_id, a body with request "start",
                // and the answer as jsep of type "answer".
                start.put("session_id", callContext.getSessionId());
                start.put("handle_id", handleId);

                JSONObject startBody = new JSONObject();
                startBody.put("request", "start");
                start.put("body", startBody);

                JSONObject jsep = new JSONObject();
                jsep.put("sdp", sessionDescription.sdp);
                jsep.put("type", "answer");

                start.put("jsep", jsep);

                String json = start.toJSONString();
                // Posted as request type "message" under the call's current session id.
                callContext.sendRequest(callContext.userId, callContext.uuid, "message", callContext.getSessionId(), callContext.callId, json, false, new ConferenceResultCallback() {
                    @Override
                    public void onSuccess(String responseText) {
                        // A failed start leaves negotiated false, since the failure callback does
                        // nothing.
                        negotiated = true;
                    }

                    @Override
                    public void onFailure(int errorCode) {

                    }
                });
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * A failed createAnswer is ignored, so no start is sent and negotiated stays false.
     */
    @Override
    public void onFailure(String error) {

    }

}
