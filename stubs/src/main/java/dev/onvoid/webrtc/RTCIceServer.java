// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RTCIceServer {
    public List<String> urls = new ArrayList<>();
    public String username;
    public String password;
}
