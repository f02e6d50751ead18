// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media.video;

/**
 * A capture fed from Java with frames of one capability; frames are not carried by the stand-in.
 */
public class JavaVideoCapture {
    private final VideoCaptureCapability capability;

    public JavaVideoCapture(VideoCaptureCapability capability) {
        this.capability = capability;
    }

    public VideoCaptureCapability getCapability() {
        return capability;
    }
}
