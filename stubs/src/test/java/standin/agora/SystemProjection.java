package standin.agora;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

/**
 * Stand-in for the system's media projection service: the projection token that the screen
 * capture consent dialog hands back when the user agrees. It is started by the app's
 * MediaProjection, stopped by it or by the system, and then tells the app.
 */
public class SystemProjection extends IMediaProjection.Stub {
    public volatile boolean started;
    public volatile boolean stopped;
    private IMediaProjectionCallback callback;

    /** The consent dialog's result data: the token as the projection extra. */
    public Intent consent() {
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", asBinder());
        return data;
    }

    @Override public void start(IMediaProjectionCallback cb) { callback = cb; started = true; }

    @Override public void stop() throws RemoteException {
        if (started && !stopped) {
            stopped = true;
            callback.onStop();
        }
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { }
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
