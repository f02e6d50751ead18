// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

public class RTCDataChannel {
}
