// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.media.MediaStreamTrack;

public class VideoTrack extends MediaStreamTrack {
    public VideoTrack() {
        super("video");
    }
}
