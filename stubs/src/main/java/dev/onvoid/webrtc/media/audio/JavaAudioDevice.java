// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.media.audio;

/**
 * The audio device a connection records from and plays out to. Recording: InitRecording,
 * StartRecording, then fetchRecordData every 10 ms with (buffer, bytes per sample, channels,
 * sample rate, samples, clock ms). Playout: InitPlayout once, then playoutData(bytes, samples).
 */
public interface JavaAudioDevice {
    int InitPlayout();

    int StopPlayout();

    int InitRecording();

    int StartRecording();

    int StopRecording();

    int Terminate();

    void playoutData(byte[] audioData, int samples);

    void fetchRecordData(byte[] audioData, int bytesPerSample, int channels, int samplesPerSec, int samples, int estimatedClockMs);
}
