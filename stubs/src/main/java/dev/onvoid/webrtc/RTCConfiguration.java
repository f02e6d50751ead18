// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RTCConfiguration {
    public List<RTCIceServer> iceServers = new ArrayList<>();
}
