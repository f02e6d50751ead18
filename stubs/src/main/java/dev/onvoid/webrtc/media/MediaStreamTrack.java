// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media;

public class MediaStreamTrack {
    private final String kind;

    protected MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    /** "audio" or "video". */
    public String getKind() {
        return kind;
    }
}
