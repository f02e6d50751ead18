// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

public class RTCSessionDescription {
    public final RTCSdpType sdpType;
    public final String sdp;

    public RTCSessionDescription(RTCSdpType sdpType, String sdp) {
        this.sdpType = sdpType;
        this.sdp = sdp;
    }
}
