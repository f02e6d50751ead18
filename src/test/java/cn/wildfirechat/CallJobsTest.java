/*
 * Tests whole call jobs through the AVEngineKit singleton, with a CallFixture as my event callback
 * and audio device and, in most tests, ExampleRobot child processes as the peers. @BeforeAll
 * starts the shared server and kit once, and @AfterEach ends every session and child. The checks
 * read my event strings, the audio each side played, and the children's logs.
 */
package cn.wildfirechat;

import static cn.wildfirechat.CallEndReason.*;
import static cn.wildfirechat.CallFixture.*;
import static cn.wildfirechat.CallState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.onvoid.webrtc.media.video.JavaVideoCapture;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test a job, each through AVEngineKit as the example robot joins it. */
class CallJobsTest {
    private final AVEngineKit kit = AVEngineKit.getInstance();
    private final CallFixture me = new CallFixture();

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @AfterEach
    void endCalls() throws Exception {
        cleanUp();
    }

    @Test
    void setupHandsIceServersToConnectionsAndWebRtcLogToSlf4jOnce() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures System.err, where the test looks for the ICE server lines, and restores it in
        // finally.
        System.setErr(new PrintStream(captured, true));
        try {
            kit.enableWebRTCLog();
            // Called twice; the count at the end allows only one logged line with the STUN server.
            kit.enableWebRTCLog();
            kit.addIceServer("stun:127.0.0.1:3478", "user", "secret");
            // An invite from nobody with ty 1 and a 1 becomes a direct audio call to me.
            deliver("nobody", 0, ME, 400, "setup-1", "{\"ty\":1,\"a\":1,\"ts\":[\"me\"]}");
            me.receive().answer(false);
            awaitText(captured, "ICE servers [stun:127.0.0.1:3478]");
            // Without ICE servers, the next call must log an empty list.
            kit.cleanIceServers();
            deliver("nobody", 0, ME, 400, "setup-2", "{\"ty\":1,\"a\":1,\"ts\":[\"me\"]}");
            me.receive().answer(false);
            awaitText(captured, "ICE servers []");
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        // Splitting with limit -1 keeps the empty trailing parts, so the number of parts minus one
        // is the number of matches: "aXbX" split on X gives 3 parts, so 2 matches.
        assertEquals(1, log.split("ICE servers \\[stun:127.0.0.1:3478]", -1).length - 1, log);
    }

    private static void awaitText(ByteArrayOutputStream captured, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !captured.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(captured.toString().contains(text), captured.toString());
    }

    @Test
    void directCallOut() throws Exception {
        callRobotB(false, kWFAVCallEndReasonRemoteHangup);
    }

    @Test
    void directCallIn() throws Exception {
        answerRobotB(false, kWFAVCallEndReasonRemoteHangup);
    }

    @Test
    void conferenceCallOut() throws Exception {
        callRobotB(true, kWFAVCallEndReasonAllLeft);
    }

    @Test
    void conferenceCallIn() throws Exception {
        answerRobotB(true, kWFAVCallEndReasonAllLeft);
    }

    /** Calls robotB, both hear each other, then hangs up; robotB's call ends with robotBEnd. */
    private void callRobotB(boolean useJanus, CallEndReason robotBEnd) throws Exception {
        // robotB gets 30 seconds, so only my hang-up ends the call.
        robot("robotB", 30);
        CallSession session = kit.startPrivateCall(conversation(0, "robotB"), true, useJanus, me, me);
        me.await("state " + kWFAVEngineStateConnected, 10);
        me.awaitSound("robotB");
        awaitHeardBy("robotB");
        session.endCall();
        me.await("end " + kWFAVCallEndReasonHangup, 5);
        awaitGone(session);
        awaitLog("robotB", "ended, " + robotBEnd);
    }

    /** Answers robotB's call, both hear each other, then robotB's hang-up ends it with myEnd. */
    private void answerRobotB(boolean useJanus, CallEndReason myEnd) throws Exception {
        // robotB hangs up after 5 seconds, so it ends the call.
        robot("robotB", 5, useJanus ? new String[]{"call", ME, "janus"} : new String[]{"call", ME});
        CallSession session = me.receive();
        // Whether the session is conference or direct follows robotB's janus word.
        assertEquals(useJanus, session.isAdvanceEngine());
        assertEquals(kWFAVEngineStateIncomming, session.getCallState());
        session.answer(false);
        me.await("state " + kWFAVEngineStateConnected, 10);
        me.awaitSound("robotB");
        awaitHeardBy("robotB");
        // The 10-second wait covers robotB's 5-second timer.
        me.await("end " + myEnd, 10);
    }

    @Test
    void groupConferenceCall() throws Exception {
        // robotC only answers; robotB then calls group1 with me and robotC over janus and leaves
        // after 6 seconds.
        robot("robotC", 30);
        robot("robotB", 6, "group", "group1", ME, "robotC", "janus");
        CallSession session = me.receive();
        session.answer(false);
        me.await("state " + kWFAVEngineStateConnected, 10);
        me.awaitSound("robotB");
        me.awaitSound("robotC");
        awaitHeardBy("robotB");
        awaitHeardBy("robotC");
        assertEquals(Set.of("robotB", "robotC"), new HashSet<>(session.getParticipants()));
        // robotB leaves, and the call stays connected with robotC alone.
        me.await("left robotB " + kWFAVCallEndReasonRemoteHangup, 15);
        assertEquals(kWFAVEngineStateConnected, session.getCallState());
        assertEquals(Set.of("robotC"), new HashSet<>(session.getParticipants()));
        session.endCall();
        // My hang-up leaves robotC as the last member, so its call ends with AllLeft.
        awaitLog("robotC", "ended, " + kWFAVCallEndReasonAllLeft);
    }

    @Test
    void conferenceEventsReachTheirSession() throws Exception {
        // No robot serves "nobody", so only the events faked below reach this conference session.
        CallSession session = kit.startPrivateCall(conversation(0, "nobody"), true, true, me, me);
        long sessionId = awaitSessionId(session);
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"event\",\"joining\":{\"id\":\"robotX\"}"));
        me.await("joined robotX", 5);
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"participants\",\"attendees\":[\"robotY\"]"));
        me.await("joined robotY", 5);
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"event\",\"publishers\":[{\"id\":\"robotZ\",\"streams\":[]}]"));
        me.await("connected robotZ", 5);
        // The callee nobody is listed as a participant next to everyone who joined through events.
        assertEquals(Set.of("nobody", "robotX", "robotY", "robotZ"), new HashSet<>(session.getParticipants()));
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"event\",\"leaving\":\"robotX\""));
        me.await("left robotX " + kWFAVCallEndReasonRemoteHangup, 5);
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"event\",\"kicked\":\"robotY\""));
        me.await("left robotY " + kWFAVCallEndReasonRemoteHangup, 5);
        // "unpublished" is sent without an event to wait for; "destroyed" then ends the call with
        // Hangup.
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"event\",\"unpublished\":\"robotZ\""));
        kit.onConferenceEvent(event(sessionId, "\"videoroom\":\"destroyed\""));
        me.await("end " + kWFAVCallEndReasonHangup, 5);
    }

    @Test
    void answeredCallThatNeverConnectsTimesOut() throws Exception {
        // nobody never sends media, so the answered call stays in Connecting until it times out.
        deliver("nobody", 0, ME, 400, "silent", "{\"ty\":1,\"a\":1,\"ts\":[\"me\"]}");
        me.receive().answer(false);
        me.await("state " + kWFAVEngineStateConnecting, 5);
        long start = System.currentTimeMillis();
        me.await("end " + kWFAVCallEndReasonTimeout, 8);
        // More than 4 seconds must pass between Connecting and the timeout.
        assertTrue(System.currentTimeMillis() - start > 4000);
    }

    @Test
    void videoCallReportsRemoteVideo() throws Exception {
        robot("robotB", 30);
        // Passing false for audio only makes a video call; the 320x240, 15 fps capture is set
        // after the start.
        CallSession session = kit.startPrivateCall(conversation(0, "robotB"), false, false, me, me);
        session.setVideoCapture(new JavaVideoCapture(new VideoCaptureCapability(320, 240, 15)));
        me.await("video robotB", 10);
        assertFalse(session.isAudioOnly());
        awaitLog("robotB", "video track of " + ME);
    }

    static long awaitSessionId(CallSession session) throws InterruptedException {
        // The id stays 0 until the conference session has one; this polls for up to 5 seconds and
        // returns 0 if none comes.
        for (int i = 0; i < 50 && ((cn.wildfirechat.advance.WebRtcCallSession) session).getSessionId() == 0; i++) {
            Thread.sleep(100);
        }
        return ((cn.wildfirechat.advance.WebRtcCallSession) session).getSessionId();
    }

    static String event(long sessionId, String data) {
        // Wraps the fields in the event shape the kit reads: a session_id and a data object.
        return "{\"session_id\":" + sessionId + ",\"data\":{" + data + "}}";
    }
}
