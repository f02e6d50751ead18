/*
 * Receives a call session after WebRtcCallSession has torn it down and set it Idle.
 */
package cn.wildfirechat.engine;

import cn.wildfirechat.CallSession;

public interface CallEndedListener {
    void onCallEnded(CallSession session);
}
