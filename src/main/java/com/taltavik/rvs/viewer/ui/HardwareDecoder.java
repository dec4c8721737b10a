package com.taltavik.rvs.viewer.ui;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an H.264 live stream with the platform's MediaCodec decoder, one frame at a time, into
 * the YUV 4:2:0 layout that the decoder reports through getCurrentColorFormat().
 */
public class HardwareDecoder {
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private int colorFormat = -1;

    /**
     * @throws IOException when the platform has no H.264 decoder
     */
    public void start(int width, int height) throws IOException {
        stop();
        codec = MediaCodec.createDecoderByType(MIME_TYPE);
        codec.configure(MediaFormat.createVideoFormat(MIME_TYPE, width, height), null, null, 0);
        codec.start();
        readColorFormat();
    }

    public void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        colorFormat = -1;
    }

    /**
     * The colour format of the decoder's output, or -1 while there is none.
     */
    public int getCurrentColorFormat() {
        return colorFormat;
    }

    /**
     * Queues one encoded frame and copies one decoded frame, if the decoder has one, into yuvOut.
     *
     * @return the number of bytes copied, 0 when no frame was decoded
     */
    public int decodeH264Frame(byte[] data, int len, long timestamp, byte[] yuvOut) {
        if (codec == null) {
            return 0;
        }
        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inIndex);
            input.clear();
            input.put(data, 0, len);
            codec.queueInputBuffer(inIndex, 0, len, timestamp, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readColorFormat();
            outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        }
        if (outIndex < 0) {
            return 0;
        }
        ByteBuffer output = codec.getOutputBuffer(outIndex);
        int size = Math.min(info.size, yuvOut.length);
        output.position(info.offset);
        output.get(yuvOut, 0, size);
        codec.releaseOutputBuffer(outIndex, false);
        return size;
    }

    private void readColorFormat() {
        MediaFormat format = codec.getOutputFormat();
        colorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : -1;
    }
}
