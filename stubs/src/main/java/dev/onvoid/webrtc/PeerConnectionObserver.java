// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStream;

public interface PeerConnectionObserver {
    default void onSignalingChange(RTCSignalingState state) {
    }

    default void onConnectionChange(RTCPeerConnectionState state) {
    }

    default void onIceConnectionChange(RTCIceConnectionState state) {
    }

    default void onStandardizedIceConnectionChange(RTCIceConnectionState state) {
    }

    default void onIceConnectionReceivingChange(boolean receiving) {
    }

    default void onIceGatheringChange(RTCIceGatheringState state) {
    }

    void onIceCandidate(RTCIceCandidate candidate);

    default void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) {
    }

    default void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
    }

    default void onAddStream(MediaStream stream) {
    }

    default void onRemoveStream(MediaStream stream) {
    }

    default void onDataChannel(RTCDataChannel dataChannel) {
    }

    default void onRenegotiationNeeded() {
    }

    default void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams) {
    }

    default void onRemoveTrack(RTCRtpReceiver receiver) {
    }

    default void onTrack(RTCRtpTransceiver transceiver) {
    }
}
