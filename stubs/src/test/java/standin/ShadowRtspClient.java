/*
 * nativestart puts a started client in LiveServer.rtspClients, and nativestop or nativedestroy
 * takes it out again. video() always hands the frame to the renderer handle, then to the video
 * capturer as a picture and as H.264 only when the matching flag is on. audio() likewise passes
 * PCM and AAC only as their flags allow.
 */
package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.RtspClient;
import cn.priladex.avd.VideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native RTSP client behind RtspClient: it plays a source of the stand-in
 * LiveServer, whose pictures go to the renderer the Java code hands it, and whose media go to the
 * capturers it hands it in the forms the callback flags select (pictures or H.264 bytes, PCM or
 * AAC bytes).
 */
@Implements(value = RtspClient.class, isInAndroidSdk = false)
public class ShadowRtspClient {
    @RealObject
    private RtspClient client;
    String url;
    long render;
    private ShadowFakeVideoCapturer videoCapture;
    private ShadowFakeAudioCapturer audioCapture;
    private boolean videoEncoded;
    private boolean videoYuv;
    private boolean audioEncoded;
    private boolean audioPcm;

    void video(VideoRenderer.I420Frame frame, byte[] h264) {
        ShadowVideoRenderer.render(render, frame);
        if (null != videoCapture && videoYuv) {
            videoCapture.send(frame);
        }
        if (null != videoCapture && videoEncoded) {
            videoCapture.send(h264);
        }
    }

    void audio(byte[] pcm, byte[] aac) {
        if (null != audioCapture && audioPcm) {
            audioCapture.feed("pcm", pcm);
        }
        if (null != audioCapture && audioEncoded) {
            audioCapture.feed("aac", aac);
        }
    }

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

    @Implementation
    protected int nativesetVideoCapture(long nativecapture) {
        videoCapture = ShadowFakeVideoCapturer.of(nativecapture);
        return null == videoCapture ? ErrorCode.Err_Invalid_Arg : ErrorCode.AVD_OK;
    }

    /** The audio capturer is the app's one FakeAudioCapturer. */
    @Implementation
    protected int nativesetAudioCapture(long nativecapture) {
        if (nativecapture != FakeAudioCapturer.instance().nativeCapture()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        audioCapture = Shadow.extract(FakeAudioCapturer.instance());
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeenableVideoCallbackEncoded(boolean callbackEncodedData) {
        videoEncoded = callbackEncodedData;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeenableVideoCallbackYUV(boolean callbackYUVData) {
        videoYuv = callbackYUVData;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeenableAudioCallbackEncoded(boolean callbackEncodedData) {
        audioEncoded = callbackEncodedData;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeenableAudioCallbackPCM(boolean callbackPcmData) {
        audioPcm = callbackPcmData;
        return ErrorCode.AVD_OK;
    }
}
