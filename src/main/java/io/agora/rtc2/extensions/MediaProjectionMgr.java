/*
 * Obtains a screen-capture MediaProjection for a requester and forwards configuration changes to a
 * listener. A call to requestService opens a 1-pixel assistant activity, which reads the static
 * instance, asks the system for capture consent and passes the answer back through
 * onRequestResult. On consent the manager binds a foreground service, and once it is connected the
 * stored result becomes a projection for the RequestListener. The service relays configuration
 * changes to the ConfigurationChangedListener and schedules a follow-up call on the manager's
 * "ScreenCapture" handler thread. The static instance, set by the latest constructor and cleared
 * by dispose, is the only link between the manager, the activity, the service and the delayed
 * runnable.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import io.agora.base.internal.ContextUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * This class is used to get media projection and register configuration change callback.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionMgr implements ServiceConnection {
    private static final String TAG = "MediaProjectionMgr";

    /**
     * The most recently constructed manager. The assistant activity, the service callbacks and the
     * delayed runnable reach the manager only through this field, and each returns early when it
     * is null.
     */
    @Nullable
    private static MediaProjectionMgr instance;

    /**
     * Process-wide hook, told when the consent request starts and when a manager is disposed.
     * Because it is static, it is shared by every manager.
     */
    @VisibleForTesting
    @Nullable
    private static ScreenCaptureActionListener captureActionListener;

    /**
     * Define a notification for the screen sharing process.
     */
    @Nullable
    private static ScreenCaptureConfigFactory screenCaptureConfigFactory;

    /**
     * Set screen capture event listener
     */
    @VisibleForTesting
    public static void setCaptureActionListener(@Nullable ScreenCaptureActionListener captureActionListener) {
        MediaProjectionMgr.captureActionListener = captureActionListener;
    }

    /**
     * Set screen capture config factory
     * @param screenCaptureConfigFactory The screen capture config factory
     */
    public static void setConfigFactory(@Nullable ScreenCaptureConfigFactory screenCaptureConfigFactory) {
        // The factory is read only in the service's onBind, so a factory set after binding takes
        // effect on the next binding.
        MediaProjectionMgr.screenCaptureConfigFactory = screenCaptureConfigFactory;
    }

    @NonNull
    private final MediaProjectionManager projectionManager;

    /**
     * Listeners are held weakly, so the manager never keeps them alive. Once one is collected,
     * results or configuration changes meant for it are dropped without notice.
     */
    @NonNull
    private final WeakReference<RequestListener> requestListenerRef;

    @NonNull
    private final WeakReference<ConfigurationChangedListener> configurationChangedListenerRef;

    /**
     * Cleared by dispose, so executeDisplayChange stops posting even though the handler field
     * still refers to the quit handler.
     */
    @NonNull
    private final WeakReference<Handler> handlerWeakRef;

    @NonNull
    private final Handler handler;

    /**
     * The consent result is kept from onRequestResult until onServiceConnected, because the
     * projection is created only after the foreground service is bound.
     */
    private int resultCode;
    @Nullable private Intent resultData = null;

    /**
     * Volatile because requestService may run on a different thread from the main-thread activity
     * and service callbacks that also change these flags.
     */
    private volatile boolean requesting = false;
    private volatile boolean serviceBinded = false;

    public MediaProjectionMgr(
            @NonNull RequestListener requestListener,
            @NonNull ConfigurationChangedListener configurationChangedListener) {
        // getContext throws IllegalStateException when no application context is set, which
        // happens before any thread is started.
        projectionManager = (MediaProjectionManager) getContext().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        requestListenerRef = new WeakReference<>(requestListener);
        configurationChangedListenerRef = new WeakReference<>(configurationChangedListener);
        HandlerThread handlerThread = new HandlerThread("ScreenCapture");
        handlerThread.start();
        // The handler field keeps it alive until dispose quits its looper, which ends the
        // "ScreenCapture" thread.
        handler = new Handler(handlerThread.getLooper());
        handlerWeakRef = new WeakReference<>(handler);
        // Overwrites any earlier manager. With two live managers, the activity and the service
        // serve only the newest one.
        instance = this;
    }

    /**
     * Uses the application context, so no activity is held. It throws instead of returning null,
     * so callers need no null check.
     */
    @NonNull
    static Context getContext() {
        Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("context null");
        }
        return context;
    }

    /**
     * request service for media projection result
     * @return always true, also when a request was already sent before.
     */
    boolean requestService() {
        MediaProjectionSource.logD(TAG, "requestService()");
        // Repeated calls while a request is pending start no second assistant activity; the flag
        // is cleared by a refusal, or in onServiceConnected after a usable result is present.
        if (requesting) {
            MediaProjectionSource.logD(TAG, "mediaProjection request already sent. just waiting...");
            return true;
        }

        requesting = true;
        Context context = getContext();
        Intent mediaProjectionRequestIntent =
                new Intent(context, LocalScreenCaptureAssistantActivity.class);
        // Required because the activity is started from the application context, not from an
        // activity.
        mediaProjectionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mediaProjectionRequestIntent);
        return true;
    }


    /**
     * Called by the assistant activity on the main thread. If the requester has been collected,
     * nothing changes and requesting stays true. On RESULT_OK it binds the service first and
     * stores the result afterwards; the connection callback arrives later through the main thread,
     * so it sees both fields.
     */
    void onRequestResult(int resultCode, Intent data) {
        MediaProjectionSource.logD(TAG, "onRequestSuccess()");
        RequestListener listener = requestListenerRef.get();
        if (listener == null) {
            return;
        }
        // A refusal is told to the listener as a null projection; it needs no foreground service.
        if (resultCode != Activity.RESULT_OK) {
            requesting = false;
            listener.onProjectionResult(null);
            return;
        }
        try {
            Context context = getContext();
            Intent serviceIntent = new Intent(context, LocalScreenSharingService.class);
            // BIND_AUTO_CREATE creates the service if needed, and its onBind moves it to the
            // foreground. A failure to bind is only printed, and requesting stays set.
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.resultCode = resultCode;
        this.resultData = data;
    }

    /**
     * Quitting the looper ends the thread and drops pending delayed display-change posts.
     * Unbinding happens only when a connection was reported. Clearing instance makes the activity,
     * the service callbacks and the runnable do nothing afterwards.
     */
    void dispose() {
        requestListenerRef.clear();
        configurationChangedListenerRef.clear();
        if (handlerWeakRef.get() != null) {
            handlerWeakRef.get().getLooper().quit();
        }
        handlerWeakRef.clear();
        if (serviceBinded) {
            getContext().unbindService(this);
        }
        instance = null;
        if (captureActionListener != null) {
            captureActionListener.dispose();
        }
    }

    /**
     * Runs on the main thread once the service is bound and in the foreground. The binder itself
     * is unused; the connection only signals that the stored consent result can now be turned into
     * a projection.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MediaProjectionSource.logD(TAG, "local onServiceConnected");
        RequestListener l = requestListenerRef.get();
        serviceBinded = true;
        // A connection with no stored result or no live requester only records the binding and
        // leaves requesting set.
        if (l == null || resultData == null) {
            return;
        }

        // Cleared before the projection is created, so a later requestService can open the consent
        // screen again even if creation throws.
        requesting = false;
        MediaProjection mediaProjection;
        try {
            mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
        } catch (Exception e) {
            e.printStackTrace();
            mediaProjection = null;
        }

        if (mediaProjection == null) {
            return;
        }

        l.onProjectionResult(mediaProjection);
    }


    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        MediaProjectionSource.logD(TAG, "local onServiceDisconnected");
        // Only the flag changes; the stored result and the listeners stay as they are.
        serviceBinded = false;
    }


    /**
     * The MEDIA_PROJECTION request needs an Activity, so this 1-pixel activity
     * requests the MEDIA_PROJECTION permission.
     */
    public static class LocalScreenCaptureAssistantActivity extends Activity {
        /**
         * Matched in onActivityResult so that only the consent result is forwarded.
         */
        public static final int MEDIA_PROJECTION_REQUEST_CODE = 1001;

        WeakReference<MediaProjectionMgr> mgrWeakReference;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // Runs only on API 26 exactly. It comes before super.onCreate so the orientation is
            // already unspecified when the framework's onCreate reads the activity info.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                boolean fixed = fixOrientation();
                MediaProjectionSource.logD(TAG, "fixOrientation when Oren, result = " + fixed);
            }
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            request1Pixel(this);
            // Read from the static field because an activity started by intent cannot be handed
            // the manager. With no manager, the activity finishes at once.
            MediaProjectionMgr mgr = MediaProjectionMgr.instance;
            if (mgr == null) {
                finish();
                return;
            }
            // Held weakly, so a manager collected while the consent screen is showing receives no
            // result.
            mgrWeakReference = new WeakReference<>(mgr);
            Intent mediaProjectionIntent = mgr.projectionManager.createScreenCaptureIntent();
            MediaProjectionSource.logD(TAG, "start screen capture request");
            // The consent answer comes back in onActivityResult. The hook is told the request
            // started right after the launch, not after the answer.
            startActivityForResult(mediaProjectionIntent, MEDIA_PROJECTION_REQUEST_CODE);
            if (captureActionListener != null) {
                captureActionListener.screenCaptureRequest();
            }
        }

        /**
         * set activity orientation as unspecified through reflection.
         *
         * @return true if successful fix, otherwise false if happened exception.
         */
        private boolean fixOrientation() {
            try {
                // Reflective access to a private framework field. Any failure, such as the field
                // being absent, is printed and reported as false.
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);
                ActivityInfo o = (ActivityInfo) field.get(this);
                o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                field.setAccessible(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            MediaProjectionMgr mgr = mgrWeakReference.get();
            // Results with another request code, or for a manager that has already been collected,
            // are ignored.
            if (requestCode == MEDIA_PROJECTION_REQUEST_CODE && mgr != null) {
                mgr.onRequestResult(resultCode, data);
            }
            // The activity finishes after every result, forwarded or not, so it never stays open.
            finish();
        }

        /**
         * Shrinks the window to 1 by 1 pixel at the top-left corner, so the activity covers no
         * visible area while the system consent dialog is shown.
         */
        private void request1Pixel(Activity activity) {
            Window window = activity.getWindow();
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0;
            params.y = 0;
            params.height = 1;
            params.width = 1;
            window.setAttributes(params);
        }
    }

    /**
     * Foreground service kept bound during screen sharing; forwards configuration changes.
     */
    public static class LocalScreenSharingService extends Service {
        /**
         * A fixed id, so a repeated startForeground replaces the same notification instead of
         * adding another.
         */
        private static final int NOTIFICATION_ID = 12345678;

        /**
         * Used only from API 26, both to create the channel and to tag the default notification.
         */
        private static final String CHANNEL_ID = "dummy_channel_id";

        @Nullable
        private ConfigurationCallbacks componentCallbacks;

        /**
         * Registered from onBind. It forwards each change the same way as the service's own
         * onConfigurationChanged, with the same null checks and the same delayed follow-up.
         */
        static class ConfigurationCallbacks implements ComponentCallbacks {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                if (instance == null) {
                    return;
                }
                ConfigurationChangedListener l = instance.configurationChangedListenerRef.get();
                if (l == null) {
                    return;
                }

                l.onConfigurationChanged(configuration);
                // Example: a rotation at time t gives the listener the real Configuration at once,
                // then an empty Configuration on the ScreenCapture thread about 200 ms later. Each
                // change posts its own run, so two changes 50 ms apart give two delayed runs.
                executeDisplayChange(200);
            }

            @Override
            public void onLowMemory() {
            }
        }

        @Nullable
        @Override
        public IBinder onBind(Intent arg) {
            MediaProjectionSource.logD(TAG, "onBind()");
            Notification notification = getNotification();
            if (notification == null) {
                notification = getDefaultNotification();
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                MediaProjectionSource.logE(TAG, "startForeground error: " + e.getMessage());
            }
            // Guarded so that repeated binds register the callbacks once. onDestroy unregisters
            // them and resets the field.
            if (null == componentCallbacks) {
                componentCallbacks = new ConfigurationCallbacks();
                registerComponentCallbacks(componentCallbacks);
            }
            // An empty Binder: the client needs only the connection, not an interface.
            return new Binder();
        }

        @Nullable
        private Notification getNotification() {
            // A missing factory and a factory that returns null both lead onBind to the default
            // notification.
            if (screenCaptureConfigFactory == null) {
                return null;
            }
            return screenCaptureConfigFactory.createNotification();
        }

        /**
         * Builds an ongoing notification from the app label and icon, with an action that opens an
         * empty Intent.
         */
        private Notification getDefaultNotification() {
            ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
            String name = getApplicationContext().getPackageManager().getApplicationLabel(applicationInfo).toString();
            int iconId = applicationInfo.icon;
            try {
                Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), iconId);
                // The platform default icon replaces an icon that decodes to null or to an empty
                // bitmap, and also one whose decoding throws.
                if (icon == null || icon.getByteCount() == 0) {
                    MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                    iconId = android.R.mipmap.sym_def_app_icon;
                }
            } catch (Exception e) {
                MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                iconId = android.R.mipmap.sym_def_app_icon;
            }

            // Notification channels exist from API 26. Creating a channel again with the same id
            // on each call updates the existing channel instead of adding a new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                        name, importance);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // on android 6.0 and above
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification.Builder builder =
                    new Notification.Builder(this).addAction(iconId, name, pendingIntent)
                            .setContentText(name)
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSmallIcon(iconId)
                            .setTicker(name)
                            .setWhen(System.currentTimeMillis());
            // On API 26 and above, the notification must name the channel created above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            return builder.build();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistered so the callbacks stop firing after the service is destroyed. The field
            // is reset to null so a later onBind on a new service object registers fresh
            // callbacks.
            if (null != componentCallbacks) {
                unregisterComponentCallbacks(componentCallbacks);
                componentCallbacks = null;
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (instance == null) {
                return;
            }
            ConfigurationChangedListener l = instance.configurationChangedListenerRef.get();
            if (l == null) {
                return;
            }

            l.onConfigurationChanged(newConfig);
            executeDisplayChange(200);
        }
    }

    /**
     * Static, so every manager posts the same runnable. It reads instance when it runs, so it
     * serves whichever manager is current and does nothing after dispose. It passes a fresh, empty
     * Configuration, not the one from the change.
     */
    private static final Runnable displayChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (MediaProjectionMgr.instance == null) {
                return;
            }
            ConfigurationChangedListener l = MediaProjectionMgr.instance.configurationChangedListenerRef.get();
            if (l == null) {
                return;
            }

            l.onConfigurationChanged(new Configuration());
        }
    };

    /**
     * Posts displayChangeRunnable after delay milliseconds on the manager's handler thread. It
     * returns without posting when no manager exists or when dispose has cleared the handler
     * reference.
     */
    private static void executeDisplayChange(int delay) {
        if (instance == null) {
            return;
        }
        Handler handler = instance.handlerWeakRef.get();
        if (handler == null) {
            return;
        }

        handler.postDelayed(displayChangeRunnable, delay);
    }

    /**
     * Interested when screen can be captured through projectionManager.getMediaProjection.
     */
    interface RequestListener {
        void onProjectionResult(MediaProjection projection);
    }

    /**
     * Interested in listening to configuration changes, such as screen orientation.
     */
    interface ConfigurationChangedListener {
        void onConfigurationChanged(@NonNull Configuration configuration);
    }

    /**
     * Indicates that application need to provide a screen capture config(such as notification)
     * to the system, for example, when the user shares the screen.
     */
    public interface ScreenCaptureConfigFactory {
        /**
         * This method tells the application that what screen capture config would be provided to
         * the system.
         * @return The notification.
         */
        Notification createNotification();
    }

    interface IScreenCapture {
        boolean startCaptureMaybeAsync();

        void stopCaptureAndBlockUntilStopped();

        void changeCaptureFormatAsync(int width, int height);

        void changeCaptureFrameRate(int frameRate);

        void dispose();

        void changeConfigurationAsync(@NonNull Configuration configuration);
    }

    interface IAudioCapture {
        boolean startRecording();

        void stopRecording();
    }

    /**
     * Callbacks for AudioRecord errors.
     */
    public interface AudioRecordErrorCallback {
        /**
         * Indicates that AudioRecord has failed to initialize.
         * @param errorMessage An error message.
         */
        void onWebRtcAudioRecordInitError(String errorMessage);

        /**
         * Indicates that AudioRecord has succeeded in initializing, but then failed to start recording.
         * @param errorCode The detailed error code.
         * @param errorMessage An error message.
         */
        void onWebRtcAudioRecordStartError(AudioCapture.AudioRecordStartErrorCode errorCode, String errorMessage);

        /**
         * Indicates that an error has occurred during recording.
         * @param errorMessage An error message.
         */
        void onWebRtcAudioRecordError(String errorMessage);
    }

    /**
     * The local captured audio will be notified here.
     */
    public interface AudioFrameListener {
        /**
         * Called when audio data has been captured.
         * @param bytesRead Audio data size
         */
        void onDataIsRecorded(int bytesRead);

        /**
         * Called when the cache buffer holding the audio data is ready.
         * @param directBuffer The audio source data that needs to be processed.
         */
        void onCacheBufferReady(ByteBuffer directBuffer);
    }

    /**
     * Listener for screen capture request and dispose actions.
     */
    @VisibleForTesting
    public interface ScreenCaptureActionListener {

        /**
         * Called when the screen capture request is started.
         */
        void screenCaptureRequest();

        /**
         * Called when the manager is disposed.
         */
        void dispose();
    }
}
