package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.VideoRenderer;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystem;

/**
 * Stand-in for the record, live and outgoing-call services of the server the native engine talks
 * to: the records and lives it keeps for users of rooms on the stand-in RoomServer, with the time
 * they ran, and the outside endpoints it has called into rooms.
 */
final class MediaServer {
    private MediaServer() {
    }

    /** A record or a live: stage 0 created, 1 running, 2 stopped, 3 removed. */
    static class Job {
        /** What a find can match: id, name, description, tags, userId, roomId. */
        final Map<String, String> fields = new LinkedHashMap<>();
        int stage;
        long start;
        long stop;
        String createTime = "";
        /** The bytes of the stream frames a record got, and the streams it takes them from. */
        long bytes;
        final List<RoomServer.Stream> sources = new ArrayList<>();
        final Consumer<Object> sink = frame -> bytes += size(frame);

        Job(String name, String description, String tags, String userId, String roomId) {
            fields.put("id", "");
            fields.put("name", name);
            fields.put("description", description);
            fields.put("tags", tags);
            fields.put("userId", userId);
            fields.put("roomId", roomId);
        }

        String get(String field) {
            return fields.get(field);
        }

        /** PCM bytes, or the bytes of a video frame's planes. */
        private static long size(Object frame) {
            if (frame instanceof byte[]) {
                return ((byte[]) frame).length;
            }
            long size = 0;
            for (ByteBuffer plane : ((VideoRenderer.I420Frame) frame).yuvPlanes) {
                size += plane.capacity();
            }
            return size;
        }

        /** Whole seconds it ran, up to now while it runs. */
        int seconds() {
            return 0 == stage ? 0 : (int) (((1 == stage ? now() : stop) - start) / 1000);
        }
    }

    static final Map<String, Job> records = new LinkedHashMap<>();
    static final Map<String, Job> lives = new LinkedHashMap<>();
    /** Outgoing calls by room id, user id and address: the endpoint in the room. */
    static final Map<String, RemotePeer> calls = new LinkedHashMap<>();
    private static int nextId = 1;

    static void reset() {
        records.clear();
        lives.clear();
        calls.clear();
        nextId = 1;
    }

    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** Err_Room_None for an unknown room, Err_Not_Found for a user not in it. */
    static int check(Job job) {
        RoomServer.Live room = RoomServer.room(job.get("roomId"));
        if (null == room) {
            return ErrorCode.Err_Room_None;
        }
        return room.users.containsKey(job.get("userId")) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
    }

    /** Keeps the job under a new id, created now. */
    static void add(Map<String, Job> jobs, String prefix, Job job) {
        job.fields.put("id", prefix + nextId++);
        job.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()));
        jobs.put(job.get("id"), job);
    }

    static void run(Job job) {
        job.stage = 1;
        job.start = now();
    }

    static int stop(Job job) {
        if (null == job) {
            return ErrorCode.Err_Not_Found;
        }
        if (1 != job.stage) {
            return ErrorCode.Err_Wrong_Status;
        }
        job.stage = 2;
        job.stop = now();
        for (RoomServer.Stream stream : job.sources) {
            stream.sinks.remove(job.sink);
        }
        return ErrorCode.AVD_OK;
    }

    static int delete(Job job) {
        if (null == job) {
            return ErrorCode.Err_Not_Found;
        }
        if (3 == job.stage) {
            return ErrorCode.Err_Wrong_Status;
        }
        stop(job);
        job.stage = 3;
        return ErrorCode.AVD_OK;
    }

    /**
     * The jobs not removed whose fields equal every value of the JSON criteria (all for none);
     * throws JSONException for criteria that are not JSON or name a field jobs do not have.
     */
    static List<Job> find(Map<String, Job> jobs, String criteria) throws JSONException {
        JSONObject wanted = new JSONObject(null == criteria || criteria.isEmpty() ? "{}" : criteria);
        List<Job> found = new ArrayList<>();
        for (Job job : jobs.values()) {
            boolean match = 3 != job.stage;
            for (Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!job.fields.containsKey(key)) {
                    throw new JSONException("no field " + key);
                }
                match &= wanted.getString(key).equals(job.get(key));
            }
            if (match) {
                found.add(job);
            }
        }
        return found;
    }

    /** count items from begin. */
    static <T> List<T> page(List<T> items, int begin, int count) {
        int from = Math.min(Math.max(0, begin), items.size());
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + Math.max(0, count))));
    }
}
