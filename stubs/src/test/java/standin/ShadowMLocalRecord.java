package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MLocalRecord;
import cn.priladex.avd.VideoRenderer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native local recorder of a room: a recorder takes the frames of the streams
 * selected on the stand-in RoomServer and writes them to its file, or hands them to the
 * StreamOutListener the Java code gave it. The file holds one record per frame: a byte 'V' or
 * 'A', the device id (writeUTF), the time stamp (long), for video the width and height (ints),
 * then the data length (int) and the raw I420 or PCM bytes.
 */
@Implements(value = MLocalRecord.class, isInAndroidSdk = false)
public class ShadowMLocalRecord {
    @RealObject
    private MLocalRecord record;
    private final Map<String, Recorder> recorders = new LinkedHashMap<>();
    private boolean watching;

    private final class Recorder {
        final String id;
        final DataOutputStream file;
        final MLocalRecord.StreamOutListener out;
        final Set<String> audioUsers = new HashSet<>();
        boolean allAudio;
        boolean withoutMe;
        final Map<RoomServer.Stream, Consumer<Object>> wired = new HashMap<>();

        Recorder(String id, DataOutputStream file, MLocalRecord.StreamOutListener out) {
            this.id = id;
            this.file = file;
            this.out = out;
        }

        boolean wantsAudio(RoomServer.Stream stream) {
            return "audio".equals(stream.kind) && (audioUsers.contains(stream.ownerId)
                    || (allAudio && !(withoutMe && stream.ownerId.equals(session().selfId()))));
        }

        void wire(RoomServer.Stream stream) {
            if (wired.containsKey(stream)) {
                return;
            }
            Consumer<Object> sink = frame -> write(stream.deviceId, frame);
            stream.sinks.add(sink);
            wired.put(stream, sink);
        }

        void write(String deviceId, Object frame) {
            long ts = frame instanceof VideoRenderer.I420Frame ? ((VideoRenderer.I420Frame) frame).pts
                    : System.currentTimeMillis();
            byte[] data = frame instanceof byte[] ? (byte[]) frame : i420((VideoRenderer.I420Frame) frame);
            if (null != out && frame instanceof byte[]) {
                out.audioStreamOut(id, ts, 0, 1, data, data.length);
            } else if (null != out) {
                VideoRenderer.I420Frame video = (VideoRenderer.I420Frame) frame;
                out.videoStreamOut(id, ts, video.width, video.height, true, data, data.length);
            } else {
                try {
                    file.writeByte(frame instanceof byte[] ? 'A' : 'V');
                    file.writeUTF(deviceId);
                    file.writeLong(ts);
                    if (frame instanceof VideoRenderer.I420Frame) {
                        file.writeInt(((VideoRenderer.I420Frame) frame).width);
                        file.writeInt(((VideoRenderer.I420Frame) frame).height);
                    }
                    file.writeInt(data.length);
                    file.write(data);
                } catch (IOException e) {
                    // A frame that cannot be written is lost, as on a full disk.
                }
            }
        }

        int stop() {
            for (Map.Entry<RoomServer.Stream, Consumer<Object>> item : wired.entrySet()) {
                item.getKey().sinks.remove(item.getValue());
            }
            try {
                if (null != file) {
                    file.close();
                }
            } catch (IOException e) {
                return ErrorCode.Err_Failure;
            }
            return ErrorCode.AVD_OK;
        }
    }

    /** The three planes of a frame, one after the other. */
    private static byte[] i420(VideoRenderer.I420Frame frame) {
        ByteBuffer all = ByteBuffer.allocate(frame.dataLength());
        for (ByteBuffer plane : frame.yuvPlanes) {
            all.put(plane.duplicate().rewind());
        }
        return all.array();
    }

    private ShadowRoom session() {
        return ShadowRoom.of(record.getRoom());
    }

    /** Audio published later goes to the recorders that chose its user or all audio. */
    private final RoomServer.StreamWatcher watcher = (stream, published) -> {
        for (Recorder recorder : recorders.values()) {
            if (published && recorder.wantsAudio(stream)) {
                recorder.wire(stream);
            }
        }
    };

    private int add(String recorderId, DataOutputStream file, MLocalRecord.StreamOutListener out) {
        if (recorders.containsKey(recorderId)) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (!watching) {
            session().addModuleListener(watcher);
            watching = true;
        }
        recorders.put(recorderId, new Recorder(recorderId, file, out));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativecreateRecorder(String filePath, String recorderId) {
        if (recorders.containsKey(recorderId)) {
            return ErrorCode.Err_Wrong_Status;
        }
        try {
            return add(recorderId, new DataOutputStream(new FileOutputStream(filePath)), null);
        } catch (IOException e) {
            return ErrorCode.Err_Invalid_Arg;
        }
    }

    @Implementation
    protected static long nativeCreateStreamOutListener(MLocalRecord.StreamOutListener out) {
        return ShadowAVDEngine.newHandle(out);
    }

    @Implementation
    protected static void nativeFreeStreamOutListener(long handle) {
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected int nativecreateRecorder2(long streamOut, String recorderId, boolean continueDecode) {
        Object out = ShadowAVDEngine.fromHandle(streamOut);
        if (!(out instanceof MLocalRecord.StreamOutListener)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return add(recorderId, null, (MLocalRecord.StreamOutListener) out);
    }

    /** A camera or screen of the room. */
    @Implementation
    protected int nativeselectVideo4Recorder(String recorderId, String deviceId) {
        Recorder recorder = recorders.get(recorderId);
        RoomServer.Live live = RoomServer.room(session().roomId());
        RoomServer.Stream stream = null == live ? null : live.streams.get(deviceId);
        if (null == recorder || null == stream || "audio".equals(stream.kind)) {
            return ErrorCode.Err_Not_Found;
        }
        recorder.wire(stream);
        return ErrorCode.AVD_OK;
    }

    /** The user's audio, now and when published later. */
    @Implementation
    protected int nativeselectAudio4Recorder(String recorderId, String userId) {
        Recorder recorder = recorders.get(recorderId);
        RoomServer.Live live = RoomServer.room(session().roomId());
        if (null == recorder || null == live || !live.users.containsKey(userId)) {
            return ErrorCode.Err_Not_Found;
        }
        recorder.audioUsers.add(userId);
        return wireAudio(recorder);
    }

    @Implementation
    protected int nativeselectAllAudio4Recorder(String recorderId) {
        return selectAll(recorderId, false);
    }

    @Implementation
    protected int nativeselectAllAudioWithoutMe4Recorder(String recorderId) {
        return selectAll(recorderId, true);
    }

    private int selectAll(String recorderId, boolean withoutMe) {
        Recorder recorder = recorders.get(recorderId);
        if (null == recorder) {
            return ErrorCode.Err_Not_Found;
        }
        recorder.allAudio = true;
        recorder.withoutMe = withoutMe;
        return wireAudio(recorder);
    }

    private int wireAudio(Recorder recorder) {
        RoomServer.Live live = RoomServer.room(session().roomId());
        for (RoomServer.Stream stream : null == live ? new ArrayList<RoomServer.Stream>() : live.streams.values()) {
            if (recorder.wantsAudio(stream)) {
                recorder.wire(stream);
            }
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativestopRecorder(String recorderId) {
        Recorder recorder = recorders.remove(recorderId);
        return null == recorder ? ErrorCode.Err_Not_Found : recorder.stop();
    }

    @Implementation
    protected int nativestopRecorderAll() {
        int result = ErrorCode.AVD_OK;
        for (Recorder recorder : recorders.values()) {
            result = Math.max(result, recorder.stop());
        }
        recorders.clear();
        return result;
    }
}
