/*
 * Common interface over both session kinds: state and participant queries, hooks for event
 * callback, audio device and video capture, answering an incoming call, and ending it.
 */
package cn.wildfirechat;

import cn.wildfirechat.pojos.Conversation;

import dev.onvoid.webrtc.media.video.JavaVideoCapture;

import java.util.Collection;

public interface CallSession {
    boolean isAdvanceEngine();

    CallState getCallState();
    boolean isAudioOnly();
    void setEventCallback(CallEventCallback callback);

    void setAudioDevice(AudioDevice audioDevice);

    void setVideoCapture(JavaVideoCapture videoCapture);

    String getCallId();
    Collection<String> getParticipants();
    void answer(boolean shouldAnswer);

    Conversation getConversation();

    void endCall();

}
