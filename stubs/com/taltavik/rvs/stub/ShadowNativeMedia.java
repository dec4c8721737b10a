/*
 * STAND-IN, not the product: plays the closed native media layer under Robolectric. It "decodes"
 * the simulated streamer's streams (the frames are computed, so decoding is a copy) and keeps the
 * talk-back write channels, counting what each receives.
 */
package com.taltavik.rvs.stub;

import com.taltavik.rvs.jni.NativeMedia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMedia.class)
public class ShadowNativeMedia {

    /** The native core starts anew: no streamer, stream or id is left from before. */
    @Implementation
    protected int init() {
        SimulatedStreamer.reset();
        return 0;
    }

    @Implementation
    protected int destroy() {
        SimulatedStreamer.reset();
        return 0;
    }

    private static SimulatedStreamer.Stream decoded(long cid, long streamId, long decoderId) {
        synchronized (SimulatedStreamer.class) {
            return SimulatedStreamer.decoders.containsKey(decoderId) ? SimulatedStreamer.stream(cid, streamId) : null;
        }
    }

    /** Fills the planes with the next frame; returns its duration in ms, 0 when there is none. */
    @Implementation
    protected int getYUVFrame(long streamerCID, long streamId, long decoderId, byte[] y, byte[] u, byte[] v, int[] size) {
        SimulatedStreamer.Stream stream = decoded(streamerCID, streamId, decoderId);
        int ySize = stream == null ? 0 : stream.width * stream.height;
        int chroma = stream == null ? 0 : ((stream.width + 1) / 2) * ((stream.height + 1) / 2);
        if (stream == null || y.length < ySize || u.length < chroma || v.length < chroma) {
            return 0;
        }
        byte[] frame = SimulatedStreamer.nextFrame(stream);
        if (frame == null) {
            return 0;
        }
        System.arraycopy(frame, 0, y, 0, ySize);
        System.arraycopy(frame, ySize, u, 0, chroma);
        System.arraycopy(frame, ySize + chroma, v, 0, chroma);
        if (size != null) {
            size[0] = stream.width;
            size[1] = stream.height;
        }
        return SimulatedStreamer.FRAME_MS;
    }

    /** PCM16 little-endian; returns the number of bytes written. */
    @Implementation
    protected int getPcmFrame(long streamerCID, long streamId, long decoderId, byte[] pcm) {
        SimulatedStreamer.Stream stream = decoded(streamerCID, streamId, decoderId);
        if (stream == null) {
            return 0;
        }
        short[] samples = SimulatedStreamer.nextSamples(stream, pcm.length / 2);
        toBytes(samples, pcm);
        return samples.length * 2;
    }

    /** Returns the number of samples written. */
    @Implementation
    protected int getPcmFrame2(long streamerCID, long streamId, long decoderId, short[] pcm) {
        SimulatedStreamer.Stream stream = decoded(streamerCID, streamId, decoderId);
        if (stream == null) {
            return 0;
        }
        short[] samples = SimulatedStreamer.nextSamples(stream, pcm.length);
        System.arraycopy(samples, 0, pcm, 0, samples.length);
        return samples.length;
    }

    static void toBytes(short[] samples, byte[] out) {
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
    }

    /** A channel holds its format and, in its last slot, the count of what it received. */
    @Implementation
    protected int videoOpenWritenChannel(int channelType, int cameraIndex, int videoType, int width, int height) {
        return videoType == 1 && width > 0 && height > 0 ? SimulatedStreamer.channelId(new int[]{videoType, width, height, 0}) : 0;
    }

    @Implementation
    protected int videoWriteData(int channelId, byte[] data) {
        return write(channelId, data == null ? 0 : data.length);
    }

    @Implementation
    protected int audioOpenWritenChannel(int channelType, int audioType, int sampleRate, int channels, int depth) {
        boolean valid = audioType == 1 && sampleRate > 0 && channels > 0 && depth == 16;
        return valid ? SimulatedStreamer.channelId(new int[]{audioType, sampleRate, channels, depth, 0}) : 0;
    }

    @Implementation
    protected int audioWriteData(long streamerCID, int channelId, short[] data, int sizeInShort) {
        return SimulatedStreamer.of(streamerCID) == null ? -1 : write(channelId, Math.min(sizeInShort, data.length));
    }

    private static int write(int channelId, int count) {
        synchronized (SimulatedStreamer.class) {
            int[] channel = SimulatedStreamer.channels.get(channelId);
            if (channel == null || count <= 0) {
                return -1;
            }
            channel[channel.length - 1] += count;
            return count;
        }
    }

    @Implementation
    protected int videoCloseWritenChannel(int channelId) {
        return close(channelId);
    }

    @Implementation
    protected int audioCloseWritenChannel(int channelId) {
        return close(channelId);
    }

    private static int close(int channelId) {
        synchronized (SimulatedStreamer.class) {
            return SimulatedStreamer.channels.remove(channelId) == null ? -1 : 0;
        }
    }
}
