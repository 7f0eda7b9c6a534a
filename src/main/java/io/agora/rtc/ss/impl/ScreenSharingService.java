/*
 * Runs screen capture inside an Android bound service and sends its results to remote listeners.
 * onBind reads the capture parameters and, when an app id is present, creates an engine from the
 * intent's encoder extras, joins the channel and hands the engine to the ScreenSharing object
 * built in onCreate. Clients then call through the binder: startShare sets up capture with the
 * stored parameters and moves the service to the foreground, and stopShare undoes both. Events
 * from ScreenSharing are broadcast to each INotification callback registered through the binder.
 */
package io.agora.rtc.ss.impl;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.ScreenCaptureParameters;
import io.agora.rtc.internal.Logging;
import io.agora.rtc.ss.aidl.INotification;
import io.agora.rtc.ss.aidl.IScreenSharing;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Bound service that runs screen sharing for remote clients; each client passes its capture
 * parameters in the bind intent and then drives sharing through the IScreenSharing binder. An
 * engine cannot cross the binder, so a bind intent with an app id makes the service's own engine,
 * which joins the channel the intent names.
 */
public class ScreenSharingService extends Service {
    private static final String LOG_TAG = ScreenSharingService.class.getSimpleName();
    private ScreenSharing mScreenSharing;
    private RtcEngine mRtcEngine;
    private ScreenCaptureParameters screenCaptureParameters;

    /**
     * Capture starts first; the service is then moved to the foreground. The notification id is
     * the same number used to generate its notification channel.
     */
    private void startCapture() {
        mScreenSharing.startCapture();

        startForeground(55431, getForeNotification());
    }

    /**
     * The colour is set only from Lollipop on. FLAG_ONGOING_EVENT marks the notification as
     * ongoing, so the user cannot swipe it away while sharing runs.
     */
    public Notification getForeNotification() {
        String eventTitle = "Title";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.generateChannelId(getApplication(), 55431))
                .setContentTitle(eventTitle)
                .setContentText(eventTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(android.R.color.black));
        }

        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * This reverses startCapture: it leaves the foreground and removes the notification (true),
     * then stops capture.
     */
    private void stopCapture() {
        stopForeground(true);
        mScreenSharing.stopCapture();
    }

    public void onCreate() {
        // The engine comes with the bind intent, see onBind.
        mScreenSharing = new ScreenSharing(getApplicationContext(), mRtcEngine);
        // beginBroadcast returns the number of live callbacks and must be paired with
        // finishBroadcast. A RemoteException from one client is printed, and the loop goes on to
        // the remaining clients.
        mScreenSharing.setResultCallback(new ScreenSharing.ResultCallback() {
            @Override
            public void onResult(int event, int errorcode) {
                int N = mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).onEvent(event, errorcode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    public IBinder onBind(Intent intent) {
        // Each bind overwrites the stored parameters; without the "capture_params" extra or an
        // app id they become null and startShare will throw.
        screenCaptureParameters = (ScreenCaptureParameters) intent.getSerializableExtra(
                "capture_params");
        String appId = intent.getStringExtra("app_id");
        if (appId != null) {
            // The event handler is empty, so engine callbacks are ignored here.
            mRtcEngine = RtcEngine.create(getApplicationContext(), appId, new IRtcEngineEventHandler() {
            });
            VideoEncoderConfiguration config = new VideoEncoderConfiguration();
            // Missing extras fall back to width 0, height 0, frame rate 15 and bitrate 0.
            config.dimensions = new VideoEncoderConfiguration.VideoDimensions(intent.getIntExtra("width", 0),
                    intent.getIntExtra("height", 0));
            config.frameRate = intent.getIntExtra("frame_rate", 15);
            config.bitrate = intent.getIntExtra("bit_rate", 0);
            mRtcEngine.setVideoEncoderConfiguration(config);
            // The engine joins with the access token, the channel name, empty optional info and
            // the uid, which defaults to 0.
            mRtcEngine.joinChannel(intent.getStringExtra("access_token"), intent.getStringExtra("channel"), "",
                    intent.getIntExtra("uid", 0));
            mScreenSharing.setRtcEngine(mRtcEngine);
            // When the intent carries no parameters, they are copied from the encoder config. For
            // example, extras of 1280, 720 and no frame rate give a capture of 1280x720 at 15 fps.
            if (screenCaptureParameters == null) {
                screenCaptureParameters = new ScreenCaptureParameters();
                screenCaptureParameters.videoCaptureParameters.width = config.dimensions.width;
                screenCaptureParameters.videoCaptureParameters.height = config.dimensions.height;
                screenCaptureParameters.videoCaptureParameters.framerate = config.frameRate;
                screenCaptureParameters.videoCaptureParameters.bitrate = config.bitrate;
            }
        }
        return mBinder;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Capture is torn down first. The engine exists only if a bind supplied an app id, hence
        // the null check before leaving the channel.
        mScreenSharing.destroy();
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * RemoteCallbackList holds the remote listeners and drops any whose process has died.
     */
    private RemoteCallbackList<INotification> mCallbacks = new RemoteCallbackList<>();
    /****message binder*/
    private final IScreenSharing.Stub mBinder = new IScreenSharing.Stub() {
        @Override
        public void registerCallback(INotification cb) {
            Log.d(LOG_TAG, "registerCallback: ");
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }
        @Override
        public void unregisterCallback(INotification cb) {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        @Override
        public void startShare() {
            // The parameters come from the last onBind call. The exception propagates back to the
            // caller of startShare.
            if (screenCaptureParameters != null) {
                mScreenSharing.init(screenCaptureParameters);
                startCapture();
            } else {
                Logging.e("cannot find screen capture parameters in intent");
                throw new IllegalArgumentException("cannot find screen capture parameters in intent");
            }
        }

        @Override
        public void stopShare() {
            stopCapture();
        }

        @Override
        public void renewToken(String token) {
            // mRtcEngine is set only when a bind intent carried an app id.
            mRtcEngine.renewToken(token);
        }


        @Override
        public void enableScreenCapture(boolean enabled) throws RemoteException {
            // This forwards to ScreenSharing, which onCreate sets up before any bind.
            if (mScreenSharing != null) {
                mScreenSharing.enableScreenCapture(enabled);
            }
        }

        @Override
        public void enableAudioCapture(boolean enabled) throws RemoteException {
            if (mScreenSharing != null) {
                mScreenSharing.enableAudioCapture(enabled);
            }
        }

    };

}
