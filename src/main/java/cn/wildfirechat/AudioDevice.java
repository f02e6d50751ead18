/*
 * Audio input and output hooks, each naming its CallSession: init, start and stop for playout and
 * recording, plus fetchRecordData and playoutData for sample buffers described by sample size,
 * channels and rate.
 */
package cn.wildfirechat;

public interface AudioDevice {
    int initPlayout(CallSession callSession, String selectedId);
    int stopPlayout(CallSession callSession, String selectedId);

    int initRecording(CallSession callSession);
    int startRecording(CallSession callSession);
    int stopRecording(CallSession callSession);

    void fetchRecordData(CallSession callSession, byte[] audioSamples, int nBytesPerSample, int nChannels, int samplesPerSec, int nSamples, int estimatedClockMs);
    void playoutData(CallSession callSession, String selectedId, byte[] audioSamples, int nSamples);
}
