// Stand-in for webrtc-java (dev.onvoid.webrtc), whose served build lacks members the library calls.
// A peer connection here is a UDP socket on the loopback address. Its SDP is its own plain text: one
// m-line per track with a mid, a direction and a host candidate. Checks answered make it CONNECTED;
// then it sends a keep-alive each second, and raw PCM every 10 ms from its audio device when it has
// a local audio track. Five seconds without a packet make it DISCONNECTED. Video frames are not carried.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.JavaAudioDevice;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RTCPeerConnection {
    /**
     * Packets are one type byte, followed by raw PCM for AUDIO. This differs from libwebrtc, which
     * runs ICE checks as STUN and sends media as encrypted RTP.
     */
    private static final byte CHECK = 'C';
    private static final byte CHECK_ANSWER = 'R';
    private static final byte KEEP_ALIVE = 'K';
    private static final byte AUDIO = 'A';
    private static final int SAMPLES = 480;
    private static final int BYTES_PER_SAMPLE = 2;

    private final PeerConnectionObserver observer;
    private final JavaAudioDevice audioDevice;
    private final DatagramSocket socket;
    private final int port;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<RTCRtpSender> senders = new ArrayList<>();
    private RTCSessionDescription localDescription;
    private RTCSessionDescription remoteDescription;
    private volatile InetSocketAddress peerAddress;
    private volatile RTCIceConnectionState iceState = RTCIceConnectionState.NEW;
    private volatile long lastPacketMs;
    private volatile boolean closed;
    private volatile boolean checking;
    private boolean recording;
    private boolean playing;

    RTCPeerConnection(RTCConfiguration configuration, PeerConnectionObserver observer, AudioDeviceModule audioDeviceModule) {
        this.observer = observer;
        this.audioDevice = audioDeviceModule.getDevice();
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        port = socket.getLocalPort();
        List<String> urls = new ArrayList<>();
        for (RTCIceServer server : configuration.iceServers) {
            urls.addAll(server.urls);
        }
        Logging.info("peer connection on port " + port + ", ICE servers " + urls);
        Thread receiver = new Thread(this::receive, "peer-connection-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public RTCRtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RTCRtpSender sender = new RTCRtpSender(track);
        senders.add(sender);
        return sender;
    }

    public RTCRtpSender[] getSenders() {
        return senders.toArray(new RTCRtpSender[0]);
    }

    public RTCIceConnectionState getIceConnectionState() {
        return iceState;
    }

    /**
     * The observer is called on the caller's thread before this returns, whereas webrtc-java calls
     * it later on its signaling thread.
     */
    public void createOffer(RTCOfferOptions options, CreateSessionDescriptionObserver descriptionObserver) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        int mid = 0;
        for (String kind : new String[]{"audio", "video"}) {
            if (hasTrack(kind)) {
                appendMedia(sdp, kind, String.valueOf(mid++), options.receiveOnly ? "recvonly" : "sendrecv");
            }
        }
        descriptionObserver.onSuccess(new RTCSessionDescription(RTCSdpType.OFFER, sdp.toString()));
    }

    public void createAnswer(RTCAnswerOptions options, CreateSessionDescriptionObserver descriptionObserver) {
        if (remoteDescription == null) {
            descriptionObserver.onFailure("no remote description to answer");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (String[] media : mediaLines(remoteDescription.sdp)) {
            boolean receiveOnly = options.receiveOnly != 0 || !hasTrack(media[0]);
            appendMedia(sdp, media[0], media[1], receiveOnly ? "recvonly" : "sendrecv");
        }
        descriptionObserver.onSuccess(new RTCSessionDescription(RTCSdpType.ANSWER, sdp.toString()));
    }

    /**
     * This always succeeds and hands the observer one host candidate at once, whereas libwebrtc
     * can fail here and gathers candidates asynchronously.
     */
    public void setLocalDescription(RTCSessionDescription description, SetSessionDescriptionObserver descriptionObserver) {
        localDescription = description;
        descriptionObserver.onSuccess();
        if (!closed) {
            observer.onIceCandidate(new RTCIceCandidate("0", 0, candidate()));
        }
        startChecks();
    }

    /**
     * This never calls onFailure, even for an SDP that libwebrtc would reject.
     */
    public void setRemoteDescription(RTCSessionDescription description, SetSessionDescriptionObserver descriptionObserver) {
        remoteDescription = description;
        for (String line : description.sdp.split("\r\n")) {
            if (line.startsWith("a=candidate:")) {
                learnAddress(line.substring(2));
            }
        }
        descriptionObserver.onSuccess();
        for (String[] media : mediaLines(description.sdp)) {
            boolean sends = "sendrecv".equals(media[2]) || "sendonly".equals(media[2]);
            if (!closed && "video".equals(media[0]) && sends) {
                observer.onAddStream(new MediaStream(new VideoTrack[]{new VideoTrack()}));
            }
        }
        startChecks();
    }

    public void addIceCandidate(RTCIceCandidate candidate) {
        learnAddress(candidate.sdp);
        startChecks();
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        timer.shutdownNow();
        socket.close();
        if (recording) {
            audioDevice.StopRecording();
        }
        if (playing) {
            audioDevice.StopPlayout();
        }
        Logging.info("peer connection on port " + port + " closed");
    }

    private boolean hasTrack(String kind) {
        return senders.stream().anyMatch(sender -> kind.equals(sender.getTrack().getKind()));
    }

    private String candidate() {
        return "candidate:1 1 udp 2130706431 " + socket.getLocalAddress().getHostAddress() + " " + port + " typ host";
    }

    private void appendMedia(StringBuilder sdp, String kind, String mid, String direction) {
        sdp.append("m=").append(kind).append(' ').append(port).append(" RTP/AVP 0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n")
                .append("a=").append(candidate()).append("\r\n");
    }

    /** Each m-line of an SDP as {kind, mid, direction}. */
    private static List<String[]> mediaLines(String sdp) {
        List<String[]> media = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                media.add(new String[]{line.substring(2, line.indexOf(' ')), "", ""});
            } else if (line.startsWith("a=mid:")) {
                media.get(media.size() - 1)[1] = line.substring(6);
            } else if (Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive").contains(line)) {
                media.get(media.size() - 1)[2] = line.substring(2);
            }
        }
        return media;
    }

    private void learnAddress(String candidate) {
        String[] parts = candidate.split(" ");
        if (parts.length > 5) {
            peerAddress = new InetSocketAddress(parts[4], Integer.parseInt(parts[5]));
        }
    }

    /** Checks start once both descriptions are set and the peer's address is known. */
    private synchronized void startChecks() {
        if (closed || checking || localDescription == null || remoteDescription == null || peerAddress == null) {
            return;
        }
        checking = true;
        timer.scheduleWithFixedDelay(() -> {
            if (iceState == RTCIceConnectionState.NEW) {
                send(CHECK, null);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void receive() {
        byte[] buffer = new byte[1 + SAMPLES * BYTES_PER_SAMPLE];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            lastPacketMs = System.currentTimeMillis();
            if (peerAddress == null) {
                peerAddress = (InetSocketAddress) packet.getSocketAddress();
            }
            byte type = buffer[0];
            if (type == CHECK) {
                send(CHECK_ANSWER, null);
            }
            if ((type == CHECK || type == CHECK_ANSWER) && checking) {
                connected();
            } else if (type == AUDIO && iceState == RTCIceConnectionState.CONNECTED) {
                play(Arrays.copyOfRange(buffer, 1, packet.getLength()));
            }
        }
    }

    private void connected() {
        synchronized (this) {
            // The state goes straight from NEW to CONNECTED, whereas webrtc-java passes through
            // CHECKING first, a state this stub's enum lacks.
            if (closed || iceState != RTCIceConnectionState.NEW) {
                return;
            }
            iceState = RTCIceConnectionState.CONNECTED;
        }
        Logging.info("peer connection on port " + port + " CONNECTED to " + peerAddress);
        observer.onIceConnectionChange(RTCIceConnectionState.CONNECTED);
        timer.scheduleAtFixedRate(this::keepAlive, 1, 1, TimeUnit.SECONDS);
        if (hasTrack("audio")) {
            timer.scheduleAtFixedRate(this::record, 0, 10, TimeUnit.MILLISECONDS);
        }
    }

    private void keepAlive() {
        if (System.currentTimeMillis() - lastPacketMs < 5000) {
            send(KEEP_ALIVE, null);
            return;
        }
        synchronized (this) {
            if (closed) {
                return;
            }
            iceState = RTCIceConnectionState.DISCONNECTED;
        }
        Logging.info("peer connection on port " + port + " DISCONNECTED: nothing heard for 5 s");
        // Once DISCONNECTED, the connection stays that way for good, with no checks and no FAILED.
        // In libwebrtc, a DISCONNECTED connection can return to CONNECTED if traffic resumes.
        timer.shutdown();
        observer.onIceConnectionChange(RTCIceConnectionState.DISCONNECTED);
    }

    private void record() {
        if (!recording) {
            recording = true;
            audioDevice.InitRecording();
            audioDevice.StartRecording();
        }
        byte[] samples = new byte[SAMPLES * BYTES_PER_SAMPLE];
        audioDevice.fetchRecordData(samples, BYTES_PER_SAMPLE, 1, 48000, SAMPLES, 0);
        // The samples go out as unencoded PCM, whereas libwebrtc encodes audio before sending it.
        send(AUDIO, samples);
    }

    private void play(byte[] samples) {
        if (!playing) {
            playing = true;
            audioDevice.InitPlayout();
        }
        audioDevice.playoutData(samples, SAMPLES);
    }

    private void send(byte type, byte[] data) {
        byte[] packet = new byte[1 + (data == null ? 0 : data.length)];
        packet[0] = type;
        if (data != null) {
            System.arraycopy(data, 0, packet, 1, data.length);
        }
        try {
            socket.send(new DatagramPacket(packet, packet.length, peerAddress));
        } catch (IOException e) {
            if (!closed) {
                Logging.info("peer connection on port " + port + " send failed: " + e.getMessage());
            }
        }
    }
}
