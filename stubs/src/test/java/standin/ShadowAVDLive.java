/*
 * Robolectric shadow of AVDLive that answers each native call on the caller's thread through the
 * listener whose handle nativeCreateListener stored, and skips the callback when that handle does
 * not resolve to an AVDLive.Listener. Each call first needs ShadowAVDEngine to be working, acts on
 * MediaServer.lives, then returns AVD_OK; failures travel in the callback, except find criteria
 * that are not valid, which return Err_Invalid_Arg with no callback. Creation reports the live
 * before MediaServer.run, so onCreateUserLive sees it created, with zero seconds.
 */
package standin;

import cn.priladex.avd.AVDLive;
import cn.priladex.avd.AVDRecord;
import cn.priladex.avd.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native AVDLive: user lives kept by the stand-in MediaServer, published to the
 * urls the app gave or, where it gave none, to ones the server makes from the live's id. It
 * answers through the listener the Java code hands it.
 */
@Implements(value = AVDLive.class, isInAndroidSdk = false)
public class ShadowAVDLive {
    private long listener;

    private static final class Live extends MediaServer.Job {
        final AVDRecord.RecordAudioType audio;
        final AVDRecord.RecordVideoType video;
        final String publishurl;
        final String rtmpurl;
        final String hlsurl;

        Live(AVDLive.LiveInfo info) {
            super(info.getName(), info.getDescription(), info.getTags(), info.getUserId(), info.getRoomId());
            audio = info.getAudioType();
            video = info.getVideoType();
            publishurl = info.getPublishurl();
            rtmpurl = info.getRtmpurl();
            hlsurl = info.getHlsurl();
        }

        private String url(String given, String made) {
            return given.isEmpty() && !get("id").isEmpty() ? made : given;
        }

        AVDLive.LiveInfo info() {
            String rtmp = "rtmp://live.standin/" + get("roomId") + "/" + get("id");
            return ReflectionHelpers.callConstructor(AVDLive.LiveInfo.class,
                    ClassParameter.from(AVDRecord.RecordAudioType.class, audio),
                    ClassParameter.from(AVDRecord.RecordVideoType.class, video),
                    ClassParameter.from(AVDLive.LiveStatus.class, AVDLive.LiveStatus.values()[stage]),
                    ClassParameter.from(int.class, seconds()), ClassParameter.from(String.class, get("id")),
                    ClassParameter.from(String.class, get("name")),
                    ClassParameter.from(String.class, get("description")),
                    ClassParameter.from(String.class, get("tags")), ClassParameter.from(String.class, get("userId")),
                    ClassParameter.from(String.class, createTime), ClassParameter.from(String.class, get("roomId")),
                    ClassParameter.from(String.class, url(publishurl, rtmp)),
                    ClassParameter.from(String.class, url(rtmpurl, rtmp)),
                    ClassParameter.from(String.class, url(hlsurl, rtmp.replace("rtmp:", "http:") + ".m3u8")));
        }
    }

    private void answer(Consumer<AVDLive.Listener> call) {
        Object found = ShadowAVDEngine.fromHandle(listener);
        if (found instanceof AVDLive.Listener) {
            call.accept((AVDLive.Listener) found);
        }
    }

    @Implementation
    protected static long nativegetAVDLive() {
        return ShadowAVDEngine.newHandle(AVDLive.class);
    }

    @Implementation
    protected long nativeCreateListener(AVDLive.Listener l) {
        listener = ShadowAVDEngine.newHandle(l);
        return listener;
    }

    @Implementation
    protected void nativeFreeListener(long nativeL) {
        ShadowAVDEngine.freeHandle(nativeL);
    }

    /** The live is created, then goes on air. */
    @Implementation
    protected int nativecreateUserLive(AVDLive.LiveInfo info) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        Live live = new Live(info);
        int result = MediaServer.check(live);
        if (ErrorCode.AVD_OK == result) {
            MediaServer.add(MediaServer.lives, "live", live);
        }
        AVDLive.LiveInfo created = live.info();
        answer(l -> l.onCreateUserLive(result, created));
        if (ErrorCode.AVD_OK == result) {
            MediaServer.run(live);
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativestopLive(String liveId) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        int result = MediaServer.stop(MediaServer.lives.get(liveId));
        answer(l -> l.onStopLive(result, liveId));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativegetLiveInfo(String liveId) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        Live live = (Live) MediaServer.lives.get(liveId);
        AVDLive.LiveInfo info = null == live ? null : live.info();
        answer(l -> l.onLiveInfo(null == info ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, info));
        return ErrorCode.AVD_OK;
    }

    /** filter: JSON criteria on the live's id, name, description, tags, userId or roomId. */
    @Implementation
    protected int nativefindLiveInfos(int beginIndex, int count, String filter) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        List<MediaServer.Job> found;
        try {
            found = MediaServer.find(MediaServer.lives, filter);
        } catch (JSONException e) {
            return ErrorCode.Err_Invalid_Arg;
        }
        List<AVDLive.LiveInfo> page = new ArrayList<>();
        for (MediaServer.Job live : MediaServer.page(found, beginIndex, count)) {
            page.add(((Live) live).info());
        }
        answer(l -> l.onLiveInfos(ErrorCode.AVD_OK, beginIndex, found.size(), page));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativedeleteLive(String liveId) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        int result = MediaServer.delete(MediaServer.lives.get(liveId));
        answer(l -> l.onDeleteLive(result, liveId));
        return ErrorCode.AVD_OK;
    }
}
