/*
 * Outcome of a conference request: the result string, or an error code.
 */
package cn.wildfirechat.conference;

public interface ConferenceResultCallback {
    void onSuccess(String dataStr);
    void onFailure(int code);
}
