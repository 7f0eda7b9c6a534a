/*
 * Obtains a screen-capture MediaProjection token and passes it to a listener, and forwards
 * configuration changes to a second listener. A request moves in stages. The constructor publishes
 * itself as the static instance, requestPermission binds LocalScreenSharingService, and onBind
 * puts that service in the foreground. onServiceConnected then starts
 * LocalScreenCaptureAssistantActivity, which shows the system capture prompt and hands the outcome
 * to onRequestResult. The activity and service are created by the platform, so they reach the
 * manager through the static instance. dispose clears that instance, after which results and
 * configuration changes are dropped.
 */
package io.agora.rtc2.extensions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import io.agora.base.internal.ContextUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionMgr implements ServiceConnection {
    private static final String TAG = "MediaProjectionMgr";
    /**
     * Most recently constructed manager, read by the assistant activity and the service. A new
     * construction replaces it and dispose sets it to null, so at most one manager receives
     * callbacks at a time.
     */
    private static @Nullable MediaProjectionMgr instance;

    /**
     * Hook notified when the assistant activity launches the capture prompt and when dispose runs;
     * it is not cleared by dispose.
     */
    @VisibleForTesting
    private static @Nullable ScreenCaptureActionListener captureActionListener;

    @VisibleForTesting
    public static void setCaptureActionListener(@Nullable ScreenCaptureActionListener captureActionListener) {
        MediaProjectionMgr.captureActionListener = captureActionListener;
    }

    /**
     * Read by the service in onBind; when it is null, or its createNotification returns null, the
     * service builds a default notification instead.
     */
    private static @Nullable ScreenCaptureConfigFactory screenCaptureConfigFactory;

    /**
     * Sets the configFactory for screen capture shared between the caller & foreground service
     *
     * @param factory the factory
     */
    public static void setConfigFactory(@Nullable ScreenCaptureConfigFactory factory) {
        MediaProjectionMgr.screenCaptureConfigFactory = factory;
    }

    private final @NonNull MediaProjectionManager projectionManager;
    /**
     * Set in requestPermission and reset only in onRequestResult, so repeated calls bind once and
     * then wait for the single pending result.
     */
    private volatile boolean requesting;
    /**
     * Weak references, so callers must keep their own strong references to the listeners; once a
     * listener is collected, its results are silently dropped.
     */
    private final @NonNull WeakReference<RequestListener> requestListenerRef;
    private final @NonNull WeakReference<ConfigurationChangedListener> configurationChangedListenerRef;

    public MediaProjectionMgr(
            @NonNull RequestListener requestListener,
            @NonNull ConfigurationChangedListener configurationChangedListener
    ) {
        this.requesting = false;
        // getContext throws IllegalStateException when no application context has been set, so
        // construction fails before any state is published.
        this.projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Listener
        this.requestListenerRef = new WeakReference<>(requestListener);
        this.configurationChangedListenerRef = new WeakReference<>(configurationChangedListener);
        // Singleton instance
        instance = this;
    }

    @NonNull
    static Context getContext() {
        final @Nullable
        Context context = ContextUtils.getApplicationContext();
        if (null == context) {
            throw new IllegalStateException("context null");
        }
        return context;
    }

    /**
     * Only binds the service here; the prompt starts later from onServiceConnected, so the service
     * is already in the foreground when capture begins.
     */
    void requestPermission() {
        MediaProjectionSource.logD(TAG, "requestPermission()");
        if (requesting) {
            MediaProjectionSource.logW(TAG, "mediaProjection request already sent. just waiting...");
            return;
        }
        requesting = true;
        final @NonNull Context context = getContext();
        final Intent intent = new Intent(context, LocalScreenSharingService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * requesting is reset before the listener check, so a later request can proceed even if this
     * result is discarded. getMediaProjection returns null when resultCode is not RESULT_OK, so a
     * denied prompt reaches the listener as null.
     */
    void onRequestResult(int resultCode, Intent resultData) {
        MediaProjectionSource.logD(TAG, "onRequestSuccess()");
        final @Nullable
        RequestListener listener = requestListenerRef.get();
        requesting = false;
        if (null == listener) {
            return;
        }
        final MediaProjection projection = projectionManager.getMediaProjection(resultCode, resultData);
        listener.onProjectionResult(projection);
    }

    /**
     * unbindService expects a connection bound earlier by requestPermission; the platform throws
     * IllegalArgumentException for a connection that is not bound.
     */
    void dispose() {
        requestListenerRef.clear();
        configurationChangedListenerRef.clear();
        getContext().unbindService(this);
        instance = null;
        if (captureActionListener != null) {
            captureActionListener.dispose();
        }
    }

    /**
     * Called once the bind completes. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context rather than from an activity.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MediaProjectionSource.logD(TAG, "local onServiceConnected");
        final @NonNull Context context = getContext();
        final Intent intent = new Intent(context, LocalScreenCaptureAssistantActivity.class);
        // Start assistant activity for getting token
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        MediaProjectionSource.logD(TAG, "local onServiceDisconnected");
    }

    /**
     * Interface for capture screen context
     */
    interface IScreenCapture {
        void changeConfigurationAsync(@NonNull Configuration configuration);

        void changeCaptureFormatAsync(int width, int height);

        void changeCaptureFrameRate(int frameRate);

        boolean startCaptureMaybeAsync();

        void stopCaptureAndBlockUntilStopped();

        void dispose();
    }

    /**
     * Interface for manage audio capture
     */
    interface IAudioCapture {
        boolean startRecording();

        void stopRecording();
    }

    /**
     * Record error callback interface,
     * so client can be notified of errors in audio recording
     */
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(
                AudioCapture.AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioFrameListener {
        void onDataIsRecorded(int bufferSize);
        void onCacheBufferReady(ByteBuffer byteBuffer);
    }

    /**
     * Exists only to call startActivityForResult, because the system capture prompt must be
     * launched from an activity; it finishes as soon as a result arrives.
     */
    public static class LocalScreenCaptureAssistantActivity extends Activity {
        public static final int MEDIA_PROJECTION_REQUEST_CODE = 1001;
        WeakReference<MediaProjectionMgr> mgrWeakReference;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // If the manager was disposed before this activity was created, it finishes without
            // showing the prompt.
            final MediaProjectionMgr mgr = instance;
            if (null == mgr) {
                finish();
                return;
            }
            mgrWeakReference = new WeakReference<>(mgr);

            // Request
            final Intent intent = mgr.projectionManager.createScreenCaptureIntent();
            MediaProjectionSource.logD(TAG, "start screen capture request");
            // The request code is checked in onActivityResult to match the prompt's result to this
            // request.
            startActivityForResult(intent, MEDIA_PROJECTION_REQUEST_CODE);
            if (captureActionListener != null) {
                captureActionListener.screenCaptureRequest();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            final @Nullable
            MediaProjectionMgr mgr = mgrWeakReference.get();
            if (requestCode == MEDIA_PROJECTION_REQUEST_CODE) {
                if (null != mgr) {
                    mgr.onRequestResult(resultCode, intent);
                }
            }
            finish();
        }
    }

    /**
     * Bound service that stays in the foreground while capture runs and relays configuration
     * changes to the current manager.
     */
    public static class LocalScreenSharingService extends Service {

        private static final int NOTIFICATION_ID = 12345678;
        private static final String CHANNEL_ID = "dummy_channel_id";
        private @Nullable
        ConfigurationCallbacks componentCallbacks;

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            MediaProjectionSource.logD(TAG, "onBind()");
            // The factory's notification is used when present; otherwise a notification built from
            // the app's label and icon is used.
            Notification mNotification = getNotification();
            if (mNotification == null) {
                startForeground(NOTIFICATION_ID, getDefaultNotification());
            } else {
                startForeground(NOTIFICATION_ID, mNotification);
            }

            // The null check keeps a repeated onBind from registering a second callback object.
            if (null == componentCallbacks) {
                componentCallbacks = new ConfigurationCallbacks();
                registerComponentCallbacks(componentCallbacks);
            }

            // A plain Binder with no interface; the connection only keeps the service alive and
            // signals readiness to onServiceConnected.
            return new Binder();
        }

        private @Nullable Notification getNotification() {
            if (screenCaptureConfigFactory == null) return null;

            return screenCaptureConfigFactory.createNotification();
        }

        /**
         * Builds a notification from the app label and icon. It falls back to the platform default
         * icon when the app icon cannot be decoded as a bitmap, when the decoded bitmap is empty,
         * or when decoding throws.
         */
        private Notification getDefaultNotification() {
            final ApplicationInfo info = getApplicationContext().getApplicationInfo();
            String appName = getApplicationContext().getPackageManager().getApplicationLabel(info).toString();
            int iconRes = info.icon;
            try {
                Bitmap iconBitMap = BitmapFactory.decodeResource(getApplicationContext().getResources(), iconRes);
                if (null == iconBitMap || 0 == iconBitMap.getByteCount()) {
                    MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                    iconRes = android.R.mipmap.sym_def_app_icon;
                }
            } catch (Exception e) {
                MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                iconRes = android.R.mipmap.sym_def_app_icon;
            }

            // Notification channels are mandatory from API 26; registering the same channel id
            // again does not create a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            PendingIntent contentIntent;
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
            // alone. The request code is 0 and the intent is empty, so tapping the action opens
            // nothing specific.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(this,
                        0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(this,
                        0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification.Builder builder = new Notification.Builder(this)
                    .addAction(iconRes, appName, contentIntent)
                    .setContentText(appName)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(iconRes)
                    .setTicker(appName)
                    .setWhen(System.currentTimeMillis());
            // From API 26 a notification without a channel id is not shown, so the builder gets
            // the channel created above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            return builder.build();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Undoes the registration made in onBind and nulls the field, so a later bind of a new
            // service instance registers again.
            if (null != componentCallbacks) {
                unregisterComponentCallbacks(componentCallbacks);
                componentCallbacks = null;
            }
        }

        /**
         * Both this override and the registered callbacks read the static instance at call time,
         * so after dispose or listener collection the change is ignored.
         */
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            final @Nullable
            MediaProjectionMgr mgr = instance;
            if (null == mgr) {
                return;
            }
            final @Nullable
            ConfigurationChangedListener listener = mgr.configurationChangedListenerRef.get();
            if (null == listener) {
                return;
            }
            listener.onConfigurationChanged(newConfig);
        }

        /**
         * Registered through registerComponentCallbacks, it applies the same instance and listener
         * lookup as the service override.
         */
        static class ConfigurationCallbacks implements ComponentCallbacks {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                final @Nullable
                MediaProjectionMgr mgr = instance;
                if (null == mgr) {
                    return;
                }
                final @Nullable ConfigurationChangedListener listener = mgr.configurationChangedListenerRef.get();
                if (null == listener) {
                    return;
                }
                listener.onConfigurationChanged(newConfig);
            }

            @Override
            public void onLowMemory() {
                // Nothing to do.
            }
        }
    }

    interface RequestListener {
        /**
         * Receives the token from onRequestResult, which is null when the user declines the
         * prompt.
         */
        void onProjectionResult(MediaProjection mediaProjection);
    }

    interface ConfigurationChangedListener {
        void onConfigurationChanged(@NonNull Configuration newConfig);
    }

    public interface ScreenCaptureConfigFactory {
        /**
         * Returning null makes the service fall back to its default notification.
         */
        Notification createNotification();
    }

    @VisibleForTesting
    public interface ScreenCaptureActionListener {
        /**
         * Called right after the assistant activity launches the system prompt.
         */
        void screenCaptureRequest();
        /**
         * Called at the end of the manager's dispose.
         */
        void dispose();
    }
}
