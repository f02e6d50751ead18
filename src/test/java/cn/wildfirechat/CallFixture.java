/*
 * Test support shared by both call test classes. start runs once per JVM: it picks a free port for
 * each of the three robot ids, starts ImServer with their callback URLs, serves this JVM's
 * callbacks through ExampleRobot.serve, and initialises the kit so that incoming sessions go into
 * a queue without being answered. robot launches ExampleRobot child processes that play a known
 * fill byte and waits until their ports answer. An instance follows one session by turning its
 * callbacks into event strings and collecting its played audio per peer, and the static helpers
 * poll files, logs and the kit's session list against deadlines. cleanUp, run after each test,
 * ends the sessions and kills the child processes.
 */
package cn.wildfirechat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.OutputMessageData;
import cn.wildfirechat.sdk.RobotService;

import dev.onvoid.webrtc.media.video.VideoTrack;

import example.ExampleRobot;

import imserver.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in IM server and this JVM's robot "me", joined to AVEngineKit as the example robot
 * joins it, started once for all tests; the other robots are example robots in child JVMs. A
 * fixture records one session's events and audio, and sends MY_SOUND.
 */
class CallFixture implements AudioDevice, CallEventCallback {
    static final String ME = "me";
    /**
     * My fill byte differs from every value in SOUNDS, so counting a byte in a received file shows
     * whose audio arrived.
     */
    static final byte MY_SOUND = 0x11;
    /**
     * Fill byte written into each child robot's audio.in file.
     */
    static final Map<String, Byte> SOUNDS = Map.of("robotB", (byte) 0x22, "robotC", (byte) 0x33);
    /**
     * Filled by the kit's incoming-call handler and drained by receive.
     */
    static final BlockingQueue<CallSession> incoming = new LinkedBlockingQueue<>();
    /**
     * Callback port per robot id, chosen once in start and reused for every launch.
     */
    static final Map<String, Integer> ports = new ConcurrentHashMap<>();
    /**
     * Child processes in launch order; the last one is the most recently started robot.
     */
    static final List<Process> children = new ArrayList<>();
    /**
     * Log file of each robot's latest launch, replaced on every launch, so awaitLog reads only the
     * current run.
     */
    static final Map<String, Path> logs = new ConcurrentHashMap<>();
    /**
     * Stays null until start has finished; start checks it to run only once.
     */
    static String imUrl;
    static Path dir;

    /**
     * Event strings such as "joined robotX", consumed in order by await.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final Map<String, ByteArrayOutputStream> heard = new ConcurrentHashMap<>();

    /**
     * synchronized together with the imUrl check, so both test classes share one server and one
     * kit setup.
     */
    static synchronized void start() throws IOException {
        if (imUrl != null) {
            return;
        }
        dir = Files.createTempDirectory("calls");
        Map<String, String> callbacks = new ConcurrentHashMap<>();
        for (String robot : new String[]{ME, "robotB", "robotC"}) {
            // Opening port 0 lets the system choose a free port, which is then closed and handed
            // to the callback server or the child robot.
            try (ServerSocket socket = new ServerSocket(0)) {
                ports.put(robot, socket.getLocalPort());
            }
            callbacks.put(robot, "http://127.0.0.1:" + ports.get(robot));
        }
        imUrl = "http://127.0.0.1:" + new ImServer(0, callbacks).getPort();
        ExampleRobot.serve(ports.get(ME));
        // The kit is initialised only after this JVM's callback server is listening.
        init(imUrl);
    }

    static void init(String url) {
        // Every incoming session is queued unanswered, so each test decides what to do with it.
        AVEngineKit.getInstance().init(new RobotService(url, ME), incoming::add);
    }

    /** Starts an example robot that sends its sound; args after its port as on its command line. */
    static void robot(String id, int callSeconds, String... args) throws Exception {
        // Removes earlier tests' pcm files so that awaitHeardBy cannot pass on old audio.
        for (String peer : new String[]{ME, "robotB", "robotC"}) {
            Files.deleteIfExists(dir.resolve(id + "-" + peer + ".pcm"));
        }
        Path sound = dir.resolve(id + ".raw");
        // ExampleRobot loops over these 960 bytes, so every byte it sends equals its SOUNDS value.
        byte[] samples = new byte[960];
        Arrays.fill(samples, SOUNDS.get(id));
        Files.write(sound, samples);
        // The child runs with the same java and classpath as the tests, and its working directory
        // is dir, so its pcm files land where awaitHeardBy looks.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Daudio.in=" + sound, "-Dcall.seconds=" + callSeconds,
                ExampleRobot.class.getName(), imUrl, id, String.valueOf(ports.get(id))));
        command.addAll(Arrays.asList(args));
        // nanoTime gives each launch its own log file.
        logs.put(id, dir.resolve(id + "-" + System.nanoTime() + ".log"));
        // stderr is merged into the log so that awaitLog also sees what the child writes there.
        children.add(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(logs.get(id).toFile()).start());
        // A connection succeeds once ExampleRobot.serve has bound the port, which main does before
        // it places any call; the loop gives up after 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", ports.get(id))) {
                return;
            } catch (IOException e) {
                assertTrue(System.currentTimeMillis() < deadline, id + " did not start");
                Thread.sleep(100);
            }
        }
    }

    /** Waits until the robot's log holds the text. */
    static void awaitLog(String id, String text) throws Exception {
        // Checks 150 times, 100 ms apart, so about 15 seconds.
        for (int i = 0; i < 150; i++) {
            if (Files.readString(logs.get(id)).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail(id + " did not log " + text);
    }

    static Conversation conversation(int type, String target) {
        Conversation conversation = new Conversation();
        conversation.setType(type);
        conversation.setTarget(target);
        return conversation;
    }

    /** Waits until the robot has written some of MY_SOUND to its file of what it heard from me. */
    static void awaitHeardBy(String id) throws Exception {
        Path file = dir.resolve(id + "-" + ME + ".pcm");
        // The file may not exist yet; the loop checks up to 100 times, 100 ms apart.
        for (int i = 0; i < 100 && !(Files.exists(file) && count(Files.readAllBytes(file), MY_SOUND) > 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(count(Files.readAllBytes(file), MY_SOUND) > 0, id + " did not hear me");
    }

    static int count(byte[] bytes, byte value) {
        int count = 0;
        for (byte b : bytes) {
            count += b == value ? 1 : 0;
        }
        return count;
    }

    /** Ends every session and child robot left by a test. */
    static void cleanUp() throws Exception {
        // Hangs up first and only then kills the children, so the kit's sessions see a hang-up
        // rather than a lost peer.
        AVEngineKit.getInstance().getAllSessions().forEach(CallSession::endCall);
        for (Process child : children) {
            child.destroyForcibly().waitFor();
        }
        children.clear();
        // Drops queued sessions so the next test's receive cannot get one left over from this
        // test.
        incoming.clear();
        // Waits up to 5 seconds for the kit to drop the ended sessions.
        for (int i = 0; i < 50 && !AVEngineKit.getInstance().getAllSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    static void awaitGone(CallSession session) throws InterruptedException {
        for (int i = 0; i < 50 && AVEngineKit.getInstance().getAllSessions().contains(session); i++) {
            Thread.sleep(100);
        }
        assertFalse(AVEngineKit.getInstance().getAllSessions().contains(session));
    }

    /** Hands the kit a call message as the IM server delivers it. */
    static boolean deliver(String sender, int convType, String target, int type, String callId, String data) throws Exception {
        return AVEngineKit.getInstance().onReceiveCallMessage(message(sender, convType, target, type, callId, data));
    }

    static OutputMessageData message(String sender, int convType, String target, int type, String callId, String data) throws Exception {
        // The call data goes base64-encoded into base64edData and the call id into content; the
        // message id and line are fixed.
        String base64 = Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        return OutputMessageData.fromJson(String.format(
                "{\"messageId\":7,\"sender\":\"%s\",\"conv\":{\"type\":%d,\"target\":\"%s\",\"line\":0},"
                        + "\"payload\":{\"type\":%d,\"content\":\"%s\",\"base64edData\":\"%s\"}}",
                sender, convType, target, type, callId, base64));
    }

    /** The next incoming session, which this fixture then follows. */
    CallSession receive() throws InterruptedException {
        // Waits up to 15 seconds.
        CallSession session = incoming.poll(15, TimeUnit.SECONDS);
        assertTrue(session != null, "no incoming call");
        // From here on this fixture receives the session's events and is its audio device.
        session.setEventCallback(this);
        session.setAudioDevice(this);
        return session;
    }

    /** Waits for an event such as "state kWFAVEngineStateConnected"; returns the events up to it. */
    List<String> await(String event, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        List<String> seen = new ArrayList<>();
        // The timeout is the time left before the deadline; once it is zero or less, poll returns
        // null at once when the queue is empty, which ends the loop.
        for (String next; (next = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            seen.add(next);
            if (next.equals(event)) {
                return seen;
            }
        }
        // fail always throws; returning it only satisfies the return type.
        return fail("no " + event + " in " + seen);
    }

    /** Waits until at least 0.1 s of the peer's sound has been played out. */
    void awaitSound(String peer) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ByteArrayOutputStream bytes = heard.get(peer);
            // 9600 bytes is 0.1 s at 96000 bytes a second, which is 48 kHz of 16-bit mono.
            if (bytes != null && count(bytes.toByteArray(), SOUNDS.get(peer)) >= 9600) {
                return;
            }
            Thread.sleep(100);
        }
        fail("did not hear " + peer);
    }

    @Override
    public int initPlayout(CallSession callSession, String selectedId) {
        return 0;
    }

    @Override
    public int stopPlayout(CallSession callSession, String selectedId) {
        return 0;
    }

    @Override
    public int initRecording(CallSession callSession) {
        return 0;
    }

    @Override
    public int startRecording(CallSession callSession) {
        return 0;
    }

    @Override
    public int stopRecording(CallSession callSession) {
        return 0;
    }

    @Override
    public void fetchRecordData(CallSession callSession, byte[] audioSamples, int nBytesPerSample, int nChannels, int samplesPerSec, int nSamples, int estimatedClockMs) {
        // Fills exactly the requested bytes, so every byte sent is MY_SOUND.
        Arrays.fill(audioSamples, 0, nSamples * nBytesPerSample * nChannels, MY_SOUND);
    }

    @Override
    public void playoutData(CallSession callSession, String selectedId, byte[] audioSamples, int nSamples) {
        // Appends the whole buffer, whatever nSamples says.
        heard.computeIfAbsent(selectedId, id -> new ByteArrayOutputStream()).write(audioSamples, 0, audioSamples.length);
    }

    @Override
    public void onCallStateUpdated(CallSession callSession, CallState state) {
        events.add("state " + state);
    }

    @Override
    public void onParticipantJoined(CallSession callSession, String userId) {
        events.add("joined " + userId);
    }

    @Override
    public void onParticipantConnected(CallSession callSession, String userId) {
        events.add("connected " + userId);
    }

    @Override
    public void onReceiveRemoteVideoTrack(CallSession callSession, String streamId, VideoTrack videoTrack) {
        events.add("video " + streamId);
    }

    @Override
    public void onParticipantLeft(CallSession callSession, String participant, CallEndReason callEndReason) {
        events.add("left " + participant + " " + callEndReason);
    }

    @Override
    public void onCallEnd(CallSession callSession, CallEndReason callEndReason) {
        events.add("end " + callEndReason);
    }
}
