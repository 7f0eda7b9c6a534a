package standin;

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
 * Stand-in for the native AVDRecord: user records kept by the stand-in MediaServer, which takes
 * the recorded user's published streams of the kinds asked for while it records. It answers
 * through the listener the Java code hands it.
 */
@Implements(value = AVDRecord.class, isInAndroidSdk = false)
public class ShadowAVDRecord {
    private long listener;

    private static final class Record extends MediaServer.Job {
        final AVDRecord.MediaFileType fileType;
        final AVDRecord.RecordAudioType audio;
        final AVDRecord.RecordVideoType video;

        Record(AVDRecord.RecordInfo info) {
            super(info.getName(), info.getDescription(), info.getTags(), info.getUserId(), info.getRoomId());
            fileType = info.getFileType();
            audio = info.getAudioType();
            video = info.getVideoType();
        }

        /** The audio of the user, or of every member, and the user's camera or screen, as asked. */
        boolean wants(RoomServer.Stream stream) {
            boolean own = stream.ownerId.equals(get("userId"));
            if ("audio".equals(stream.kind)) {
                return AVDRecord.RecordAudioType.ra_user_all == audio
                        || (AVDRecord.RecordAudioType.ra_user_single == audio && own);
            }
            return AVDRecord.RecordVideoType.rv_none != video && own;
        }

        AVDRecord.RecordInfo info() {
            String url = "/records/" + get("roomId") + "/" + get("id") + "." + fileType.name().substring(3);
            return ReflectionHelpers.callConstructor(AVDRecord.RecordInfo.class,
                    ClassParameter.from(AVDRecord.MediaFileType.class, fileType),
                    ClassParameter.from(AVDRecord.RecordAudioType.class, audio),
                    ClassParameter.from(AVDRecord.RecordVideoType.class, video),
                    ClassParameter.from(AVDRecord.RecordStatus.class, AVDRecord.RecordStatus.values()[stage]),
                    ClassParameter.from(int.class, (int) bytes), ClassParameter.from(int.class, seconds()),
                    ClassParameter.from(String.class, get("id")), ClassParameter.from(String.class, get("name")),
                    ClassParameter.from(String.class, get("description")),
                    ClassParameter.from(String.class, get("tags")), ClassParameter.from(String.class, get("userId")),
                    ClassParameter.from(String.class, createTime), ClassParameter.from(String.class, get("roomId")),
                    ClassParameter.from(String.class, get("id").isEmpty() ? "" : url));
        }
    }

    private void answer(Consumer<AVDRecord.Listener> call) {
        Object found = ShadowAVDEngine.fromHandle(listener);
        if (found instanceof AVDRecord.Listener) {
            call.accept((AVDRecord.Listener) found);
        }
    }

    @Implementation
    protected static long nativegetAVDRecord() {
        return ShadowAVDEngine.newHandle(AVDRecord.class);
    }

    @Implementation
    protected long nativeCreateListener(AVDRecord.Listener l) {
        listener = ShadowAVDEngine.newHandle(l);
        return listener;
    }

    @Implementation
    protected void nativeFreeListener(long nativelistener) {
        ShadowAVDEngine.freeHandle(nativelistener);
    }

    /** The record is created, then records from now on. */
    @Implementation
    protected int nativecreateUserRecord(AVDRecord.RecordInfo info) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        Record record = new Record(info);
        int result = MediaServer.check(record);
        if (ErrorCode.AVD_OK == result) {
            MediaServer.add(MediaServer.records, "rec", record);
        }
        AVDRecord.RecordInfo created = record.info();
        answer(l -> l.onCreateUserRecord(result, created));
        if (ErrorCode.AVD_OK == result) {
            MediaServer.run(record);
            for (RoomServer.Stream stream : RoomServer.room(info.getRoomId()).streams.values()) {
                if (record.wants(stream)) {
                    stream.sinks.add(record.sink);
                    record.sources.add(stream);
                }
            }
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativestopRecord(String id) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        int result = MediaServer.stop(MediaServer.records.get(id));
        answer(l -> l.onStopRecord(result, id));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativegetRecordInfo(String id) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        Record record = (Record) MediaServer.records.get(id);
        AVDRecord.RecordInfo info = null == record ? null : record.info();
        answer(l -> l.onRecordInfo(null == info ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, info));
        return ErrorCode.AVD_OK;
    }

    /** info: JSON criteria on the record's id, name, description, tags, userId or roomId. */
    @Implementation
    protected int nativefindRecordInfos(int begin, int ncount, String info) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        List<MediaServer.Job> found;
        try {
            found = MediaServer.find(MediaServer.records, info);
        } catch (JSONException e) {
            return ErrorCode.Err_Invalid_Arg;
        }
        List<AVDRecord.RecordInfo> page = new ArrayList<>();
        for (MediaServer.Job record : MediaServer.page(found, begin, ncount)) {
            page.add(((Record) record).info());
        }
        answer(l -> l.onRecordInfos(ErrorCode.AVD_OK, begin, found.size(), page));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativedeleteRecord(String id) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        int result = MediaServer.delete(MediaServer.records.get(id));
        answer(l -> l.onDeleteRecord(result, id));
        return ErrorCode.AVD_OK;
    }
}
