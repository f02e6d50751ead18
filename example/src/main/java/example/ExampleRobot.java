/*
 * Runs one call robot. main reads the arguments, registers an incoming-call handler with the
 * AVEngineKit singleton, starts a loopback HTTP server that passes the IM server's callbacks to
 * the kit, and can then place one private or group call. The one ExampleRobot instance is the
 * event callback and audio device of every session, and prepare attaches it to each session the
 * kit hands over. Sent audio loops over the input bytes from one shared position, while played
 * audio goes to one file per peer and into per-peer byte totals. onCallEnd releases the latch that
 * main waits on before printing those totals and exiting.
 */
package example;

import cn.wildfirechat.AVEngineKit;
import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.OutputMessageData;
import cn.wildfirechat.sdk.RobotService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.onvoid.webrtc.media.video.JavaVideoCapture;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's example: a robot that takes the IM server's callbacks, answers every incoming call
 * and, when asked, makes one call and ends it after call.seconds (10 by default).
 * Arguments: imUrl robotId port [call userId | group groupId userId...] [janus] [video].
 * Its audio device sends the raw 16-bit PCM of the file named by audio.in (silence without it) and
 * writes what it plays to robotId-peerId.pcm.
 */
public class ExampleRobot implements AudioDevice, CallEventCallback {
    private static final Logger logger = LoggerFactory.getLogger(ExampleRobot.class);
    private final String robotId;
    private final byte[] input;
    /**
     * Index of the next input byte to send; it wraps to 0 at the end of input and is only touched
     * inside the synchronized fetchRecordData.
     */
    private int inputPosition;
    /**
     * Open file stream per peer id, created on that peer's first playout and kept for the rest of
     * the run.
     */
    private final Map<String, OutputStream> outputs = new ConcurrentHashMap<>();
    /**
     * Bytes played so far per peer id, printed by main once the call is over.
     */
    private final Map<String, Long> received = new ConcurrentHashMap<>();
    /**
     * Counted down by onCallEnd; with a count of 1, the first ended session releases main.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * One capture at 640x480 and 30 fps, attached by prepare to every session.
     */
    private final JavaVideoCapture videoCapture = new JavaVideoCapture(new VideoCaptureCapability(640, 480, 30));

    public ExampleRobot(String robotId, String audioIn) throws IOException {
        this.robotId = robotId;
        // With no audio.in the array is empty, and fetchRecordData then copies nothing into the
        // buffer it is handed.
        this.input = audioIn == null ? new byte[0] : Files.readAllBytes(Paths.get(audioIn));
    }

    public static void main(String[] args) throws Exception {
        String robotId = args[1];
        // Copies everything after the port into an ArrayList so that the flags can be removed;
        // "url robotB 9000 call me janus" gives [call, me, janus].
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
        // remove returns whether the word was there and takes it out, so the flags may stand
        // anywhere after the port and leave [call, me] in the example.
        boolean janus = rest.remove("janus");
        boolean video = rest.remove("video");
        ExampleRobot robot = new ExampleRobot(robotId, System.getProperty("audio.in"));
        AVEngineKit kit = AVEngineKit.getInstance();
        // The handler attaches this robot before answering, and answer(false) keeps the invited
        // media instead of turning a video call into audio only.
        kit.init(new RobotService(args[0], robotId), session -> {
            robot.prepare(session);
            session.answer(false);
        });
        kit.enableWebRTCLog();
        if (System.getProperty("ice") != null) {
            kit.addIceServer(System.getProperty("ice"), null, null);
        }
        // The callback server is up before any call starts, so the IM server can already deliver
        // the answer to an outgoing call.
        serve(Integer.parseInt(args[2]));
        logger.info("robot {} serves on port {}", robotId, args[2]);
        // Without a call command, main returns here and the robot only answers calls through its
        // callback server.
        if (rest.isEmpty()) {
            return;
        }
        Conversation conversation = new Conversation();
        // The second word is the callee's user id for "call" and the group id for "group".
        conversation.setTarget(rest.get(1));
        CallSession session;
        if ("call".equals(rest.get(0))) {
            // The third argument asks for audio only, so the video flag is negated; the janus flag
            // is passed on as given.
            session = kit.startPrivateCall(conversation, !video, janus, robot, robot);
        } else {
            // Type 1 marks a group conversation; the words after the group id are the members
            // invited, so "group group1 me robotC" invites [me, robotC].
            conversation.setType(1);
            session = kit.startGroupCall(conversation, rest.subList(2, rest.size()), !video, janus, robot, robot);
        }
        robot.prepare(session);
        // Long.getLong reads the call.seconds property and falls back to 10. If the call has not
        // ended by then, main hangs up itself and waits without a limit for onCallEnd.
        if (!robot.ended.await(Long.getLong("call.seconds", 10), TimeUnit.SECONDS)) {
            session.endCall();
            robot.ended.await();
        }
        robot.received.forEach((peer, bytes) -> System.out.println(robotId + " received " + bytes + " audio bytes from " + peer));
        // The exit also stops the callback server and the kit's threads, which would otherwise
        // keep the JVM running.
        System.exit(0);
    }

    /** Serves the IM server's callbacks: delivered messages and conference events go to the kit. */
    public static HttpServer serve(int port) throws IOException {
        // Binds to the loopback address only; a backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/message", exchange -> {
            String body = read(exchange);
            try {
                // read has already answered the request, so a body that fails to parse or to
                // handle is only logged.
                AVEngineKit.getInstance().onReceiveCallMessage(OutputMessageData.fromJson(body));
            } catch (Exception e) {
                logger.error("bad message {}", body, e);
            }
        });
        // Conference events are passed to the kit as the raw body text.
        server.createContext("/conference", exchange -> AVEngineKit.getInstance().onConferenceEvent(read(exchange)));
        server.start();
        return server;
    }

    private static String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Sends 200 with no body and closes the exchange before the body is handled, so the IM
        // server does not wait for the call work.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
        return body;
    }

    private void prepare(CallSession session) {
        session.setEventCallback(this);
        session.setAudioDevice(this);
        session.setVideoCapture(videoCapture);
    }

    @Override
    public int initPlayout(CallSession callSession, String selectedId) {
        logger.info("init playout of {}", selectedId);
        return 0;
    }

    @Override
    public int stopPlayout(CallSession callSession, String selectedId) {
        logger.info("stop playout of {}", selectedId);
        return 0;
    }

    @Override
    public int initRecording(CallSession callSession) {
        return 0;
    }

    @Override
    public int startRecording(CallSession callSession) {
        logger.info("start recording for call {}", callSession.getCallId());
        return 0;
    }

    @Override
    public int stopRecording(CallSession callSession) {
        logger.info("stop recording for call {}", callSession.getCallId());
        return 0;
    }

    @Override
    public synchronized void fetchRecordData(CallSession callSession, byte[] audioSamples, int nBytesPerSample, int nChannels, int samplesPerSec, int nSamples, int estimatedClockMs) {
        // Fills no more than the buffer holds or the engine asked for; 480 samples of 2 bytes on 1
        // channel gives 960 bytes.
        int length = Math.min(audioSamples.length, nSamples * nBytesPerSample * nChannels);
        // The empty check avoids a modulo by zero and leaves the buffer as it was when there is no
        // input.
        for (int i = 0; i < length && input.length > 0; i++) {
            audioSamples[i] = input[inputPosition];
            inputPosition = (inputPosition + 1) % input.length;
        }
    }

    @Override
    public void playoutData(CallSession callSession, String selectedId, byte[] audioSamples, int nSamples) {
        try {
            // Opens robotId-peer.pcm in the working directory; the checked exception is wrapped
            // because the mapping function cannot throw it.
            OutputStream output = outputs.computeIfAbsent(selectedId, peer -> {
                try {
                    return new FileOutputStream(robotId + "-" + peer + ".pcm");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            output.write(audioSamples);
            // Adds this buffer's length to the peer's running total, starting the total at the
            // first buffer.
            received.merge(selectedId, (long) audioSamples.length, Long::sum);
        } catch (IOException e) {
            logger.error("cannot write the audio of {}", selectedId, e);
        }
    }

    @Override
    public void onCallStateUpdated(CallSession callSession, CallState state) {
        logger.info("call {} state {}", callSession.getCallId(), state);
    }

    @Override
    public void onParticipantJoined(CallSession callSession, String userId) {
        logger.info("call {}: {} joined", callSession.getCallId(), userId);
    }

    @Override
    public void onParticipantConnected(CallSession callSession, String userId) {
        logger.info("call {}: {} connected", callSession.getCallId(), userId);
    }

    @Override
    public void onReceiveRemoteVideoTrack(CallSession callSession, String streamId, VideoTrack videoTrack) {
        logger.info("call {}: video track of {}", callSession.getCallId(), streamId);
    }

    @Override
    public void onParticipantLeft(CallSession callSession, String participant, CallEndReason callEndReason) {
        logger.info("call {}: {} left, {}", callSession.getCallId(), participant, callEndReason);
    }

    @Override
    public void onCallEnd(CallSession callSession, CallEndReason callEndReason) {
        logger.info("call {} ended, {}", callSession.getCallId(), callEndReason);
        ended.countDown();
    }
}
