/*
 * Single-method callback interface that is handed the CallSession of a call that has ended.
 */
package cn.wildfirechat.advance;

import cn.wildfirechat.CallSession;

public interface CallEndedListener {

    void onCallEnded(CallSession session);
}
