package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.RtspClient;
import cn.priladex.avd.VideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native RTSP client behind RtspClient: it plays a source of the stand-in
 * LiveServer, whose frames go to the renderer the Java code hands it.
 */
@Implements(value = RtspClient.class, isInAndroidSdk = false)
public class ShadowRtspClient {
    @RealObject
    private RtspClient client;
    String url;
    long render;

    @Implementation
    protected static long nativecreate() {
        return ShadowAVDEngine.newHandle(RtspClient.class);
    }

    /** A client destroyed while playing stops. */
    @Implementation
    protected static void nativedestroy(long handle) {
        LiveServer.rtspClients.removeIf(c -> handle == (long) ReflectionHelpers.getField(c.client, "nativeobj"));
        ShadowAVDEngine.freeHandle(handle);
    }

    /** The server refuses an unknown source, and a source's user and password when they differ. */
    @Implementation
    protected int nativestart(String uri, String username, String password) {
        if (null != url) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (!LiveServer.rtspSources.containsKey(uri)) {
            return ErrorCode.Err_Not_Found;
        }
        String credentials = LiveServer.rtspSources.get(uri);
        if (null != credentials && !credentials.equals(username + ":" + password)) {
            return ErrorCode.Err_Unauthorized;
        }
        url = uri;
        LiveServer.rtspClients.add(this);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativestop() {
        if (null == url) {
            return ErrorCode.Err_Wrong_Status;
        }
        url = null;
        LiveServer.rtspClients.remove(this);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetRender(long nativerender) {
        if (!(ShadowAVDEngine.fromHandle(nativerender) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        render = nativerender;
        return ErrorCode.AVD_OK;
    }
}
