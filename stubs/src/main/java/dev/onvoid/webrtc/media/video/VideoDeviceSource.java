// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.logging.Logging;

public class VideoDeviceSource {
    private VideoCaptureCapability capability;
    private JavaVideoCapture capture;

    public void setVideoCaptureCapability(VideoCaptureCapability capability) {
        this.capability = capability;
    }

    public void start(JavaVideoCapture capture) {
        this.capture = capture;
        Logging.info("video source started with capture " + capture.getCapability() + ", capability " + capability);
    }

    public void stop() {
        capture = null;
    }

    /**
     * Does nothing in this stub, unlike webrtc-java, where dispose releases the native source.
     */
    public void dispose() {
    }
}
