package com.qiniu.pili.droid.streaming;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qiniu.pili.droid.streaming.av.common.PLFourCC;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import java.nio.ByteBuffer;

/**
 * Stand-in for the camera/streaming product's MediaStreamingManager (the product is absent here).
 * Its device is Android's: the camera (android.hardware.Camera: cameras, facing, orientation,
 * preview sizes, zoom, torch) and the microphone (AudioRecord), both as the platform provides
 * them. While the camera is open it makes one NV21 preview frame of the camera's preview size per
 * frame interval (a grey ramp that moves by one step a frame) and hands it to the preview callback
 * (and to the texture hook, with texture 0: the stand-in draws no texture);
 * while recording it reads one chunk of 44.1 kHz mono 16-bit PCM per chunk interval from the
 * microphone and hands it to the audio source callback. Frames and chunks are delivered on the
 * main looper. Encoding and streaming are not stood in: only frame-only capture is prepared.
 */
public class MediaStreamingManager {
    private static final String TAG = "MediaStreamingManager";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHUNK_BYTES = 2048;

    private final Context context;
    private final boolean videoMode;
    private final Handler device = new Handler(Looper.getMainLooper());
    private StreamingStateChangedListener stateListener;
    private StreamingSessionListener sessionListener;
    private StreamingPreviewCallback previewCallback;
    private AudioSourceCallback audioSourceCallback;
    private SurfaceTextureCallback surfaceTextureCallback;
    private CameraStreamingSetting cameraSetting;
    private MicrophoneStreamingSetting microphoneSetting;
    private boolean prepared;
    private boolean muted;
    private boolean previewMirror;
    private boolean nativeLogging;
    private ViewGroup focusRoot;
    private View focusIndicator;

    private Camera camera;
    private int rotation;
    private int frameCount;
    private AudioRecord recorder;

    public MediaStreamingManager(Context ctx, AVCodecType type) {
        context = ctx;
        videoMode = false;
    }

    public MediaStreamingManager(Context ctx, AspectFrameLayout afl, GLSurfaceView view, AVCodecType type) {
        context = ctx;
        videoMode = true;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        stateListener = listener;
    }

    public void setStreamingSessionListener(StreamingSessionListener listener) {
        sessionListener = listener;
    }

    public void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
        previewCallback = callback;
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        surfaceTextureCallback = callback;
    }

    /**
     * False when a setting asks for streaming, or a camera manager gets no camera setting. The
     * watermark and the streaming profile (the product's StreamingProfile) concern streaming only.
     */
    public boolean prepare(CameraStreamingSetting camSetting, MicrophoneStreamingSetting micSetting,
                           WatermarkSetting watermarkSetting, Object profile) {
        if ((videoMode && (camSetting == null || !camSetting.captureCameraFrameOnly))
                || micSetting == null || !micSetting.captureAudioFrameOnly) {
            return false;
        }
        cameraSetting = camSetting;
        microphoneSetting = micSetting;
        prepared = true;
        return true;
    }

    /**
     * Opens the camera (a camera manager) and reports READY, or OPEN_CAMERA_FAIL when the camera
     * permission is missing or no camera faces the set way.
     */
    public boolean resume() {
        if (!prepared) {
            return false;
        }
        if (videoMode && !openCamera(cameraSetting.getCameraFacingId())) {
            notifyState(StreamingState.OPEN_CAMERA_FAIL);
            return false;
        }
        notifyState(StreamingState.READY);
        return true;
    }

    public void pause() {
        closeCamera();
    }

    public void destroy() {
        closeCamera();
        stopMicrophoneRecording();
        prepared = false;
    }

    /**
     * Starts reading the microphone; AUDIO_RECORDING_FAIL when the record permission is missing.
     */
    public boolean startMicrophoneRecording() {
        if (!prepared || recorder != null) {
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            notifyState(StreamingState.AUDIO_RECORDING_FAIL);
            return false;
        }
        if (microphoneSetting.bluetoothSCOEnabled) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).startBluetoothSco();
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        recorder.startRecording();
        device.postDelayed(readChunk, chunkMillis());
        return true;
    }

    public void stopMicrophoneRecording() {
        if (recorder == null) {
            return;
        }
        device.removeCallbacks(readChunk);
        recorder.stop();
        recorder.release();
        recorder = null;
        if (microphoneSetting.bluetoothSCOEnabled) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).stopBluetoothSco();
        }
    }

    /**
     * While muted the chunks handed on are silence.
     */
    public void mute(boolean mute) {
        muted = mute;
    }

    /**
     * The frames' rotation follows the display's rotation from now on.
     */
    public void notifyActivityOrientationChanged() {
        if (camera != null) {
            rotation = frameRotation(cameraId(cameraSetting.getCameraFacingId()));
        }
    }

    public boolean turnLightOn() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean turnLightOff() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Focuses at a tap on the preview: the indicator view, when set, is shown centred there.
     */
    public void doSingleTapUp(int x, int y) {
        if (camera == null) {
            return;
        }
        if (focusIndicator != null && focusRoot != null) {
            focusIndicator.setX(x - focusIndicator.getWidth() / 2f);
            focusIndicator.setY(y - focusIndicator.getHeight() / 2f);
            focusIndicator.setVisibility(View.VISIBLE);
        }
        camera.autoFocus(null);
    }

    public void setFocusAreaIndicator(ViewGroup root, View indicator) {
        focusRoot = root;
        focusIndicator = indicator;
    }

    /**
     * Sets the zoom, clamped to the camera's largest.
     */
    public void setZoomValue(int zoom) {
        if (isZoomSupported()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    public int getMaxZoom() {
        return isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    public int getZoom() {
        return isZoomSupported() ? camera.getParameters().getZoom() : 0;
    }

    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /**
     * Reopens the preview on the camera facing that way; false when there is none.
     */
    public boolean switchCamera(CameraStreamingSetting.CAMERA_FACING_ID facingId) {
        if (camera == null || cameraId(facingId) < 0) {
            return false;
        }
        closeCamera();
        cameraSetting.setCameraFacingId(facingId);
        return openCamera(facingId);
    }

    /**
     * Mirrors the shown preview; the frames handed on are not mirrored.
     */
    public boolean setPreviewMirror(boolean mirror) {
        if (camera == null) {
            return false;
        }
        previewMirror = mirror;
        return true;
    }

    /**
     * Logs each frame and chunk handed on.
     */
    public void setNativeLoggingEnabled(boolean enabled) {
        nativeLogging = enabled;
    }

    /**
     * Filters and beauty are drawn on the shown preview only, which the stand-in does not draw;
     * the frames handed on are raw.
     */
    public void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE type) {
    }

    public void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting setting) {
    }

    /**
     * False when no camera is open or it has no such flash mode.
     */
    private boolean setFlashMode(String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    /**
     * States arrive later, on the main looper, as the product reports them from its own thread.
     */
    private void notifyState(final StreamingState state) {
        device.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onStateChanged(state, null);
                }
            }
        });
    }

    /**
     * The first camera facing that way; -1 when there is none (a third camera is never found).
     */
    private static int cameraId(CameraStreamingSetting.CAMERA_FACING_ID facingId) {
        int facing = facingId == CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int id = 0; facingId != CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_3RD
                && id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the camera, lets the session listener pick a preview size and starts the frames.
     */
    private boolean openCamera(CameraStreamingSetting.CAMERA_FACING_ID facingId) {
        int id = cameraId(facingId);
        if (id < 0 || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = sessionListener == null ? null
                : sessionListener.onPreviewSizeSelected(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
        rotation = frameRotation(id);
        camera.startPreview();
        if (surfaceTextureCallback != null) {
            Camera.Size preview = camera.getParameters().getPreviewSize();
            surfaceTextureCallback.onSurfaceCreated();
            surfaceTextureCallback.onSurfaceChanged(preview.width, preview.height);
        }
        device.postDelayed(makeFrame, 1000 / 30);
        return true;
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        device.removeCallbacks(makeFrame);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (surfaceTextureCallback != null) {
            surfaceTextureCallback.onSurfaceDestroyed();
        }
    }

    /**
     * How far the camera's picture is turned against the display: its mounting angle less the
     * display's rotation (a front camera, seen mirrored, turns the other way).
     */
    private int frameRotation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private long chunkMillis() {
        return CHUNK_BYTES / 2 * 1000L / SAMPLE_RATE;
    }

    private final Runnable makeFrame = new Runnable() {
        @Override
        public void run() {
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) (i < size.width * size.height ? (i % size.width + frameCount) : 128);
            }
            frameCount++;
            if (nativeLogging) {
                Log.v(TAG, "preview frame " + frameCount + ": " + size.width + "x" + size.height + ", rotation " + rotation);
            }
            if (previewCallback != null) {
                previewCallback.onPreviewFrame(frame, size.width, size.height, rotation, PLFourCC.FOURCC_NV21,
                        SystemClock.elapsedRealtimeNanos());
            }
            if (surfaceTextureCallback != null) {
                surfaceTextureCallback.onDrawFrame(0, size.width, size.height, new float[] {
                        previewMirror ? -1 : 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, previewMirror ? 1 : 0, 0, 0, 1});
            }
            if (camera != null) {
                device.postDelayed(this, 1000 / 30);
            }
        }
    };

    private final Runnable readChunk = new Runnable() {
        @Override
        public void run() {
            byte[] pcm = new byte[CHUNK_BYTES];
            int size = recorder.read(pcm, 0, pcm.length);
            if (muted) {
                pcm = new byte[CHUNK_BYTES];
            }
            if (nativeLogging) {
                Log.v(TAG, "audio chunk: " + size + " bytes");
            }
            if (size > 0 && audioSourceCallback != null) {
                audioSourceCallback.onAudioSourceAvailable(ByteBuffer.wrap(pcm), size, SystemClock.elapsedRealtimeNanos(), false);
            }
            if (recorder != null) {
                device.postDelayed(this, chunkMillis());
            }
        }
    };
}
