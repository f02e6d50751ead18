// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.media.video.VideoTrack;

/**
 * No audio tracks here, unlike the library's MediaStream.
 */
public class MediaStream {
    private final VideoTrack[] videoTracks;

    public MediaStream(VideoTrack[] videoTracks) {
        this.videoTracks = videoTracks;
    }

    public VideoTrack[] getVideoTracks() {
        return videoTracks;
    }
}
