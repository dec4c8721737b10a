/*
 * Describes a stream's format with audio fields, video fields or both. Each constructor fills only
 * its own group, and fields it does not set keep Java defaults: a null type and zeros. A reader
 * can therefore tell an audio-only description from a video-only one by which type is null.
 */
package com.taltavik.rvs.viewer.bean;

import com.taltavik.rvs.viewer.codec.AudioType;
import com.taltavik.rvs.viewer.codec.VideoType;

/**
 * Format of a stream's audio, video or both.
 */
public class MediaDataDesc {
    private AudioType audioType;
    private int sampRate;
    private int channel;
    private int depth;
    private VideoType videoType;
    private int videoWidth;
    private int videoHeight;

    /**
     * Audio-only description; videoType stays null, and the width and height stay 0.
     */
    public MediaDataDesc(AudioType audioType, int sampRate, int channel, int depth) {
        this.audioType = audioType;
        this.sampRate = sampRate;
        this.channel = channel;
        this.depth = depth;
    }

    /**
     * Video-only description; audioType stays null, and the rate, channel and depth stay 0.
     */
    public MediaDataDesc(VideoType videoType, int videoWidth, int videoHeight) {
        this.videoType = videoType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * Chains to the audio constructor first and then sets the video fields, so all seven fields
     * are set.
     */
    public MediaDataDesc(VideoType videoType, int videoWidth, int videoHeight, AudioType audioType, int sampRate, int channel, int depth) {
        this(audioType, sampRate, channel, depth);
        this.videoType = videoType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    public int getSampRate() {
        return sampRate;
    }

    public int getChannel() {
        return channel;
    }

    public int getDepth() {
        return depth;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
