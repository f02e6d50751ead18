/*
 * Per-session event listener for state changes, participants joining, connecting and leaving,
 * remote video tracks by stream id, and the end of the call with a CallEndReason.
 */
package cn.wildfirechat;

import dev.onvoid.webrtc.media.video.VideoTrack;

public interface CallEventCallback {
    void onCallStateUpdated(CallSession callSession, CallState state);
    void onParticipantJoined(CallSession callSession, String userId);
    void onParticipantConnected(CallSession callSession, String userId);

    void onReceiveRemoteVideoTrack(CallSession callSession, String streamId, VideoTrack videoTrack);

    void onParticipantLeft(CallSession callSession, String participant, CallEndReason callEndReason);
    void onCallEnd(CallSession callSession, CallEndReason callEndReason);
}
