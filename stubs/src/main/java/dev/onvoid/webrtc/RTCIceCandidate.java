// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

public class RTCIceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    /** A candidate line: "candidate:1 1 udp <priority> <address> <port> typ host". */
    public final String sdp;

    public RTCIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
