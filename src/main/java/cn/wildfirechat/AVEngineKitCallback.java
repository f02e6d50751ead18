/*
 * Notifies the application of each newly received incoming call session.
 */
package cn.wildfirechat;

public interface AVEngineKitCallback {
    void onReceiveCall(CallSession callSession);
}
