/*
 * Checks the rules and error paths underneath the call jobs: which message types are accepted, how
 * invites are parsed, what answering may change, how unreachable servers end calls, which
 * conference events reach a session, messages that arrive in a burst, and a peer process that
 * dies. Most tests fake IM messages from nobody through deliver and follow the result with a
 * CallFixture. The kit is a singleton, so @AfterEach points it back at the working server before
 * cleanUp, because some tests initialise it with an unreachable URL.
 */
package cn.wildfirechat;

import static cn.wildfirechat.CallEndReason.*;
import static cn.wildfirechat.CallFixture.*;
import static cn.wildfirechat.CallState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.wildfirechat.pojos.OutputMessageData;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;

import java.util.List;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the call jobs rest on. */
class CallRulesTest {
    private final AVEngineKit kit = AVEngineKit.getInstance();
    private final CallFixture me = new CallFixture();

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @AfterEach
    void endCalls() throws Exception {
        // Re-initialises before cleanUp, so that ending leftover sessions goes through the working
        // server and not through port 1.
        init(imUrl);
        cleanUp();
    }

    @Test
    void onlyTypes400To420AreCallMessagesAndUnknownCallsAreDropped() throws Exception {
        // 399 and 421 are refused; 420 is accepted even for an unknown call, and a 402 for an
        // unknown call id is accepted without creating a session.
        assertFalse(deliver("robotB", 0, ME, 399, "c1", "{}"));
        assertFalse(deliver("robotB", 0, ME, 421, "c1", "{}"));
        assertTrue(deliver("robotB", 0, ME, 420, "c1", "{}"));
        assertTrue(deliver("robotB", 0, ME, 402, "no-such-call", "{}"));
        assertTrue(kit.getAllSessions().isEmpty());
    }

    @Test
    void inviteTy1MakesADirectSessionAnyOtherAConferenceSession() throws Exception {
        // Each invite needs its own call id, because each one creates a new session.
        assertFalse(invite("ty1", "\"ty\":1,\"a\":1").isAdvanceEngine());
        assertTrue(invite("no-ty", "\"a\":1").isAdvanceEngine());
        assertTrue(invite("ty2", "\"ty\":2,\"a\":1").isAdvanceEngine());
    }

    @Test
    void inviteAudioFlagIsABooleanOrANumber() throws Exception {
        for (String ty : new String[]{"\"ty\":1,", ""}) {
            // The prefix and the ty length keep call ids distinct between passes: with ty the
            // length is 7, giving "t7", and without it "t0".
            assertTrue(invite("t" + ty.length(), ty + "\"a\":true").isAudioOnly());
            assertFalse(invite("f" + ty.length(), ty + "\"a\":false").isAudioOnly());
            assertTrue(invite("1" + ty.length(), ty + "\"a\":1").isAudioOnly());
            assertFalse(invite("0" + ty.length(), ty + "\"a\":0").isAudioOnly());
        }
    }

    @Test
    void answeringCanMakeAVideoCallAudioOnlyButNotAnAudioCallVideo() throws Exception {
        for (String ty : new String[]{"\"ty\":1,", ""}) {
            CallSession video = invite("v" + ty.length(), ty + "\"a\":0");
            video.answer(true);
            CallSession audio = invite("a" + ty.length(), ty + "\"a\":1");
            audio.answer(false);
            // The switch to audio only is asynchronous, so this waits up to 2 seconds.
            for (int i = 0; i < 20 && !video.isAudioOnly(); i++) {
                Thread.sleep(100);
            }
            assertTrue(video.isAudioOnly());
            assertTrue(audio.isAudioOnly());
        }
    }

    @Test
    void anotherMembersAnswerLeavesACalleeAsItIs() throws Exception {
        deliver("robotB", 1, "group1", 400, "group-call", "{\"a\":1,\"p\":\"1234\",\"ts\":[\"me\",\"robotC\"]}");
        CallSession session = me.receive();
        // robotC's answer to the same group call must not move my unanswered session forward.
        deliver("robotC", 1, "group1", 401, "group-call", "1");
        session.endCall();
        List<String> seen = me.await("end " + kWFAVCallEndReasonHangup, 5);
        assertFalse(seen.contains("state " + kWFAVEngineStateConnecting), seen.toString());
    }

    @Test
    void endingBeforeAnsweringDeclinesTheCall() throws Exception {
        robot("robotB", 30, "call", ME);
        // Hanging up before answering declines the call, and robotB's call ends with RemoteHangup.
        me.receive().endCall();
        me.await("end " + kWFAVCallEndReasonHangup, 5);
        awaitLog("robotB", "ended, " + kWFAVCallEndReasonRemoteHangup);
    }

    @Test
    void anInviteThatCannotBeSentEndsWithSignalError() throws Exception {
        // Nothing listens on port 1, so the invite cannot be sent.
        init("http://127.0.0.1:1");
        kit.startPrivateCall(conversation(0, "robotB"), true, false, me, me);
        me.await("end " + kWFAVCallEndReasonSignalError, 5);
    }

    @Test
    void failedConferenceRequestsEndWithMediaError() throws Exception {
        init("http://127.0.0.1:1");
        // With janus, the conference requests to the unreachable URL fail first, so the call ends
        // with MediaError.
        kit.startPrivateCall(conversation(0, "robotB"), true, true, me, me);
        me.await("end " + kWFAVCallEndReasonMediaError, 5);
        init(imUrl);
        // Even with the working server, answering this conference invite reaches Connecting and
        // then ends with MediaError.
        invite("no-room", "\"a\":1,\"p\":\"1234\"").answer(false);
        me.await("state " + kWFAVEngineStateConnecting, 5);
        me.await("end " + kWFAVCallEndReasonMediaError, 5);
    }

    @Test
    void eventsWithoutAKnownSessionIdChangeNothing() throws Exception {
        CallSession session = kit.startPrivateCall(conversation(0, "nobody"), true, true, me, me);
        long sessionId = CallJobsTest.awaitSessionId(session);
        // Neither an event without session_id nor one with an unknown id may add robotX; only
        // robotY's event counts.
        kit.onConferenceEvent("{\"data\":{\"videoroom\":\"event\",\"joining\":{\"id\":\"robotX\"}}}");
        kit.onConferenceEvent(CallJobsTest.event(sessionId + 1000, "\"videoroom\":\"event\",\"joining\":{\"id\":\"robotX\"}"));
        kit.onConferenceEvent(CallJobsTest.event(sessionId, "\"videoroom\":\"event\",\"joining\":{\"id\":\"robotY\"}"));
        me.await("joined robotY", 5);
        assertEquals(Set.of("nobody", "robotY"), new HashSet<>(session.getParticipants()));
    }

    /** The 401, offer and candidate come in one burst, as the IM server may deliver them. */
    @Test
    void theCalleesOfferRightBehindItsAnswerIsHandled() throws Exception {
        // No robot answers nobody, so this test plays the callee with its own peer connection.
        CallSession session = kit.startPrivateCall(conversation(0, "nobody"), true, false, me, me);
        List<RTCIceCandidate> candidates = new CopyOnWriteArrayList<>();
        RTCPeerConnection callee = new PeerConnectionFactory(new AudioDeviceModule(null))
                .createPeerConnection(new RTCConfiguration(), candidates::add);
        RTCSessionDescription[] offer = new RTCSessionDescription[1];
        callee.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                offer[0] = description;
            }

            @Override
            public void onFailure(String error) {
            }
        });
        callee.setLocalDescription(offer[0], new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
            }
        });
        JSONObject offerJson = new JSONObject();
        offerJson.put("type", "offer");
        offerJson.put("sdp", offer[0].sdp);
        JSONObject candidateJson = new JSONObject();
        candidateJson.put("type", "candidate");
        candidateJson.put("label", 0);
        candidateJson.put("id", candidates.get(0).sdpMid);
        candidateJson.put("candidate", candidates.get(0).sdp);
        // The answer, the offer and the candidate are delivered back to back for the call just
        // started, as the class comment describes.
        List<OutputMessageData> burst = List.of(message("nobody", 0, ME, 401, session.getCallId(), "1"),
                message("nobody", 0, ME, 403, session.getCallId(), offerJson.toJSONString()),
                message("nobody", 0, ME, 403, session.getCallId(), candidateJson.toJSONString()));
        burst.forEach(kit::onReceiveCallMessage);
        try {
            me.await("state " + kWFAVEngineStateConnected, 5);
        } finally {
            callee.close();
        }
    }

    /** Direct: the peer connection goes silent. Conference: the server hangs up the lost member's feed. */
    @Test
    void aPeerWhoseProcessDiesEndsTheCall() throws Exception {
        for (boolean useJanus : new boolean[]{false, true}) {
            // robotB gets 60 seconds, so only its death can end the call.
            robot("robotB", 60);
            kit.startPrivateCall(conversation(0, "robotB"), true, useJanus, me, me);
            me.await("state " + kWFAVEngineStateConnected, 10);
            // Clears what was heard in the previous pass, so awaitSound counts only this pass's
            // audio.
            me.heard.clear();
            me.awaitSound("robotB");
            // The last child is the robotB just started.
            children.get(children.size() - 1).destroyForcibly().waitFor();
            // The conference case can take up to 30 seconds to end, the direct case up to 8.
            me.await("end " + (useJanus ? kWFAVCallEndReasonAllLeft : kWFAVCallEndReasonMediaError), useJanus ? 30 : 8);
        }
    }

    /** An invite from nobody (who gets no messages) with the given data fields. */
    private CallSession invite(String callId, String fields) throws Exception {
        deliver("nobody", 0, ME, 400, callId, "{" + fields + ",\"ts\":[\"me\"]}");
        return me.receive();
    }
}
