/*
 * Obtains Android screen-capture permission and turns it into a MediaProjection handed to a
 * listener, and relays configuration changes while capture runs. requestPermission starts an
 * invisible helper activity that shows the system consent screen and passes the result back
 * through onRequestResult. That call binds a local foreground service, and once the service
 * connects, the stored result becomes a MediaProjection for the RequestListener. The service
 * forwards each configuration change to the ConfigurationChangedListener, then posts a second,
 * empty Configuration 200 ms later on the manager's handler thread. The activity, the service and
 * the static helpers reach the manager only through the static instance field, which dispose
 * clears.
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
 * Implements ServiceConnection itself, so the same object passed to bindService is the one
 * unbindService needs in dispose.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionMgr implements ServiceConnection {

    private static final String TAG = "MediaProjectionMgr";

    /**
     * Fetched once from the application context; used both to build the consent intent and to turn
     * its result into a MediaProjection.
     */
    @NonNull private final MediaProjectionManager projectionManager;
    /**
     * The listeners are held weakly so this manager does not keep them alive; once one is
     * collected or cleared, the callbacks that need it return early.
     */
    @NonNull private final WeakReference<RequestListener> requestListenerRef;
    @NonNull private final WeakReference<ConfigurationChangedListener> configurationChangedListenerRef;
    /**
     * Static code reaches the handler only through this weak reference, so clearing it in dispose
     * makes later executeDisplayChange calls do nothing.
     */
    @NonNull private final WeakReference<Handler> handlerWeakRef;
    @NonNull private final Handler handler;
    /**
     * Points to the most recently constructed manager, replacing any earlier one. The activity and
     * service are created by Android, not by this class, so they read this field; it is null after
     * dispose.
     */
    @Nullable static private MediaProjectionMgr instance;

    public interface ScreenCaptureConfigFactory {
        Notification createNotification();
    }
    /**
     * Read by the service in onBind; when it is null or returns null, a default notification is
     * built instead.
     */
    @Nullable static private ScreenCaptureConfigFactory screenCaptureConfigFactory;
    public static void setConfigFactory(@Nullable ScreenCaptureConfigFactory factory) {
        screenCaptureConfigFactory = factory;
    }
    /**
     * Told when the consent intent is launched and when the manager is disposed.
     */
    @VisibleForTesting @Nullable static private ScreenCaptureActionListener captureActionListener;
    @VisibleForTesting public interface ScreenCaptureActionListener {
        void screenCaptureRequest();
        void dispose();
    }
    @VisibleForTesting public static void setCaptureActionListener(@Nullable ScreenCaptureActionListener actionListener) {
        captureActionListener = actionListener;
    }

    /**
     * True from requestPermission until onRequestResult, so repeated requests launch only one
     * helper activity.
     */
    private volatile boolean requesting = false;
    /**
     * Set on connect and cleared on disconnect; dispose calls unbindService only while it is true.
     */
    private volatile boolean serviceBinded = false;
    /**
     * Saved by onRequestResult and read in onServiceConnected to create the projection.
     */
    private int resultCode;
    @Nullable private Intent resultData = null;

    /**
     * Needs the application context from ContextUtils, otherwise getContext throws
     * IllegalStateException. Starts a dedicated "ScreenCapture" looper thread for delayed
     * display-change posts and publishes this object as the static instance.
     */
    public MediaProjectionMgr(@NonNull RequestListener requestListener,
                              @NonNull ConfigurationChangedListener configurationChangedListener) {
        projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        requestListenerRef = new WeakReference<>(requestListener);
        configurationChangedListenerRef = new WeakReference<>(configurationChangedListener);
        HandlerThread handlerThread = new HandlerThread("ScreenCapture");
        handlerThread.start();
        // The handler field keeps the Handler alive until dispose quits its looper.
        handler = new Handler(handlerThread.getLooper());
        handlerWeakRef = new WeakReference<>(handler);
        MediaProjectionMgr.instance = this;
    }

    /**
     * Returns the application context or throws IllegalStateException when none is set, so callers
     * never receive null.
     */
    @NonNull static Context getContext() {
        Context context = ContextUtils.getApplicationContext();
        if(null == context) {
            throw new IllegalStateException("context null");
        } else {
            return context;
        }
    }

    /**
     * A second call while a request is pending only logs a warning. The activity is started from
     * the application context, and Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from
     * a context that is not an activity.
     */
    void requestPermission() {
        MediaProjectionSource.logD(TAG, "requestPermission()");
        if(requesting) {
            MediaProjectionSource.logW(TAG, "mediaProjection request already sent. just waiting...");
            return;
        }
        requesting = true;
        Context context = getContext();
        Intent assistActivityIntent = new Intent(context, LocalScreenCaptureAssistantActivity.class);
        assistActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(assistActivityIntent);
    }

    /**
     * Clears requesting before checking the listener, so a later request is possible even when
     * nobody is listening. The result code is stored unchanged, so a cancelled request
     * (RESULT_CANCELED) is passed on too. Binding with BIND_AUTO_CREATE creates the service, whose
     * onBind enters the foreground before onServiceConnected asks for the projection.
     */
    void onRequestResult(int resultCode, Intent resultData) {
        MediaProjectionSource.logD(TAG, "onRequestSuccess()");
        RequestListener requestListener = requestListenerRef.get();
        requesting = false;
        if(null == requestListener) { return; }
        Context context = getContext();
        // bring up inner service for android platform screen capturer
        Intent serviceIntent = new Intent(context, LocalScreenSharingService.class);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    /**
     * Clears the listeners first so late callbacks return early. Quitting the looper drops pending
     * display-change posts. It unbinds only if bound, then clears the static instance so the
     * activity and service stop reaching this object, and finally notifies the test listener.
     */
    void dispose() {
        requestListenerRef.clear();
        configurationChangedListenerRef.clear();
        if(handlerWeakRef.get() != null) {
            handlerWeakRef.get().getLooper().quit();
        }
        handlerWeakRef.clear();
        if(serviceBinded) {
            getContext().unbindService(this);
        }
        MediaProjectionMgr.instance = null;
        if(captureActionListener != null) {
            captureActionListener.dispose();
        }
    }

    /**
     * Marks the service as bound even when the listener is gone, so dispose still unbinds it. The
     * projection is then built from the result saved by onRequestResult.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MediaProjectionSource.logD(TAG, "local onServiceConnected");
        RequestListener requestListener = requestListenerRef.get();
        serviceBinded = true;
        if(null == requestListener) { return; }
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        requestListener.onProjectionResult(mediaProjection);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MediaProjectionSource.logD(TAG, "local onServiceDisconnected");
        // After this, dispose no longer calls unbindService.
        serviceBinded = false;
    }

    /**
     * Helper activity whose only job is to launch the system consent screen and return its result
     * to the manager.
     */
    public static class LocalScreenCaptureAssistantActivity extends Activity {
        public final static int MEDIA_PROJECTION_REQUEST_CODE = 1001;
        /**
         * Captured in onCreate so onActivityResult can reach the manager without holding it
         * strongly.
         */
        WeakReference<MediaProjectionMgr> mgrWeakReference;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Runs only on API 26 and before super.onCreate. Its result is only logged, so a
            // failed reflection does not stop the request.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                boolean isFixOk = fixOrientation();
                MediaProjectionSource.logD(TAG, "fixOrientation when Oren, result = " + isFixOk);
            }
            super.onCreate(savedInstanceState);
            // Asked for before any content is set. The window is then cut to 1×1 pixel at the
            // top-left, so the helper is barely visible while the consent screen is shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            request1Pixel(this);
            MediaProjectionMgr instance = MediaProjectionMgr.instance;
            // Without a live manager there is nowhere to deliver a result, so the helper closes
            // without asking.
            if(null == instance) {
                finish();
                return;
            }
            mgrWeakReference = new WeakReference<>(instance);
            Intent captureIntent = instance.projectionManager.createScreenCaptureIntent();
            MediaProjectionSource.logD(TAG, "start screen capture request");
            // The request code 1001 is checked again in onActivityResult to pick out this result.
            startActivityForResult(captureIntent, MEDIA_PROJECTION_REQUEST_CODE);
            if(captureActionListener != null) {
                captureActionListener.screenCaptureRequest();
            }
        }

        // Resets the activity's requested orientation to unspecified via reflection
        private boolean fixOrientation() {
            // Reads Activity's private mActivityInfo field by reflection. Any exception, such as a
            // missing field or denied access, is printed and reported as false.
            try {
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);
                ActivityInfo ai = (ActivityInfo) field.get(LocalScreenCaptureAssistantActivity.this);
                ai.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                field.setAccessible(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Forwards the result only for the matching request code and while the manager is still
         * reachable. The helper finishes in every case, so it never stays on screen.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            MediaProjectionMgr mgr = mgrWeakReference.get();
            if(MEDIA_PROJECTION_REQUEST_CODE == requestCode && null != mgr) {
                mgr.onRequestResult(resultCode, data);
            }
            finish();
        }

        /**
         * Pins the window to x=0, y=0 with width and height 1, which shrinks the helper to one
         * pixel.
         */
        private void request1Pixel(Activity activity) {
            Window window = activity.getWindow();
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0;
            params.y = 0;
            params.height = 1;
            params.width = 1;
            window.setAttributes(params);
        }
    }

    /**
     * Service used only through binding. Being bound keeps it alive, and onBind puts it in the
     * foreground with a notification while capture runs.
     */
    public static class LocalScreenSharingService extends Service {
        /**
         * Each startForeground call uses this fixed id, so a repeated onBind replaces the same
         * notification.
         */
        private final static int NOTIFICATION_ID = 12345678;
        private final static String CHANNEL_ID = "dummy_channel_id";

        /**
         * Registered at most once per service object and removed in onDestroy.
         */
        @Nullable private ConfigurationCallbacks componentCallbacks;

        /**
         * Registered on the service's context and forwards changes in the same way as the
         * service's own onConfigurationChanged override.
         */
        static class ConfigurationCallbacks implements ComponentCallbacks {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                if(MediaProjectionMgr.instance == null) { return; }
                ConfigurationChangedListener changedListener = MediaProjectionMgr.instance.configurationChangedListenerRef.get();
                if(changedListener == null) { return; }
                changedListener.onConfigurationChanged(newConfig);
                // After passing on the real configuration, schedules displayChangeRunnable 200 ms
                // later on the ScreenCapture thread.
                MediaProjectionMgr.executeDisplayChange(200);
            }

            @Override
            public void onLowMemory() { }
        }

        /**
         * Uses the factory's notification when there is one, else a default. On API 29 and later
         * it declares the media-projection foreground type. A startForeground failure is only
         * logged, so binding still succeeds. The plain Binder has no interface, because callers
         * only need the connection event.
         */
        @Override
        public @Nullable IBinder onBind(Intent intent) {
            MediaProjectionSource.logD(TAG, "onBind()");
            Notification notification = getNotification();
            if(notification == null) {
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
            if(null == componentCallbacks) {
                componentCallbacks = new ConfigurationCallbacks();
                registerComponentCallbacks(componentCallbacks);
            }
            return new Binder();
        }

        private @Nullable Notification getNotification() {
            if(screenCaptureConfigFactory == null) {
                return null;
            }
            return screenCaptureConfigFactory.createNotification();
        }

        /**
         * Title is the app label. The icon is the app icon if it decodes to a non-empty bitmap;
         * otherwise, or on any exception, the system default app icon is used. A channel is
         * created on API 26 and later, where notifications need one.
         */
        private Notification getDefaultNotification() {
            ApplicationInfo app = getApplicationContext().getApplicationInfo();
            String title = getApplicationContext().getPackageManager().getApplicationLabel(app).toString();
            int icon = app.icon;
            try {
                Bitmap iconBitMap = BitmapFactory.decodeResource(getApplicationContext().getResources(), icon);
                if (null == iconBitMap || iconBitMap.getByteCount() == 0) {
                    MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                    icon = android.R.mipmap.sym_def_app_icon;
                }
            } catch (Exception e) {
                MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                icon = android.R.mipmap.sym_def_app_icon;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
                final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT
            // alone. The empty Intent means the action opens nothing specific.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // setOngoing keeps the notification from being swiped away while the service is in the
            // foreground.
            Notification.Builder builder = new Notification.Builder(this)
                    .addAction(icon, title, pendingIntent)
                    .setContentText(title)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = builder.setChannelId(CHANNEL_ID);
            }

            return builder.build();
        }

        /**
         * Unregisters the callbacks so the application context no longer calls into this destroyed
         * service.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if(null != componentCallbacks) {
                unregisterComponentCallbacks(componentCallbacks);
                componentCallbacks = null;
            }
        }

        /**
         * Same forwarding as ConfigurationCallbacks: does nothing without a manager or listener,
         * otherwise passes the change on and schedules the delayed follow-up.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if(MediaProjectionMgr.instance == null) { return; }
            ConfigurationChangedListener changedListener = MediaProjectionMgr.instance.configurationChangedListenerRef.get();
            if(changedListener == null) { return; }
            changedListener.onConfigurationChanged(newConfig);
            MediaProjectionMgr.executeDisplayChange(200);
        }
    }

    /**
     * Receives the MediaProjection built in onServiceConnected, which runs only after the consent
     * result and the service binding.
     */
    interface RequestListener {
        void onProjectionResult(MediaProjection mediaProjection);
    }

    /**
     * Called directly with each real configuration, and again later with an empty Configuration
     * from displayChangeRunnable.
     */
    interface ConfigurationChangedListener {
        void onConfigurationChanged(@NonNull Configuration configuration);
    }

    /**
     * screen capturer APIs
     */
    interface IScreenCapture {
        void changeConfigurationAsync(@NonNull Configuration configuration);

        void changeCaptureFormatAsync(int width, int height);

        void changeCaptureFrameRate(int framerate);

        void dispose();

        boolean startCaptureMaybeAsync();

        void stopCaptureAndBlockUntilStopped();
    }

    /**
     * audio capturer APIs
     */
    interface IAudioCapture {

        boolean startRecording();

        void stopRecording();
    }

    /**
     * One shared static Runnable. It reads instance when it runs rather than when it is posted, so
     * a post that outlives dispose finds null and does nothing.
     */
    private final static Runnable displayChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if(instance == null) { return; }
            ConfigurationChangedListener changedListener = instance.configurationChangedListenerRef.get();
            if(changedListener == null) { return; }
            changedListener.onConfigurationChanged(new Configuration());
        }
    };

    /**
     * The delay is in milliseconds; for example, 200 runs the runnable about 200 ms later on the
     * ScreenCapture thread. Once dispose has cleared the instance or the handler reference, the
     * call is dropped.
     */
    private static void executeDisplayChange(int delayed) {
        if(instance == null) { return; }
        Handler handler = instance.handlerWeakRef.get();
        if(handler == null) { return; }
        handler.postDelayed(displayChangeRunnable, delayed);
    }

    public interface AudioFrameListener {
        /**
         * Called when an audio cache buffer is ready.
         *
         * @param audioBuffer The raw audio buffer.
         */
        void onCacheBufferReady(ByteBuffer audioBuffer);

        /**
         * Gets the audio data that is being recorded.
         *
         * @param size The number of bytes recorded.
         */
        void onDataIsRecorded(int size);
    }

    /**
     * Error callbacks for initialising, starting and running audio recording; only the start error
     * also carries an AudioCapture error code.
     */
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioCapture.AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }
}
