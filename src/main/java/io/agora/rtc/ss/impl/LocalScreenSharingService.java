package io.agora.rtc.ss.impl;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.ScreenCaptureParameters;
import io.agora.rtc.internal.ExternalScreenSharingCallback;

/**
 * Bound service, in the app's own process, that runs screen sharing into the app's engine. The
 * client passes the capture parameters in the bind intent, then hands over the engine and the
 * callback through the binder and drives sharing with direct calls.
 */
public class LocalScreenSharingService extends Service {
    private static final String LOG_TAG = LocalScreenSharingService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 55432;

    private ScreenSharing mScreenSharing;
    private ScreenCaptureParameters mScreenCaptureParameters;
    private volatile ExternalScreenSharingCallback mCallback;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LocalScreenSharingService getService() {
            return LocalScreenSharingService.this;
        }
    }

    @Override
    public void onCreate() {
        mScreenSharing = new ScreenSharing(getApplicationContext(), null);
        mScreenSharing.setResultCallback(new ScreenSharing.ResultCallback() {
            @Override
            public void onResult(int event, int error) {
                ExternalScreenSharingCallback callback = mCallback;
                if (callback != null) {
                    callback.onExtenalScreenCaptureEvent(event, error);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        mScreenCaptureParameters = (ScreenCaptureParameters) intent.getSerializableExtra("capture_params");
        return mBinder;
    }

    public void setExternalScreenSharingCallback(ExternalScreenSharingCallback callback) {
        mCallback = callback;
    }

    public void setRtcEngine(RtcEngine engine) {
        mScreenSharing.setRtcEngine(engine);
    }

    /**
     * Asks for the user's consent and, once given, captures with the parameters of the bind
     * intent; the service runs in the foreground meanwhile.
     */
    public void startCapture() {
        Log.d(LOG_TAG, "startCapture");
        mScreenSharing.init(mScreenCaptureParameters);
        mScreenSharing.startCapture();
        startForeground(NOTIFICATION_ID, getForeNotification());
    }

    public void stopCapture() {
        stopForeground(true);
        mScreenSharing.stopCapture();
    }

    public void enableScreenCapture(boolean enabled) {
        mScreenSharing.enableScreenCapture(enabled);
    }

    public void enableAudioCapture(boolean enabled) {
        mScreenSharing.enableAudioCapture(enabled);
    }

    /**
     * Applies the new video parameters, which then stand for the session.
     */
    public void updateVideoCaptureParameters(ScreenCaptureParameters.VideoCaptureParameters parameters) {
        mScreenSharing.updateVideoCaptureParameters(parameters);
        mScreenCaptureParameters.videoCaptureParameters = parameters;
    }

    private Notification getForeNotification() {
        String title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        Notification notification = new NotificationCompat.Builder(this,
                NotificationHelper.generateChannelId(getApplication(), NOTIFICATION_ID))
                .setContentTitle(title)
                .setContentText(title)
                .setSmallIcon(getApplicationInfo().icon)
                .build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScreenSharing.destroy();
    }
}
