/*
 * Draws decoded I420 frames with OpenGL ES 2.0 and can save the last drawn one as a JPEG. The
 * owner sizes the planes with setStreamDecoder and supplies a stream id and a RenderYUVFrame. Each
 * onDrawFrame clears to the background colour, lets the RenderYUVFrame fill the planes, uploads
 * them as three luminance textures and draws a full-view quad. The first frame after a stream id
 * is set posts linkSucces through the handler. The planes and frame size are shared between the
 * draw thread and callers, and the synchronized methods guard them with this object's monitor.
 * onSurfaceCreated must run before drawing, because it builds the program and the textures.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.taltavik.rvs.viewer.Media;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the live stream of a GLMediaView. On each frame it asks the view for the next I420 frame,
 * uploads its three planes as luminance textures and draws them over the whole view through a
 * YUV-to-RGB shader; until a frame comes, the view shows the background colour.
 */
public class GLMediaViewRender implements GLSurfaceView.Renderer {

    /**
     * Fills the renderer's Y, U and V planes with the next frame, and wh with its width and
     * height; wh[0] stays 0 when there is no frame.
     */
    public interface RenderYUVFrame {
        /**
         * onDrawFrame ignores the returned int; only wh[0] > 0 counts as a delivered frame.
         */
        int onRenderData(byte[] y, byte[] u, byte[] v, int[] wh);
    }

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    // Full-range BT.601, the same conversion as rawByteArray2RGBABitmap2's.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTex, vTexCoord).r;\n"
            + "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * Four vertices, each x, y, u, v. Positions span clip space from -1 to 1, and texture v is
     * flipped (top y = 1 gets v = 0), so the plane's first row shows at the top.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final Handler handler;
    private RenderYUVFrame yuvDataRender;
    private GLMediaView.LinkCameraStatusListener linkCameraStatusListener;
    /**
     * A value <= 0 makes onDrawFrame stop after clearing.
     */
    private long liveStreamId;
    /**
     * Set on the first delivered frame, so linkSucces is posted once per stream id.
     */
    private boolean linkReported;

    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;
    private final int[] frameSize = new int[2];
    /**
     * Size of the last delivered frame; 0 means none. It survives draws with no new frame, so the
     * previous planes are drawn again.
     */
    private int frameWidth;
    private int frameHeight;

    private float red;
    private float green;
    private float blue;
    private float alpha = 1f;

    private int program;
    private final int[] textures = new int[3];
    /**
     * The buffer is direct and in native byte order because glVertexAttribPointer reads vertex
     * data from native memory; 16 floats take 64 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    public GLMediaViewRender(Context context, long initialLiveStreamId, Media media, Handler handler) {
        this.liveStreamId = initialLiveStreamId;
        this.handler = handler;
        // put() leaves the position at the end, so it is rewound to the first float.
        quad.position(0);
    }

    public void setYuvDataRender(RenderYUVFrame render) {
        yuvDataRender = render;
    }

    public void setOnLinkCameraStatusListener(GLMediaView.LinkCameraStatusListener listener) {
        linkCameraStatusListener = listener;
    }

    /**
     * Sizes the I420 planes for frames of width x height; 0, 0 empties them and drops the frame.
     */
    public synchronized void setStreamDecoder(int width, int height) {
        if (width > 0 && height > 0) {
            // Chroma planes are half size, rounded up for odd sizes: 641 x 481 gives 321 x 241 =
            // 77361 bytes each.
            int chroma = ((width + 1) / 2) * ((height + 1) / 2);
            yPlane = new byte[width * height];
            uPlane = new byte[chroma];
            vPlane = new byte[chroma];
        } else {
            yPlane = null;
            uPlane = null;
            vPlane = null;
        }
        // The old frame size is dropped, so nothing is drawn from the new planes until a frame
        // fills them.
        frameWidth = 0;
        frameHeight = 0;
    }

    /**
     * The stream to draw; the first frame of a new stream reports linkSucces.
     */
    public synchronized void setLiveStreamId(long streamId) {
        liveStreamId = streamId;
        linkReported = false;
    }

    /**
     * With the planes gone, onDrawFrame returns after clearing, so only the background shows.
     */
    public void clear() {
        setStreamDecoder(0, 0);
    }

    /**
     * The values are read by the next onDrawFrame; glClearColor clamps them to the range 0 to 1.
     */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Texture 0 holds Y, 1 holds U and 2 holds V, matching the units used in drawFrame.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // OpenGL ES 2.0 needs CLAMP_TO_EDGE and no mipmaps for non-power-of-two sizes such as
            // 641 x 481, and LINEAR filtering stretches the half-size chroma over the quad.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The frame is stretched to the whole view, whatever its aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Clearing comes before the early return, so the background colour shows while there is no
        // stream or frame.
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (liveStreamId <= 0 || yPlane == null || yuvDataRender == null) {
            return;
        }
        // Zeroing the size first lets the code tell a delivered frame from a call that delivered
        // nothing.
        frameSize[0] = 0;
        frameSize[1] = 0;
        yuvDataRender.onRenderData(yPlane, uPlane, vPlane, frameSize);
        if (frameSize[0] > 0) {
            frameWidth = frameSize[0];
            frameHeight = frameSize[1];
            if (!linkReported) {
                linkReported = true;
                // The listener is copied into a final local, as the Runnable needs, and that copy
                // is the listener it calls, even if setOnLinkCameraStatusListener replaces the
                // field before the Runnable runs.
                final GLMediaView.LinkCameraStatusListener listener = linkCameraStatusListener;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.linkSucces();
                        }
                    });
                }
            }
        }
        if (frameWidth > 0) {
            drawFrame();
        }
    }

    private void drawFrame() {
        // Chroma sizes are rounded up like the planes in setStreamDecoder: a width of 641 gives
        // 321.
        int chromaWidth = (frameWidth + 1) / 2;
        int chromaHeight = (frameHeight + 1) / 2;
        GLES20.glUseProgram(program);
        uploadPlane(0, "yTex", yPlane, frameWidth, frameHeight);
        uploadPlane(1, "uTex", uPlane, chromaWidth, chromaHeight);
        uploadPlane(2, "vTex", vPlane, chromaWidth, chromaHeight);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // The stride is 16 bytes, one vertex of four floats; position starts at float 0 and the
        // texture coordinate at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // A strip of four vertices makes two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadPlane(int unit, String sampler, byte[] plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Plane rows are tightly packed, and widths such as 321 are not multiples of the default
        // 4-byte unpack alignment.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Only width * height bytes are wrapped, so a frame smaller than the planes uploads just
        // its own bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane, 0, width * height));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }

    /**
     * Writes the last drawn frame to the stream as a JPEG; nothing is written while there is no
     * frame.
     */
    public synchronized void rawByteArray2RGBABitmap2(FileOutputStream out) {
        // Nothing is drawn yet, or the planes were cleared, so nothing is written.
        if (frameWidth <= 0 || yPlane == null) {
            return;
        }
        int width = frameWidth;
        int height = frameHeight;
        int chromaWidth = (width + 1) / 2;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yPlane[row * width + col] & 0xff;
                // Each chroma sample covers 2 x 2 pixels: row 5, col 7 at width 641 gives 2 * 321
                // + 3 = 645.
                int chroma = (row / 2) * chromaWidth + col / 2;
                // & 0xff turns the signed byte into 0 to 255, and subtracting 128 centres the
                // chroma at 0.
                int u = (uPlane[chroma] & 0xff) - 128;
                int v = (vPlane[chroma] & 0xff) - 128;
                // Example: y = 100, u = 0, v = 50 gives r = round(170.1) = 170, g = round(64.3) =
                // 64, b = 100.
                int r = clamp(Math.round(y + 1.402f * v));
                int g = clamp(Math.round(y - 0.344f * u - 0.714f * v));
                int b = clamp(Math.round(y + 1.772f * u));
                // Alpha is fully opaque, and red, green and blue take bits 16 to 23, 8 to 15 and 0
                // to 7.
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // JPEG quality is 95. The bitmap is recycled right away because it is not kept after
        // writing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
