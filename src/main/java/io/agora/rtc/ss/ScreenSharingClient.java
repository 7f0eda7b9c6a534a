/*
 * Starts, adjusts and stops screen capture for an RtcEngine through one process-wide client. It
 * uses either an in-process service reached by a local binder or a separate service reached over
 * the IScreenSharing interface. The static entry points all go through getInstance, so every
 * caller shares the bound service references, the last Context, the current capture parameters and
 * the callback. A start stores parameters and callback, then binds a service whose connection
 * callback either hands over the engine or registers mNotification, and then begins capture. Later
 * updates compare against the stored parameters and forward only changes. stop tears down
 * whichever services are bound and unbinds with the Context from the last start.
 */
package io.agora.rtc.ss;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.ScreenCaptureParameters;
import io.agora.rtc.ScreenCaptureParameters.VideoCaptureParameters;
import io.agora.rtc.internal.ExternalScreenSharingCallback;
import io.agora.rtc.internal.Logging;
import io.agora.rtc.ss.aidl.INotification;
import io.agora.rtc.ss.aidl.IScreenSharing;
import io.agora.rtc.ss.impl.LocalScreenSharingService;
import io.agora.rtc.ss.impl.ScreenSharingService;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class ScreenSharingClient {

    private static final String VERSION = "1.0";
    private static final String TAG = ScreenSharingClient.class.getSimpleName();
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ScreenSharingClient mInstance = null;
    /**
     * Set by startScreenCapture and by both startExternalScreenSharing overloads, but not by
     * startLocalScreenSharing itself; stop unbinds with it, so it must be the Context the
     * connections were bound on.
     */
    private Context context;
    /**
     * Parameters of the last parameter-taking start, later changed in place by updates; while
     * null, updates log an error and return.
     */
    private ScreenCaptureParameters mCurrentParameters = null;
    private ExternalScreenSharingCallback mExternalCallback = null;
    private RtcEngine mRtcEngine = null;

    private ScreenSharingClient() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The unsynchronized first check keeps later calls lock-free; the second check inside the lock
     * stops two threads that both saw null from creating two instances.
     */
    public static ScreenSharingClient getInstance() {
        if (mInstance == null) {
            synchronized (ScreenSharingClient.class) {
                if (mInstance == null) {
                    mInstance = new ScreenSharingClient();
                }
            }
        }
        return mInstance;
    }


    private volatile boolean stopCalled = false;


    public void switchVideoSource() {

    }
    /**
     * Set by the connection callbacks when a service connects and cleared on disconnect or stop;
     * whether each is non-null is how the other methods tell which kind of service is live.
     */
    private static IScreenSharing mExternalScreenShareSvc = null;
    private ServiceConnection mExternalScreenShareConn = null;
    private static LocalScreenSharingService mLocalScreenShareSvc = null;
    private ServiceConnection mLocalScreenShareConn = null;
    /**
     * Binder stub given to the remote service on connect; it reads mExternalCallback at each
     * event, so events reach the callback of the latest start and are dropped while it is null.
     */
    private INotification mNotification = new INotification.Stub() {
        @Override
        public void onEvent(int event, int error) throws RemoteException {
            Log.d(TAG, "remote onEvent received: " + event + "error:" + error);
            Log.d(TAG, "onEvent: mExternalCallback != null ? " + (mExternalCallback != null));
            if (mExternalCallback != null)
                mExternalCallback.onExtenalScreenCaptureEvent(event, error);

        }
    };


    public static void startScreenCapture(Context context, RtcEngine engine, ScreenCaptureParameters parameters,
                                          ExternalScreenSharingCallback callback) {
        Logging.d("startScreenCapture :" + parameters.toString());
        // Stored here because startLocalScreenSharing does not set context, and stop needs it to
        // unbind.
        getInstance().context = context;
        getInstance().startLocalScreenSharing(context, engine, parameters, callback);
    }

    /**
     * Fixes out-of-range fields in place on the caller's object rather than rejecting it. For
     * example, framerate 0, width -1 with height 720, bitrate -5, contentHint 3, volume 150,
     * channels 0 and sampleRate 22050 become 15, 0 by 0, 0, 2, 100, 2 and 16000. A bitrate of -2
     * is kept, because only values at or below -3 are reset.
     */
    public void checkParameters(ScreenCaptureParameters params) {
        ScreenCaptureParameters.VideoCaptureParameters videoCaptureParameters = params.videoCaptureParameters;
        if (videoCaptureParameters.framerate <= 0) videoCaptureParameters.framerate = 15;
        if (videoCaptureParameters.width < 0 || videoCaptureParameters.height < 0) {
            videoCaptureParameters.width = 0;
            videoCaptureParameters.height = 0;
        }

        if (videoCaptureParameters.bitrate <= -3) videoCaptureParameters.bitrate = 0;

        if (videoCaptureParameters.contentHint < 0 || videoCaptureParameters.contentHint > 2) {
            videoCaptureParameters.contentHint = 2;
        }

        ScreenCaptureParameters.AudioCaptureParameters audioCaptureParameters = params.audioCaptureParameters;
        if (audioCaptureParameters.captureSignalVolume < 0 || audioCaptureParameters.captureSignalVolume > 100) {
            audioCaptureParameters.captureSignalVolume = 100;
        }
        if (audioCaptureParameters.channels < 1 || audioCaptureParameters.channels > 2) {
            audioCaptureParameters.channels = 2;
        }
        switch (audioCaptureParameters.sampleRate) {
            case 16000:
            case 32000:
            case 44100:
            case 48000:
                break;
            default:
                audioCaptureParameters.sampleRate = 16000;
                break;
        }
        Log.d(TAG, "checkParameters checked:  " + params.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLocalScreenSharing(Context context,
                                        RtcEngine engine,
                                        ScreenCaptureParameters parameters,
                                        ExternalScreenSharingCallback callback) {
        // Returns without touching stored state when there is nothing to capture, so a session
        // already running keeps going.
        if (parameters == null) return;
        if (!parameters.captureVideo && !parameters.captureAudio) return;
        // Normalizing before storing means mCurrentParameters and the bind extra both carry the
        // corrected values.
        checkParameters(parameters);
        mCurrentParameters = parameters;
        mExternalCallback = callback;
        mRtcEngine = engine;

        // A connected local service is torn down first; stop also stops and unbinds any remote
        // service, so a local start ends an external session too.
        if (mLocalScreenShareSvc != null) stop();

        mLocalScreenShareConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(TAG, "local onServiceConnected: " + Thread.currentThread().getName());
                LocalScreenSharingService.LocalBinder localBinder = (LocalScreenSharingService.LocalBinder) service;
                mLocalScreenShareSvc = localBinder.getService();
                // Callback and engine are handed over before startCapture so capture begins with
                // both in place; they are read from the fields at connect time, so values from a
                // later start win if it ran before the connect.
                mLocalScreenShareSvc.setExternalScreenSharingCallback(mExternalCallback);
                mLocalScreenShareSvc.setRtcEngine(mRtcEngine);
                mLocalScreenShareSvc.startCapture();
            }

            public void onServiceDisconnected(ComponentName arg0) {
                Log.d(TAG, "local onServiceDisconnected: ");
                // Only the reference is cleared; the connection itself stays bound until stop
                // unbinds it.
                mLocalScreenShareSvc = null;
            }
        };
        Intent bindIntent = new Intent(context, LocalScreenSharingService.class);
        bindIntent.putExtra("capture_params", this.mCurrentParameters);
        // BIND_AUTO_CREATE creates the service if needed; the rest of the start happens in
        // onServiceConnected once the bind completes.
        context.bindService(bindIntent, mLocalScreenShareConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlike the local start, this neither normalizes the parameters nor returns early on null or
     * on a request that captures nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startExternalScreenSharing(Context context,
                                           ScreenCaptureParameters parameters,
                                           ExternalScreenSharingCallback callback) {
        mCurrentParameters = parameters;
        mExternalCallback = callback;
        this.context = context;
        // With no remote service connected it binds and lets the connection start sharing; with
        // one connected it only calls startShare again, and the new parameters are stored here but
        // not sent to the service.
        if (mExternalScreenShareSvc == null) {
            Intent bindIntent = new Intent(context, ScreenSharingService.class);
            bindIntent.putExtra("capture_params", this.mCurrentParameters);
            context.bindService(bindIntent, externalConnection(), Context.BIND_AUTO_CREATE);
        } else {
            try {
                mExternalScreenShareSvc.startShare();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

    }

    /**
     * The connection both external forms bind with, made on the first bind and kept.
     */
    private ServiceConnection externalConnection() {
        if (mExternalScreenShareConn == null) mExternalScreenShareConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                // The callback is registered before startShare so mNotification is in place for
                // the share's events; a RemoteException is only logged, and the reference stays
                // set so stop still tries stopShare and unbind.
                mExternalScreenShareSvc = IScreenSharing.Stub.asInterface(service);
                try {
                    Log.d(TAG, "onServiceConnected: register callback");
                    mExternalScreenShareSvc.registerCallback(mNotification);
                    mExternalScreenShareSvc.startShare();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            public void onServiceDisconnected(ComponentName arg0) {
                Log.d(TAG, "onServiceDisconnected: ");
                mExternalScreenShareSvc = null;
            }
        };
        return mExternalScreenShareConn;
    }

    public static void updateScreenCaptureParameters(boolean captureVideo, boolean captureAudio, VideoCaptureParameters parameters) {
        getInstance().updateScreenCaptureParametersInternal(captureVideo, captureAudio, parameters);
    }

    /**
     * Needs an earlier start that stored parameters. Each capture flag is sent only when it
     * differs from the stored one, to the remote service if connected, else to the local one; the
     * stored flag changes even if neither is bound. For example, with captureVideo stored as true,
     * a call with false sends enableScreenCapture(false) once, and a repeat call with false sends
     * nothing.
     */
    public void updateScreenCaptureParametersInternal(boolean captureVideo, boolean captureAudio, VideoCaptureParameters videoCaptureParameters) {
        if (null == mCurrentParameters) {
            Log.e(TAG, "updateScreenCaptureParameters: CaptureParameter not set yet");
            return;
        }
        if (mCurrentParameters.captureVideo != captureVideo) {
            if (mExternalScreenShareSvc != null) {
                try {
                    mExternalScreenShareSvc.enableScreenCapture(captureVideo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (mLocalScreenShareSvc != null) {
                mLocalScreenShareSvc.enableScreenCapture(captureVideo);
            }
            mCurrentParameters.captureVideo = captureVideo;
        }

        // Same video normalization as checkParameters, applied to the caller's object before the
        // comparison, so a framerate of 0 compares as 15.
        if (videoCaptureParameters.framerate <= 0) videoCaptureParameters.framerate = 15;
        if (videoCaptureParameters.width < 0 || videoCaptureParameters.height < 0) {
            videoCaptureParameters.width = 0;
            videoCaptureParameters.height = 0;
        }
        if (videoCaptureParameters.bitrate <= -3) videoCaptureParameters.bitrate = 0;
        if (videoCaptureParameters.contentHint < 0 || videoCaptureParameters.contentHint > 2) {
            videoCaptureParameters.contentHint = 2;
        }

        Log.d(TAG, "updateScreenCaptureParametersInternal checked: " + videoCaptureParameters.toString());
        // Only the local service takes video parameters; IScreenSharing has no call for them.
        if (captureVideo && mLocalScreenShareSvc != null
                && !mCurrentParameters.videoCaptureParameters.equals(videoCaptureParameters)) {
            mLocalScreenShareSvc.updateVideoCaptureParameters(videoCaptureParameters);
            // A fresh copy is stored instead of the caller's object, so later changes the caller
            // makes to its object do not shift the baseline for the next comparison.
            mCurrentParameters.videoCaptureParameters = new VideoCaptureParameters();
            mCurrentParameters.videoCaptureParameters.bitrate = videoCaptureParameters.bitrate;
            mCurrentParameters.videoCaptureParameters.width = videoCaptureParameters.width;
            mCurrentParameters.videoCaptureParameters.height = videoCaptureParameters.height;
            mCurrentParameters.videoCaptureParameters.contentHint = videoCaptureParameters.contentHint;
            mCurrentParameters.videoCaptureParameters.framerate = videoCaptureParameters.framerate;
        }

        // Audio follows the same change-only rule as video, after any new video parameters have
        // been pushed.
        if (mCurrentParameters.captureAudio != captureAudio) {
            if (mExternalScreenShareSvc != null) {
                try {
                    mExternalScreenShareSvc.enableAudioCapture(captureAudio);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (mLocalScreenShareSvc != null) {
                mLocalScreenShareSvc.enableAudioCapture(captureAudio);
            }
            mCurrentParameters.captureAudio = captureAudio;
        }
    }

    /**
     * Sends join details and encoder settings as separate extras instead of
     * ScreenCaptureParameters and leaves mCurrentParameters untouched, so updates after this start
     * alone log an error and return.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startExternalScreenSharing(Context context, String appId, String accessToken, String channelName, int uid, VideoEncoderConfiguration vec) {
        this.context = context;
        Intent intent = new Intent(context, ScreenSharingService.class);
        intent.putExtra("app_id", appId);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("channel", channelName);
        intent.putExtra("uid", uid);
        intent.putExtra("width", vec.dimensions.width);
        intent.putExtra("height", vec.dimensions.height);
        intent.putExtra("frame_rate", vec.frameRate);
        intent.putExtra("bit_rate", vec.bitrate);
        intent.putExtra("orientation_mode", vec.orientationMode.getValue());
        context.bindService(intent, externalConnection(), Context.BIND_AUTO_CREATE);
    }

    public static void stopScreenCapture() {
        getInstance().stop();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stop() {
        stopCalled = true;
        if (mExternalScreenShareSvc != null) {
            try {
                // stopShare runs while mNotification is still registered; the finally clears the
                // reference even if either call throws, so the unbind below still runs.
                mExternalScreenShareSvc.stopShare();
                mExternalScreenShareSvc.unregisterCallback(mNotification);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                mExternalScreenShareSvc = null;
            }
        }

        if (mExternalScreenShareConn != null) {
            // context comes from the last start. The connection is dropped once unbound, so a
            // second stop has nothing to unbind and the next start makes a new one.
            context.unbindService(mExternalScreenShareConn);
            mExternalScreenShareConn = null;
        }

        // Local teardown stops capture and detaches the callback so no further events reach it,
        // then calls stopSelf before the connection is unbound below.
        if (mLocalScreenShareSvc != null) {
            mLocalScreenShareSvc.stopCapture();
            mLocalScreenShareSvc.setExternalScreenSharingCallback(null);
            mLocalScreenShareSvc.stopSelf();
            mLocalScreenShareSvc = null;
        }

        if (mLocalScreenShareConn != null) {
            context.unbindService(mLocalScreenShareConn);
            mLocalScreenShareConn = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void renewToken(String token) {
        // Only a remote service takes a new token; with none connected, including during a
        // local-only session, this logs an error and does nothing.
        if (mExternalScreenShareSvc != null) {
            try {
                mExternalScreenShareSvc.renewToken(token);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "screen sharing service not exist");
        }
    }

}
