/*
 * Holds one recorded PCM buffer with its format. The getters expose the format fields, while the
 * samples themselves leave only through toWavFile, which prefixes them with a standard 44-byte WAV
 * header built from the same fields.
 */
package com.lanviza.modules.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A buffer of little-endian PCM recorded by the host app, with the format it was recorded in.
 */
public class AudioSample {
    private final byte[] pcm;
    private final long timestamp;
    private final int channels;
    private final int source;
    private final int bitsPerSample;
    private final int sampleRate;

    public AudioSample(byte[] pcm, long timestamp, int channels, int source, int bitsPerSample, int sampleRate) {
        this.pcm = pcm;
        this.timestamp = timestamp;
        this.channels = channels;
        this.source = source;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getChannels() {
        return channels;
    }

    public int getSource() {
        return source;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The PCM behind a 44-byte RIFF/WAVE header.
     */
    public byte[] toWavFile() throws IOException {
        // Bytes per frame; stereo 16-bit gives 2 * 16 / 8 = 4.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 44 - 8 = 36 header bytes plus
        // the data.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVE".getBytes("US-ASCII"));
        // A 16-byte fmt chunk; format 1 means uncompressed PCM.
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate is samples per second times frame size, e.g. 44100 * 4 = 176400.
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        // The data chunk length is the raw PCM size.
        header.put("data".getBytes("US-ASCII")).putInt(pcm.length);
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + pcm.length);
        wav.write(header.array());
        wav.write(pcm);
        return wav.toByteArray();
    }
}
