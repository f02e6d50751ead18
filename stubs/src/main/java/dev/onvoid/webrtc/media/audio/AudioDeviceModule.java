// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media.audio;

public class AudioDeviceModule {
    private final JavaAudioDevice device;

    public AudioDeviceModule(JavaAudioDevice device) {
        this.device = device;
    }

    public JavaAudioDevice getDevice() {
        return device;
    }

    public void dispose() {
        device.Terminate();
    }
}
