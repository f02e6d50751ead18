// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;

/**
 * Its connections record from and play out to the given audio device module.
 */
public class PeerConnectionFactory {
    private final AudioDeviceModule audioDeviceModule;

    /**
     * dispose below does nothing here; the library's dispose frees the native factory.
     */
    public PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public AudioTrackSource createAudioSource(AudioOptions options) {
        return new AudioTrackSource();
    }

    public AudioTrack createAudioTrack(String label, AudioTrackSource source) {
        return new AudioTrack();
    }

    public VideoTrack createVideoTrack(String label, VideoDeviceSource source) {
        return new VideoTrack();
    }

    public RTCPeerConnection createPeerConnection(RTCConfiguration configuration, PeerConnectionObserver observer) {
        return new RTCPeerConnection(configuration, observer, audioDeviceModule);
    }

    public void dispose() {
    }
}
