/*
 * Sends one recorded audio sample to the server as a multipart-style parameter set. sendSample
 * first checks that the session has a state, a server client and an API client, and drops the
 * sample if any is missing. It then packs the session key, a sequence number, the timestamp, the
 * WAV bytes and the format fields into HttpParams, advances the counter, and hands the result to
 * the API client. An IOException is printed and the sample is lost.
 */
package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionInfo;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session.SessionState;
import com.lanviza.transport.api.ServerClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioSender {

    /**
     * Static, so one counter is shared by every AudioSender instance and keeps counting across
     * sessions for the life of the class.
     */
    private static int sequenceNumber;
    private final SessionInfo session;

    public AudioSender(SessionInfo session) {
        this.session = session;
    }

    public void sendSample(AudioSample sample) {
        Log.i(LogTags.TAG, "Sending audio sample");

        // Give up if we haven't started a session with the server yet.
        SessionState state = session.getSession();

        // A missing state or either client ends the call at once; the sample is discarded, not
        // queued for later.
        if (null == state
            || session.getServerClient() == null
            || state.getApiClient() == null) {

            Log.i(LogTags.TAG, "Session hasn't been initialized yet, discarding audio buffer");
            return;
        }

        try {

            // If anything from here to the increment throws IOException, seq is not advanced, so
            // the next sample reuses the same number.
            HttpParams params = new HttpParams();
            params.put("sessionToken", state.getApiKey());
            params.put("seq", String.valueOf(sequenceNumber));
            params.put("timestamp", String.valueOf(sample.getTimestamp()));
            params.put("samples", new ByteArrayInputStream(sample.toWavFile()));
            params.put("channels", String.valueOf(sample.getChannels()));
            params.put("source", String.valueOf(sample.getSource()));
            params.put("bitsPerSample", String.valueOf(sample.getBitsPerSample()));
            params.put("sampleRate", String.valueOf(sample.getSampleRate()));
            params.put("recordedSampleRate", String.valueOf(sample.getSampleRate()));

            Log.d(LogTags.TAG, "Audio parameters " + params);
            // Incremented only after the params are built, so the first sample sent carries seq 0,
            // the next 1, and so on.
            sequenceNumber++;

            ServerClient client = state.getApiClient();
            // Re-read from state and null-checked even though the guard above already tested
            // getApiClient.
            if (null != client) {
                client.sendAudioSample(params, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
