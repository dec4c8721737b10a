/*
 * Plays one camera's live stream in an OpenGL view and carries the controls for that camera:
 * audio, talk-back, recording, snapshots, quality and PTZ gestures. A public bindCid picks the
 * stream and sizes the frame buffers. The stream is then opened straight away if the surface
 * exists, or later by surfaceCreated. When Media reports the stream CREATED, a worker thread polls
 * for its description and posts it to mDisplayHandler, which builds the decoder and the
 * AudioPlayer. The renderer then calls onRenderData for each frame, which fills the YUV planes
 * from either the hardware H.264 decoder or Media's software decoder. Command methods keep the
 * request id they get back, and onCmdRequestStatus matches replies against those ids to pick the
 * callback.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.taltavik.rvs.viewer.Command;
import com.taltavik.rvs.viewer.Media;
import com.taltavik.rvs.viewer.StreamerInfoMgr;
import com.taltavik.rvs.viewer.Viewer;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;
import com.taltavik.rvs.viewer.bean.ReadVideoInfo;
import com.taltavik.rvs.viewer.bean.RvsCameraInfo;
import com.taltavik.rvs.viewer.bean.RvsCameraStreamInfo;
import com.taltavik.rvs.viewer.bean.StreamerInfo;
import com.taltavik.rvs.viewer.callback.CommandCallback;
import com.taltavik.rvs.viewer.callback.CustomDataRecvCallback;
import com.taltavik.rvs.viewer.callback.MediaStreamStateCallback;
import com.taltavik.rvs.viewer.codec.AudioType;
import com.taltavik.rvs.viewer.constant.CameraRotateType;
import com.taltavik.rvs.viewer.constant.MediaStreamState;
import com.taltavik.rvs.viewer.constant.StreamerType;
import com.taltavik.rvs.viewer.exception.IllegalCameraIndexException;
import com.taltavik.rvs.viewer.exception.IllegalCidException;
import com.taltavik.rvs.viewer.util.RingBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Media View
 *
 */
public class GLMediaView extends GLSurfaceView implements MediaStreamStateCallback, GestureDetector.OnGestureListener, CommandCallback, CustomDataRecvCallback, GLMediaViewRender.RenderYUVFrame {
    private static final String TAG = GLMediaView.class.getSimpleName();
    /**
     * Passed to linkFailed when the software decoder returns 999 from onRenderData.
     */
    private static final String TIME_UP_ERROR = "TIME_UP";

    /**
     * Receives every touch event from onTouchEvent, with this view as its listener.
     */
    private GestureDetector mGestureDetector;
    /**
     * onDown returns this flag. While it is false the down event is reported as unhandled, so the
     * view gets no further events of that gesture and onFling never sends a PTZ command.
     */
    private boolean mEnableGestureMoveIPCamera = false;

    /**
     * Path of the current recording, set by startRecordVideo and handed to the media scanner after
     * a successful stopRecordVideo.
     */
    private String mRecordVideoPath = "";

    /**
     * Toggle camera flash result
     */
    public interface ToggleCameraFlashResultCallback {
        /**
         * Result
         * 
         * @param status
         *            0 : success, 30001 : failed, 30002 : wrong parameter,
         *            30003 : unknown error, 30004 : not support, 30005 : no
         *            files
         */
        public abstract void onResult(int status);
    }
    /**
     * Set by toggleCameraFlash and called from onCmdRequestStatus when a reply's id equals
     * mToggleCameraFlashCommand.
     */
    private ToggleCameraFlashResultCallback mToggleCameraFlashResultCallback;

    /**
     * Switch front rear camera result
     */
    public interface SwitchFrontRearCameraResultCallback {
        /**
         * Result
         * 
         * @param status
         *            0 : success, 30001 : failed, 30002 : wrong parameter,
         *            30003 : unknown error, 30004 : not support, 30005 : no
         *            files
         */
        public abstract void onResult(int status);
    }
    /**
     * Set by switchFrontRearCamera and called when a reply matches mSwitchFrontRearCameraCommand.
     */
    private SwitchFrontRearCameraResultCallback mSwitchFrontRearCameraResultCallback;

    /**
     * Flip camera result
     */
    public interface FlipCammeraResultCallback {
        /**
         * Result
         * 
         * @param status
         *            0 : success, 30001 : failed, 30002 : wrong parameter,
         *            30003 : unknown error, 30004 : not support, 30005 : no
         *            files
         */
        public abstract void onResult(int status);
    }
    /**
     * Set by flipCamera and called when a reply matches mFlipCameraCommand.
     */
    private FlipCammeraResultCallback mFlipCammeraResultCallback;

    /**
     * Change quality result
     */
    public interface ChangeQulityResultCallback {
        /**
         * Result
         * 
         * @param status
         *            0 : success, 30001 : failed, 30002 : wrong parameter,
         *            30003 : unknown error, 30004 : not support, 30005 : no
         *            files
         */
        public abstract void onResult(int status);
    }
    /**
     * Set by changeQulity. For IPC streamers it is called at once with SUCCESS; for others it is
     * called when a reply matches mChangeQulityCommand.
     */
    private ChangeQulityResultCallback mChangeQulityResultCallback;

    /**
     * Told when a link starts or fails. The same listener is also handed to the renderer.
     */
    private LinkCameraStatusListener mLinkCameraStatusListener;

    /**
     * Status values listed in the callback docs. Of these, only SUCCESS is reported by this class
     * itself; the other statuses come from onCmdRequestStatus.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 30001;
    public static final int WRONG_PARAMETER = 30002;
    public static final int UNKNOWN_ERROR = 30003;
    public static final int NOT_SUPPORT = 30004;
    public static final int NO_FILES = 30005;

    /**
     * Taken from StreamerInfo in bindCid. changeQulity uses it to choose between reopening another
     * stream (IPC) and a remote encoder command.
     */
    protected int streamerType;
    protected long cid;
    protected int cameraIndex;
    protected Media media;
    protected StreamerInfoMgr streamerInfoMgr;
    protected Command command;
    /**
     * Id returned by media.openLiveStream, where 0 means the open failed. onMediaStreamState
     * ignores events for any other id, and surfaceDestroyed and changeQulity close the stream only
     * when the id is positive.
     */
    protected long liveStreamId;
    /**
     * True from surfaceCreated until surfaceDestroyed. The private bindCid opens the stream at
     * once only while this is true; otherwise surfaceCreated opens it.
     */
    private boolean mSurfaceCreated;
    /**
     * Number of streams on the bound camera. Only a value above 1 enables the high/low choice;
     * when the camera lists no streams, the previous count is kept.
     */
    private int mStreamCount;
    private HardwareDecoder mHardwareDecoder;
    /**
     * Chooses the decode path in onRenderData. startHardwareDecoder clears it when the codec
     * throws IOException or reports color format -1.
     */
    private boolean mEnableHardwareDecoder;
    protected int streamId;
    /**
     * Stream indices of the first (low) and last (high) entries of the camera's stream list, used
     * when changeQulity reopens an IPC stream.
     */
    private int mLowStreamId;
    private int mHighStreamId;
    /**
     * Toggled by changeQulity and, in bindCid, reset from the chosen stream's quality value.
     */
    private boolean mIsHighQuality;
    protected int videoWidth;
    protected int videoHeight;
    protected GLMediaViewRender glMediaViewRender;
    /**
     * Holds one decoded 4:2:0 frame of width*height*3/2 bytes; for 640x480 that is 460800 bytes.
     */
    private byte[] mYUVBuffer;
    /**
     * Receives one compressed frame from media.getVideoData, sized to width*height bytes.
     */
    private byte[] mFrameData;
    private boolean mIsRecordingVideo;
    /**
     * Request ids returned by Command calls, 0 before any request. onCmdRequestStatus compares
     * replies against them.
     */
    private long mFlipCameraCommand = 0;
    private long mChangeQulityCommand = 0;
    private long mSwitchFrontRearCameraCommand = 0;
    private long mToggleCameraFlashCommand = 0;

    private AudioPlayer mAudioPlayer;
    /**
     * Decoder handle from media.initAVDecoder. It is read by the audio buffer thread and by the
     * software video path in onRenderData.
     */
    private long mDecodeId;
    /**
     * Message code for a stream description posted from onMediaStreamState.
     */
    private static final int GET_MEDIA_DATA = 8003;

    /**
     * Bound to the Looper of the thread that builds the view. It is also given to the renderer and
     * the AudioPlayer. The record thread sends volume levels (0 to about 90) as empty messages,
     * and these fall through the switch.
     */
    private Handler mDisplayHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case GET_MEDIA_DATA:
                MediaDataDesc decodeDes = (MediaDataDesc) msg.obj;

                // This runs once per stream description. It creates the decoder, sizes the
                // renderer and builds the audio player, stopping the one it replaces. The player
                // is started only if openAudio was already called; otherwise openAudio starts it later.
                mDecodeId = media.initAVDecoder(decodeDes.getAudioType(), decodeDes.getSampRate());
                glMediaViewRender.setStreamDecoder(decodeDes.getVideoWidth(), decodeDes.getVideoHeight());
                if (mAudioPlayer != null) {
                    mAudioPlayer.stop();
                }
                mAudioPlayer = new AudioPlayer(decodeDes.getSampRate(), decodeDes.getChannel(), decodeDes.getDepth(), liveStreamId, media, mDisplayHandler, cid);
                if (mNeedPlayAudio) {
                    mAudioPlayer.start(mSoundOut);
                }
                break;
            }
        }

    };
    /**
     * Log prefix "[CID:n]" set by the private bindCid. Logs written before the first bind print it
     * as null.
     */
    private String mCidLogStr;
    /**
     * Set by openAudio and cleared by closeAudio. The handler starts a newly built player only
     * while it is true.
     */
    private boolean mNeedPlayAudio;
    /**
     * Last bSoundOut passed to openAudio, reused when the handler starts a replacement player.
     */
    private boolean mSoundOut;
    /**
     * Receives replies to sendUserCommand. It is replaced on each send.
     */
    private CustomCommandResultCallback mCustomCommandResultCallback;

    /**
     * Runs three threads. The buffer thread pulls decoded PCM from Media into a ring buffer. The
     * play thread drains that buffer into an AudioTrack. The record thread reads the microphone at
     * 8 kHz and writes to Media's reverse audio stream. The threads are steered only by the
     * boolean flags below.
     */
    class AudioPlayer {
        private static final String TAG = "GLMediaView.AudioPlayer";
        /**
         * Guards start so the threads are created once; stop clears it so a later start builds
         * fresh threads.
         */
        private boolean mIsWorking;
        /**
         * While true, the record thread records and sends audio; while false, it stops the
         * AudioRecord.
         */
        private boolean mIsRecordAudio;
        /**
         * While true, the play thread writes samples; while false, it pauses and flushes the
         * track.
         */
        private boolean mIsPlayAudio;
        private Thread mPlayThread;
        private Thread mRecordThread;
        private Thread mBufferThread;
        private int mAudioPlaySampleRate;
        /**
         * Mono and 16-bit are the defaults kept when the channel count is not 1 or 2, or the bit
         * depth is not 8 or 16.
         */
        private int mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        /**
         * Fixed capture rate, also declared to Media as the reverse stream's format.
         */
        private static final int AUDIO_RECORD_SAMPLE_RATE = 8000;

        private Handler mHandler;
        private Media mMedia;
        private long mLiveStreamId;
        /**
         * Id from startRevAudioStream, needed later to stop that same stream.
         */
        private long mRevStreamId;
        private long mCid;
        /**
         * 320 samples per microphone read, which is 40 ms at 8000 Hz. It is also the frame size
         * given to the ring buffer.
         */
        private int mFramesize;
        /**
         * Loop condition for the buffer and play threads; stop clears it to end both.
         */
        private boolean mIsPlayThreadAlive;
        /**
         * Written by the buffer thread and drained by the play thread.
         */
        private RingBuffer buffer;

        public AudioPlayer(int sampleRateInHz, int channels, int bitsOfSample, long streamId, Media media, Handler handler, long cid) {
            this.mAudioPlaySampleRate = sampleRateInHz;
            mHandler = handler;
            mMedia = media;
            mLiveStreamId = streamId;
            mCid = cid;

            if (channels == 1) {
                mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else if (channels == 2) {
                mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }

            if (bitsOfSample == 16) {
                mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else if (bitsOfSample == 8) {
                mAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            // The reverse stream is always declared as PCM16, 8 kHz, mono, 16-bit, whatever the
            // playback format.
            media.setRevAudioStreamProperty(new MediaDataDesc(AudioType.PCM16, AUDIO_RECORD_SAMPLE_RATE, 1, 16));

            mFramesize = 320;
            buffer = new RingBuffer(1024 * 10, mFramesize);
        }

        private AudioRecord createAudioRecord() {
            int samplingRate = AUDIO_RECORD_SAMPLE_RATE;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // The minimum size is rounded up to a multiple of 4096 bytes: 640 becomes 4096 and
            // 4100 becomes 8192. An exact multiple is left as is.
            int bufferSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig, audioFormat);
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                if (bufferSize % (1024 * 4) != 0) {
                    bufferSize = (bufferSize / (1024 * 4) + 1) * (1024 * 4);
                }
            }
            
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, channelConfig, audioFormat, bufferSize);
            // A recorder that failed to initialise is returned as null, and the record thread then
            // logs and exits without recording.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord = null;
            }
            return audioRecord;
        }

        private AudioTrack createTracker() {
            AudioTrack audioPlay = null;
            try {
                // A rate of 0 from the stream description falls back to 44100 Hz.
                if (mAudioPlaySampleRate == 0) {
                    mAudioPlaySampleRate = 44100;
                }
                int maxJitter = AudioTrack.getMinBufferSize(mAudioPlaySampleRate, mChannelConfig, mAudioFormat);
                // The buffer is the minimum size for the rate and format, which keeps playback
                // latency low. A construction error or an uninitialised track yields null, and the
                // play thread then exits.
                audioPlay = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioPlaySampleRate, mChannelConfig, mAudioFormat, maxJitter, AudioTrack.MODE_STREAM);
                if (audioPlay.getState() != AudioTrack.STATE_INITIALIZED) {
                    audioPlay = null;
                }
            } catch (Exception e) {
                audioPlay = null;
            }
            return audioPlay;
        }

        public void stop() {
            // Output is muted first so the play thread pauses its track before its loop ends.
            soundOff();

            if (mRecordThread != null && mRecordThread.isAlive()) {
                // The record loop has no exit flag. This interrupt, surfacing as
                // InterruptedException from its sleep, is what ends it and releases the recorder.
                mRecordThread.interrupt();
                mRecordThread = null;
            }

            // Clearing this ends the buffer and play loops on their next check. Nulling the thread
            // references lets a later start create new threads.
            mIsPlayThreadAlive = false;
            if (mPlayThread != null) {
                mPlayThread.interrupt();
                mPlayThread = null;
            }

            if (mBufferThread != null) {
                mBufferThread.interrupt();
                mBufferThread = null;
            }
            
            mIsWorking = false;

            try {
                // The threads are not joined. This short pause gives them time to leave their
                // loops and release the audio objects.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void soundOn() {
            // Read by the play thread on its next iteration.
            mIsPlayAudio = true;
        }

        public void soundOff() {
            mIsPlayAudio = false;
        }

        public boolean isSoundOn() {
            return mIsPlayAudio;
        }

        public void resumeAudioRecord() {
            if (mMedia != null) {
                // Opens a reverse audio stream to the camera. The record thread starts recording
                // once it sees the flag.
                mRevStreamId = mMedia.startRevAudioStream(mCid);
            }
            mIsRecordAudio = true;
        }

        public void pauseAudioRecord() {
            if (mMedia != null) {
                // Stops the stream opened by resumeAudioRecord; the record thread then stops the
                // AudioRecord.
                mMedia.stopRevAudioStream(mRevStreamId);
            }
            mIsRecordAudio = false;
        }

        public boolean isAudioRecord() {
            return mIsRecordAudio;
        }

        public void start(boolean soundOut) {
            // Set even when already working, so calling openAudio on a running player still
            // changes whether sound is output.
            mIsPlayAudio = soundOut;
            if (!mIsWorking) {
                mIsWorking = true;
                mIsRecordAudio = false;
                mIsPlayThreadAlive = true;

                if (mBufferThread == null) {
                    mBufferThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads up to 2048 decoded samples at a time, always for the view's
                            // current liveStreamId and mDecodeId. An empty read sleeps 10 ms so
                            // the loop does not spin.
                            short[] audiodata = new short[2048];
                            int readSize;

                            try {
                                while (mIsPlayThreadAlive) {
                                    readSize = mMedia.getAudioDecodedData(liveStreamId, mDecodeId, audiodata);
                                    if (readSize > 0) {
                                        buffer.putAll(audiodata, readSize);
                                    } else {
                                        Thread.sleep(10);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e(TAG, mCidLogStr + e.toString());
                            } finally {
                                Log.e(TAG, mCidLogStr + "stop buffer thread");
                            }
                        }
                    });

                    mBufferThread.start();
                }

                
                if (mPlayThread == null) {
                    mPlayThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The track is created and released on this thread only.
                            AudioTrack audioPlay = createTracker();
                            if (audioPlay == null) {
                                Log.e(TAG, mCidLogStr + "create audio play return null");
                            } else {
                                try {
                                    short[] playData;

                                    while (mIsPlayThreadAlive) {
                                        if (mIsPlayAudio) {
                                            // play() is called on every pass while sound is on; a
                                            // null from takeAll skips the write.
                                            audioPlay.play();
                                            playData = buffer.takeAll();
                                            if (playData != null) {
                                                audioPlay.write(playData, 0, playData.length);
                                            }
                                        } else {
                                            // Pausing and flushing drops queued samples, so
                                            // unmuting does not replay stale audio.
                                            if (audioPlay.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                                audioPlay.pause();
                                                audioPlay.flush();
                                                Log.d(TAG, mCidLogStr + "pause audio play");
                                            }
                                            Thread.sleep(10);
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG,mCidLogStr + e.toString());
                                } finally {
                                    // Reset so isSoundOn reports false once the play thread has
                                    // ended.
                                    mIsPlayAudio = false;
                                    audioPlay.release();
                                    Log.e(TAG, mCidLogStr +"release audio play");
                                }
                            }
                        }
                    });

                    mPlayThread.start();
                }
                
                if (mRecordThread == null) {
                    mRecordThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AudioRecord audioRecord = createAudioRecord();
                            if (audioRecord == null) {
                                Log.e(TAG, mCidLogStr + "create audio record return null");
                            } else {
                                try {
                                    short[] audioRecordData = new short[mFramesize];
                                    int readsize;

                                    while (true) {
                                        if (mIsRecordAudio) {
                                            // startRecording is called on every pass while sending
                                            // is on.
                                            audioRecord.startRecording();
                                            readsize = audioRecord.read(audioRecordData, 0, mFramesize);
                                            if (readsize > 0) {

                                                // The sum covers the whole array even when readsize
                                                // is smaller. Each square fits in an int, since
                                                // 32768 squared is about 1.07e9. Example: 320
                                                // samples of amplitude 100 give v = 3,200,000;
                                                // divided by 320 that is 10000, and 10*log10 of it
                                                // is 40.
                                                long v = 0;

                                                // 将 buffer 内容取出，进行平方和运算
                                                for (int i = 0; i < audioRecordData.length; i++) {
                                                    v += audioRecordData[i] * audioRecordData[i];
                                                }
                                                // 平方和除以数据总长度，得到音量大小。
                                                int soundProgress = (int) (10 * Math.log10((double) v / readsize));
                                                // Silence gives v = 0, so log10 is -Infinity, which
                                                // casts to Integer.MIN_VALUE and is skipped. A mean
                                                // power below 1 gives a negative level and is
                                                // skipped too. Otherwise the level goes out as the
                                                // message code.
                                                if (soundProgress >= 0) {
                                                    mHandler.sendEmptyMessage(soundProgress);
                                                }
                                                // Only the readsize samples actually read are sent.
                                                mMedia.writeRevAudioStreamData(audioRecordData, readsize);
                                            }
                                        } else {
                                            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                                audioRecord.stop();
                                            }
                                        }
                                        // This sleep is where stop's interrupt lands and ends the
                                        // thread.
                                        Thread.sleep(1);
                                    }

                                } catch (InterruptedException e) {
                                    Log.e(TAG, mCidLogStr + e.toString());
                                } catch (NullPointerException e) {
                                    Log.e(TAG, mCidLogStr + e.toString());
                                } catch (RuntimeException  e) {
                                    Log.e(TAG, mCidLogStr + e.toString());
                                } finally {
                                    // Cleared so isAudioRecord reports false once the recorder is
                                    // released.
                                    mIsRecordAudio = false;
                                    if (audioRecord != null) {
                                        audioRecord.release();
                                    }
                                    Log.e(TAG, mCidLogStr + "release audio record");
                                }
                            }
                        }
                    });

                    mRecordThread.start();
                }
            }

        }
    }

    public GLMediaView(Context context) {
        super(context);
        init(context);
    }

    public GLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The GLES version must be set before setRenderer, as GLSurfaceView requires. The view
     * registers itself for stream state, command replies and custom data on the Media and Command
     * objects shared through Viewer.
     */
    private void init(Context context) {
        setEGLContextClientVersion(2);
        media = Viewer.getViewer().getMedia();
        media.setMediaStreamStateCallback(this);
        command = Viewer.getViewer().getCommand();
        command.setCmdCallback(this);
        command.setCustomDataRecvCallback(this);
        streamerInfoMgr = Viewer.getViewer().getStreamerInfoMgr();
        mHardwareDecoder = new HardwareDecoder();
        glMediaViewRender = new GLMediaViewRender(context, 0, media, mDisplayHandler);
        glMediaViewRender.setYuvDataRender(this);
        setRenderer(glMediaViewRender);
        mGestureDetector = new GestureDetector(context, this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        if (null != mLinkCameraStatusListener) {
            mLinkCameraStatusListener.startToLink();
        }

        openLiveStream();
        mSurfaceCreated = true;
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        glMediaViewRender.clear();
        if (0 < liveStreamId) {
            media.closeStream(liveStreamId);
        }
        if (mEnableHardwareDecoder) {
            mHardwareDecoder.stop();
        }
        closeAudio();
        mSurfaceCreated = false;
    }

    /**
     * cameraIndex must be lower than the number of cameras in streamerInfo. If the camera info is
     * null, only linkFailed is reported and nothing is bound.
     */
    public void bindCid(long cid, int cameraIndex, StreamerInfo streamerInfo) {
        checkCid(cid, cameraIndex);

        RvsCameraInfo[] camerainfos = streamerInfo.getCameraInfo();
        if (null == camerainfos) {
            if (null != mLinkCameraStatusListener) {
                mLinkCameraStatusListener.linkFailed("camera is not online.");
            }
        } else {
            
            if (null != camerainfos[cameraIndex].getCameraStreams()) {
                mStreamCount = camerainfos[cameraIndex].getCameraStreams().length;
            }
            
            // With a single stream, position 0 and stream index 0 are used.
            int streamIndex = 0;
            int streamPosition = 0;
            // With a single stream the stream index stays 0. Only when several exist are the high
            // and low ids stored for later quality toggles, and the one of the current quality picked.
            if (mStreamCount > 1) {
                mHighStreamId = camerainfos[cameraIndex].getCameraStreams()[mStreamCount - 1].getStreamIndex();
                mLowStreamId = camerainfos[cameraIndex].getCameraStreams()[0].getStreamIndex();
                streamIndex = mIsHighQuality ? mHighStreamId : mLowStreamId;
                streamPosition = mIsHighQuality ? mStreamCount - 1 : 0;
            }
            
            // Buffers are sized from the chosen stream; for 1280x720 that is 921600 bytes for the
            // compressed frame and 1382400 for YUV.
            RvsCameraStreamInfo info = camerainfos[cameraIndex].getCameraStreams()[streamPosition];
            videoWidth = info.getWidth();
            videoHeight = info.getHeight();
            mFrameData = new byte[videoWidth * videoHeight];
            mYUVBuffer = new byte[videoWidth * videoHeight * 3 / 2];
            if (mEnableHardwareDecoder) {
                startHardwareDecoder();
            }
            // A quality value above 30 counts as high. For example, 25 sets low, so the next
            // changeQulity toggles to high.
            mIsHighQuality = camerainfos[cameraIndex].getCameraStreams()[streamPosition].getQuality() <= 30 ? false : true;
            streamerType = streamerInfo.getStreamerType();
            Log.e(TAG, mCidLogStr + "mStreamerType = " + StreamerType.convertStreamerTypeToString(streamerType));
            bindCid(cid, cameraIndex, streamIndex);
        }
    }

    /**
     * Bind a media stream
     * 
     * @param cid
     *            camera's cid
     * @param cameraIndex
     *            camera's index
     */
    public void bindCid(long cid, int cameraIndex) {
        checkCid(cid, cameraIndex);

        // Looks up the streamer's description by cid in the shared manager before doing the full
        // bind.
        StreamerInfo streamerInfo = streamerInfoMgr.getStreamerInfo(cid);
        bindCid(cid, cameraIndex, streamerInfo);
    }

    /**
     * Rejects a non-positive cid and a negative camera index; upper bounds are not checked here.
     */
    private void checkCid(long cid, int cameraIndex) throws IllegalCidException, IllegalCameraIndexException {
        if (cid <= 0) {
            throw new IllegalCidException("please check your cid, it must be numbers and > 0!");
        }

        if (cameraIndex < 0) {
            throw new IllegalCameraIndexException("cameraIndex must >= 0");
        }
    }

    /**
     * Stores the target and re-links at once when the surface exists; otherwise surfaceCreated
     * opens it later.
     */
    private void bindCid(long cid, int cameraIndex, int streamId) {
        this.cid = cid;
        mCidLogStr = "[CID:" + cid + "]";
        this.cameraIndex = cameraIndex;
        this.streamId = streamId;
        if (mSurfaceCreated) {
            if (null != mLinkCameraStatusListener) {
                mLinkCameraStatusListener.startToLink();
            }

            openLiveStream();
        }
    }

    private void openLiveStream() {
        // A returned id of 0 is reported through linkFailed, but the id is still passed to the
        // renderer.
        liveStreamId = media.openLiveStream(cid, cameraIndex, streamId, 0);
        Log.e(TAG, mCidLogStr + "get liveStreamId = " + liveStreamId);
        if (0 == liveStreamId) {
            if (null != mLinkCameraStatusListener) {
                mLinkCameraStatusListener.linkFailed("can not get live stream.");
            }
        }
        glMediaViewRender.setLiveStreamId(liveStreamId);
    }

    @Override
    public void onMediaStreamState(long streamId, MediaStreamState streamState) {
        if (streamId == liveStreamId) {
            if (streamState == MediaStreamState.CREATED) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaDataDesc mediaDataDesc = null;
                        Log.e(TAG, mCidLogStr + "start to get media data desc...");

                        while (mediaDataDesc == null) {
                            if (media != null) {
                                mediaDataDesc = media.getStreamDesc(liveStreamId);
                            }

                            if (mediaDataDesc == null) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, mCidLogStr + e.toString());
                                    continue;
                                }
                            } else {
                                Log.e(TAG, mCidLogStr + "get media data desc.");
                                Message msg = Message.obtain();
                                msg.obj = mediaDataDesc;
                                msg.what = GET_MEDIA_DATA;
                                mDisplayHandler.sendMessage(msg);
                                break;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true on API 16 (Jelly Bean) or later, the level where MediaCodec exists.
     */
    private boolean enableHardwareDecoder() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mEnableHardwareDecoder = true;
        } else {
            mEnableHardwareDecoder = false;
        }
        return mEnableHardwareDecoder;
    }

    private void startHardwareDecoder() {
        try {
            mHardwareDecoder.start(videoWidth, videoHeight);
            // A color format of -1 means the codec gave no usable output format, so frames go to
            // the software decoder instead.
            if (-1 == mHardwareDecoder.getCurrentColorFormat()) {
                mEnableHardwareDecoder = false;
            } else {
                mEnableHardwareDecoder = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            mEnableHardwareDecoder = false;
        }
    }

    public void setBackgroundColor(int red, int green, int blue, int alpha) {
        // Takes 0-255 channels and scales them to GL's 0-1 range; 128 becomes about 0.502.
        glMediaViewRender.setBackgroundColor(red / 255.0f, green / 255.0f, blue / 255.0f, alpha / 255.0f);
    }

    /**
     * Open audio
     * 
     * @param bSoundOut
     *            whether we need to play the sound
     */
    public void openAudio(boolean bSoundOut) {
        // Records the request so a player built later by the handler starts too. An existing
        // player starts now.
        mNeedPlayAudio = true;
        this.mSoundOut = bSoundOut;
        if (mAudioPlayer != null) {
            mAudioPlayer.start(bSoundOut);
        }
    }

    /**
     * Close audio
     */
    public void closeAudio() {
        // The player is stopped but kept, so a later openAudio calls start on it and new threads
        // are made.
        mNeedPlayAudio = false;
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
    }

    /**
     * Mute the device, it's just say we won't play the sound anymore
     */
    public void soundOff() {
        if (null != mAudioPlayer) {
            // Only mutes output; the buffer thread keeps pulling decoded audio.
            mAudioPlayer.soundOff();
        }
    }

    /**
     * Recover the sound
     */
    public void soundOn() {
        // Takes effect on the play thread's next pass.
        if (null != mAudioPlayer) {
            mAudioPlayer.soundOn();
        }
    }

    /**
     * 
     * @return Whether we need to play the sound
     */
    public boolean isSoundOn() {
        return null != mAudioPlayer ? mAudioPlayer.isSoundOn() : false;
    }

    /**
     * Start send sound to streamer(camera)
     */
    public void startSendRevAudio() {
        // Has no effect until the handler has built the player after the stream description
        // arrives.
        if (null != mAudioPlayer) {
            mAudioPlayer.resumeAudioRecord();
        }
    }

    /**
     * Stop send sound to streamer(camera)
     */
    public void stopSendRevAudio() {
        // Stops the reverse stream; the record thread stops the AudioRecord on its next pass.
        if (null != mAudioPlayer) {
            mAudioPlayer.pauseAudioRecord();
        }
    }

    /**
     * 
     * @return Whether we are trying send sound
     */
    public boolean isSendRevAudio() {
        return null != mAudioPlayer ? mAudioPlayer.isAudioRecord() : false;
    }

    /**
     * Start record video
     * @param path
     *            Absolute path
     * @return result of start record
     * @throws NullPointerException if path is null or empty
     */
    public boolean startRecordVideo(String path) {
        if (path == null) {
            throw new NullPointerException("path should not be null!");
        }

        if ("".equals(path)) {
            throw new NullPointerException("invalid path!");
        }

        // An existing file at the path is deleted first. The flag and path are set before the
        // start call and stay set if it returns false.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        mIsRecordingVideo = true;
        mRecordVideoPath = path;
        boolean isStartSuccess = media.startLocalRecord(liveStreamId, path);

        // try to get IFrame data
        command.forceIFrame(cid, cameraIndex, streamId);

        return isStartSuccess;
    }

    /**
     * Refresh content
     * 
     */
    private void refreshContent(String path) {
        // Broadcasts a media scanner request for the file URI so the new file is indexed.
        Uri uri = Uri.parse("file://" +  path);
        getContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
    }

    /**
     * Stop record video
     * 
     * @return result of stop record
     */
    public boolean stopRecordVideo() {
        // The flag is cleared and the scan requested only when the stop succeeds.
        boolean isStopSuccess = media.stopLocalRecord(liveStreamId);
        if (isStopSuccess) {
            mIsRecordingVideo = false;
            refreshContent(mRecordVideoPath);
        }
        return isStopSuccess;
    }

    /**
     * Whether we are recording video
     * 
     * @return if is recording
     */
    public boolean isRecordingVideo() {
        return mIsRecordingVideo;
    }
    
    /**
     * Toggle camera flash
     * @param toggleCameraFlashResultCallback
     *              ToggleCameraFlashResultCallback
     */
    public void toggleCameraFlash(ToggleCameraFlashResultCallback toggleCameraFlashResultCallback) {
        this.mToggleCameraFlashResultCallback = toggleCameraFlashResultCallback;
        // Keeps the request id so onCmdRequestStatus can route the reply; each call replaces the
        // earlier id and callback.
        mToggleCameraFlashCommand = command.switchTorch(cid, cameraIndex);
    }

    /**
     * Switch front rear camera
     * @param switchFrontRearCameraResultCallback
     *              SwitchFrontRearCameraResultCallback
     */
    public void switchFrontRearCamera(SwitchFrontRearCameraResultCallback switchFrontRearCameraResultCallback) {
        this.mSwitchFrontRearCameraResultCallback = switchFrontRearCameraResultCallback;
        // Sent for the whole device by cid alone, without cameraIndex.
        mSwitchFrontRearCameraCommand = command.switchFrontRearCamemar(cid);
    }
    
    /**
     * Flip camera
     * @param flipCammeraResultCallback
     *              FlipCammeraResultCallback
     */
    public void flipCamera(FlipCammeraResultCallback flipCammeraResultCallback) {
        this.mFlipCammeraResultCallback = flipCammeraResultCallback;
        // Rotates on both axes; the reply is routed by the stored request id.
        mFlipCameraCommand = command.cameraRotate(cid, cameraIndex, CameraRotateType.BOTH);
    }

    /**
     * Take capture
     * 
     * @param picturePath
     *            Absolute path, must end with .jpg
     * @return whether capture is successful
     * @throws NullPointerException if picturePath is null, empty or does
     *             not end with .jpg
     */
    public boolean takeCapture(String picturePath) {
        if (picturePath == null) {
            throw new NullPointerException("picturePath should not be null!");
        }

        if ("".equals(picturePath)) {
            throw new NullPointerException("invalid picturePath!");
        }

        // The extension check ignores case, so ".JPG" is accepted.
        if (!picturePath.toLowerCase().endsWith(".jpg")) {
            throw new NullPointerException("picturePath should end with .jpg !");
        }

        File jpg = new File(picturePath);
        FileOutputStream fileStream = null;
        boolean success = false;
        try {
            // The renderer writes the current frame into the stream. Success is false only when
            // the file cannot be opened, and the stream is flushed and closed in the finally
            // block.
            fileStream = new FileOutputStream(jpg);
            glMediaViewRender.rawByteArray2RGBABitmap2(fileStream);
            refreshContent(picturePath);
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.flush();
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Toggle between high and low quality
     * 
     * @param isHighQuality
     *            not used, the current quality is toggled
     */
    public void changeQulity(boolean isHighQuality, ChangeQulityResultCallback changeQulityResultCallback) {
        // The argument is ignored; each call flips the stored quality.
        mIsHighQuality = !mIsHighQuality;
        this.mChangeQulityResultCallback = changeQulityResultCallback;
        // For IPC streamers the quality is changed by closing the current stream, clearing the
        // renderer's size and re-binding to the other stream id. SUCCESS is reported right away,
        // meaning only that the re-bind was issued. For other streamers a remote encoder command
        // is sent and its reply arrives in onCmdRequestStatus.
        if (streamerType == StreamerType.IPC) {
            if (0 < liveStreamId) {
                media.closeStream(liveStreamId);
            }
            
            glMediaViewRender.setStreamDecoder(0, 0);
           
            bindCid(cid, cameraIndex, mIsHighQuality ? mHighStreamId : mLowStreamId);
            if (null != changeQulityResultCallback) {
                changeQulityResultCallback.onResult(SUCCESS);
            }
        } else {
            if (mIsHighQuality) {
                mChangeQulityCommand = command.changeStreamerEncoderQulity(cid, cameraIndex, streamId, 768, 25, 30, 50);
            } else {
                mChangeQulityCommand = command.changeStreamerEncoderQulity(cid, cameraIndex, streamId, 128, 15, 20, 25);
            }
        }
    }

    /**
     * Get current quality
     * 
     * @return if is high quality,if false, is low quality
     */
    public boolean isHighQuality() {
        return mIsHighQuality;
    }

    /**
     * Send user command to remote device
     * 
     * @param command
     *            Cannot be null!
     * @param customCommandResultCallback
     * @return true maybe success to send command, false failed to send command
     * @throws NullPointerException if command is null or empty
     */
    public boolean sendUserCommand(String command, CustomCommandResultCallback customCommandResultCallback) {
        if (command == null) {
            throw new NullPointerException("command can not be null!");
        } 
        if ("".equals(command)) {
            throw new NullPointerException("command can not be \"\"!");
        }

        this.mCustomCommandResultCallback = customCommandResultCallback;
        // Encoded with the platform default charset; the remote reply arrives later in
        // onReceiveCustomData.
        return this.command.sendCustomData(cid, command.getBytes());
    }

    /**
     * Receives custom data sent back by the remote device
     */
    public interface CustomCommandResultCallback {
        /**
         * Result
         * 
         * @param customCommand
         *            result for send custom command
         */
        public abstract void onResult(String customCommand);
    }

    @Override
    public void onReceiveCustomData(long remoteCID, byte[] pbyData) {
        if (null != mCustomCommandResultCallback) {
            String customString = new String(pbyData);
            mCustomCommandResultCallback.onResult(customString);
        }
    }

    /**
     * enable gesture to generate command to move IPCamera
     * 
     * @param enable
     *            true enable gesture false disable gesture
     * 
     */
    public void enableGestureMoveIPCamera(boolean enable) {
        mEnableGestureMoveIPCamera = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hands every touch to the gesture detector and returns its result.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return mEnableGestureMoveIPCamera;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int x = 0, y = 0;
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            x = (int) distanceX;
            command.ctrlPTZorMove(cid, cameraIndex, Command.PTZMOVECTRL_PTZ, x, y, 0);
        } else {
            y = (int) distanceY;
            command.ctrlPTZorMove(cid, cameraIndex, Command.PTZMOVECTRL_PTZ, x, y, 0);
        }

        return true;

    }

    /**
     * LinkCameraStatusListener
     */
    public interface LinkCameraStatusListener {
        public abstract void startToLink();

        public abstract void linkSucces();

        public abstract void linkFailed(String exception);
    }

    /**
     * setOnLinkCameraStatusListener
     * 
     * @param li
     *            notify the current status of link camera
     */
    public void setOnLinkCameraStatusListener(LinkCameraStatusListener li) {
        // The renderer gets the same listener so it can report link status as well.
        mLinkCameraStatusListener = li;
        if (null != glMediaViewRender) {
            glMediaViewRender.setOnLinkCameraStatusListener(li);
        }
    }
    
    @Override
    public void onCmdRequestStatus(long reqId, int status) {
        if (reqId == mFlipCameraCommand && mFlipCammeraResultCallback != null) {
            mFlipCammeraResultCallback.onResult(status);
        } else if (reqId == mChangeQulityCommand && mChangeQulityResultCallback != null) {
            mChangeQulityResultCallback.onResult(status);
        } else if (reqId == mSwitchFrontRearCameraCommand && mSwitchFrontRearCameraResultCallback != null) {
            mSwitchFrontRearCameraResultCallback.onResult(status);
        } else if (reqId == mToggleCameraFlashCommand && mToggleCameraFlashResultCallback != null) {
            mToggleCameraFlashResultCallback.onResult(status);
        }
        
    }

    @Override
    public int onRenderData(byte[] ya, byte[] ub, byte[] vb, int[] getWH) {
        int duration = -1;
        if (mEnableHardwareDecoder) {
            ReadVideoInfo frameInfo = media.getVideoData(liveStreamId, mFrameData);
            if (frameInfo.getDataLength() > 0) {
                int ret = mHardwareDecoder.decodeH264Frame(mFrameData, (int) frameInfo.getDataLength(), frameInfo.getTimestamp(), mYUVBuffer);
                if (ret > 0) {
                    int yLen = ret * 2 / 3;
                    int uvLen = ret / 6;

                    System.arraycopy(mYUVBuffer, 0, ya, 0, yLen);
                    if (mHardwareDecoder.getCurrentColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        for (int i = 0; i < uvLen; i++) {
                            ub[i] = mYUVBuffer[yLen + i * 2];
                            vb[i] = mYUVBuffer[yLen + i * 2 + 1];
                        }
                    } else {
                        System.arraycopy(mYUVBuffer, yLen, ub, 0, uvLen);
                        System.arraycopy(mYUVBuffer, yLen + uvLen, vb, 0, uvLen);
                    }

                    // The size is reported only when a frame was decoded.
                    getWH[0] = videoWidth;
                    getWH[1] = videoHeight;
                }
            }
            // The frame timestamp is returned as the duration even when no data was read.
            duration = (int)frameInfo.getTimestamp();
        } else {
            // The software path fills the planes and size directly; a return of 999 is reported to
            // the listener as TIME_UP.
            duration = media.getVideoDecodedData(liveStreamId, mDecodeId, ya, ub, vb, getWH);
            if (999 == duration && null != mLinkCameraStatusListener) {
                mLinkCameraStatusListener.linkFailed(TIME_UP_ERROR);
            }
        }
        
        return duration;
    }
}
