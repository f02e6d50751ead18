// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStreamTrack;

public class RTCRtpSender {
    private final MediaStreamTrack track;

    RTCRtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void dispose() {
    }
}
