// Replacement for the native LAME wrapper com.pocketdigi.utils.FLameUtils: encodes a raw PCM
// file (16-bit, big-endian, as UserVoice writes it) into an MP3 file with de.sciss:jump3r.
package com.pocketdigi.utils;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class FLameUtils {
    private final int numChannels;
    private final int sampleRate;
    private final int bitRate;

    public FLameUtils(int numChannels, int sampleRate, int bitRate) {
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    public boolean raw2mp3(String rawFile, String mp3File) {
        AudioFormat format = new AudioFormat(sampleRate, 16, numChannels, true, true);
        LameEncoder encoder = new LameEncoder(format, bitRate, numChannels == 1
                ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (InputStream in = new FileInputStream(rawFile); OutputStream out = new FileOutputStream(mp3File)) {
            int read;
            while ((read = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            encoder.close();
        }
    }
}
