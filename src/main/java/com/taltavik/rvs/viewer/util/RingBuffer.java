package com.taltavik.rvs.viewer.util;

/**
 * A ring of audio samples between one writer thread and one reader thread. When full, the oldest
 * samples are dropped, so a slow reader hears the latest audio. The reader gets samples only once
 * a whole frame is buffered.
 */
public class RingBuffer {
    private final short[] data;
    private final int frameSize;
    private int head;
    private int count;

    public RingBuffer(int capacity, int frameSize) {
        this.data = new short[capacity];
        this.frameSize = frameSize;
    }

    public synchronized void putAll(short[] samples, int length) {
        int start = Math.max(0, length - data.length);
        for (int i = start; i < length; i++) {
            data[(head + count) % data.length] = samples[i];
            if (count < data.length) {
                count++;
            } else {
                head = (head + 1) % data.length;
            }
        }
    }

    /**
     * All buffered samples, or null while less than one frame is buffered.
     */
    public synchronized short[] takeAll() {
        if (count == 0 || count < frameSize) {
            return null;
        }
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = data[(head + i) % data.length];
        }
        head = 0;
        count = 0;
        return out;
    }
}
