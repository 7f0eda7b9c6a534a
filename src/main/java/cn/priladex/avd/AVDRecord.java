/*
 * Wraps one native recording object as a process-wide singleton and forwards create, stop, query,
 * list and delete requests for personal recordings to native methods, which return an int code at
 * once while results arrive later through a Listener. Native results reach the inner SDKListener.
 * It packs each one into an android Message (result in arg1, payload in obj, and for listings
 * begin and total in the Bundle) and posts it to a Handler that calls the user's Listener. A
 * non-null setListener must come before any request whose result is wanted, since with no Handler
 * the SDKListener drops every result.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * 录像接口类.
 * 用于创建、停止、查询和删除个人录像，并且获取个人录像的信息(时长、大小、地址等)。
 * 使用说明:
<pre class="prettyprint">
 RecordInfo info = new RecordInfo();
 info.setName(name);
 info.setAudioType(RecordAudioType.ra_user_single);

 int ret = AVDRecord.instance().createUserRecord(info);
 if (0 == ret) {
    回调响应 onCreateUserRecord
 } else {
   创建失败
 } 
</pre>
 */
public class AVDRecord {
	private final static String TAG = "AVDRecord";

	/**
	 * 获取个人录像的单例对象
	 */
	public static AVDRecord instance() {
		// The holder class is initialized on the first call, so the native object is created
		// lazily; a failing constructor surfaces as ExceptionInInitializerError from that first
		// call, and later calls get NoClassDefFoundError rather than a retry.
		return SingletonHolder.INSTANCE;
	}

	/** 音频来源 */
	public enum RecordAudioType {
		/** 无音频 */
		ra_none,
		/** 录制指定用户的声音 */
		ra_user_single,
		/** 录制所有用户的声音 */
		ra_user_all
	}

	/** 视频来源 */
	public enum RecordVideoType {
		/** 无视频 */
		rv_none,
		/** 录制主视频通道的视频 */
		rv_main,
		/** 录制辅助视频通道1的视频 */
		rv_ass1,
		/** 录制辅助视频通道2的视频 */
		rv_ass2,
	}
	
	/** 录像文件格式 */
	public enum MediaFileType {
		/** mp4格式的录像文件 */
		mt_mp4,
		/** webm格式的录像文件 */
		mt_webm,
	}
	
	/** 录像状态 */
	public enum RecordStatus {
		/** 录像创建 */		
		rs_created,
		/** 录像中 */
		rs_recording,
		/** 录像可用 */
		rs_availble,
		/** 录像已删除 */
		rs_removed,
		/** 录像异常 */
		rs_exception,
	} 	

	/**
	 * 录像信息
	 */
	public static class RecordInfo {
		/**
		 * Defaults leave id empty, so isValid is false until the id is filled in; file type mp4,
		 * no audio, no video and status rs_created are what a caller gets before setting anything
		 * for createUserRecord.
		 */
		public RecordInfo(){
			id = "";
			name = "";
			description = "";
			tags = "";
			userId = "";
			fileType = MediaFileType.mt_mp4;
			audioType = RecordAudioType.ra_none;
			videoType = RecordVideoType.rv_none;
			url = "";
			size = 0;
			createTime = "";
			duration = 0;
			status = RecordStatus.rs_created;
			roomId = "";
		}
		/**
		 * Arguments do not follow field order: the three enums and status come first, then size
		 * and duration, then the strings with roomid before fileurl. Callers must match this order
		 * because a swapped pair of Strings compiles silently; the int filesize is widened to the
		 * long field.
		 */
		protected RecordInfo(MediaFileType filetype, RecordAudioType audiotype, RecordVideoType videotype, 
				RecordStatus status, int filesize, int duration, String id, String name, 
				String description, String tags, String userId, String creattime, String roomid ,String fileurl){
			this.fileType = filetype;
			this.audioType = audiotype;
			this.videoType = videotype;
			this.size = filesize;
			this.duration = duration;
			this.id = id;
			this.status = status;
			this.name = name;
			this.description = description;
			this.tags = tags;
			this.userId = userId;
			this.url = fileurl;
			this.createTime = creattime;
			this.roomId = roomid;
		}

		/**
		 * 获取录像ID
		 */
		public String getId() {
			return id;
		}

		/**
		 * 获取录像名称
		 * @return 录像名称
		 */
		public String getName() {
			return name;
		}
		/**
		 * 录像名称
		 * 
		 * @param name 录像名称
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * 获取录像的文字描述
		 * @return 录像的文字描述
		 */		
		public String getDescription() {
			return description;
		}
		/**
		 * 录像的文字描述
		 * @param description 录像的文字描述
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		/**
		 * 标签。
		 * @return 标签
		 */
		public String getTags() {
			return tags;
		}		
		/**
		 * 标签。
		 * @param tags 标签
		 */
		public void setTags(String tags) {
			this.tags = tags;
		}
		/**
		 * 录像所属用户的ID
		 * @return 用户ID
		 */
		public String getUserId() {
			return userId;
		}
		/**
		 * 录像所属用户的ID
		 * @param userId 用户ID
		 */
		public void setUserId(String userId) {
			this.userId = userId;
		}		
		/**
		 * 获取录像文件格式
		 * 
		 * @return the fileType 录像文件格式
		 */
		public MediaFileType getFileType() {
			return fileType;
		}	
		/**
		 * 设置录像文件格式
		 * @param fileType 录像文件格式
		 */
		public void setFileType(MediaFileType fileType) {
			this.fileType = fileType;
		}		
		/**
		 * 获取音频来源
		 */
		public RecordAudioType getAudioType() {
			return audioType;
		}
		/**
		 * Returns the constant's position: ra_none 0, ra_user_single 1, ra_user_all 2; reordering
		 * the enum changes these numbers.
		 */
		public int getAudioTypeValue() {
			return audioType.ordinal();
		}			
		/**
		 * 设置音频来源
		 * @param audioType 音频来源
		 */		
		public void setAudioType(RecordAudioType audioType) {
			this.audioType = audioType;
		}
		/**
		 * 获取视频来源
		 */		
		public RecordVideoType getVideoType() {
			return videoType;
		}
		/**
		 * Returns the constant's position: rv_none 0, rv_main 1, rv_ass1 2, rv_ass2 3; reordering
		 * the enum changes these numbers.
		 */
		public int getVideoTypeValue() {
			return videoType.ordinal();
		}				
		/**
		 * 设置视频来源
		 * @param videoType 视频来源
		 */		
		public void setVideoType(RecordVideoType videoType) {
			this.videoType = videoType;
		}
		/**
		 * 获取录像文件的地址
		 * @return 录像文件的地址
		 */
		public String getUrl() {
			return url;
		}
		/**
		 * 获取录像文件大小,单位：字节
		 * @return 录像文件大小,单位：字节
		 */
		public long getSize() {
			return size;
		}
		/**
		 * 获取创建时间
		 * @return 创建时间
		 */
		public String getCreateTime() {
			return createTime;
		}
		/**
		 * 获取录像时长，单位：秒
		 * @return 录像时长
		 */
		public long getDuration() {
			return duration;
		}
		/**
		 * 获取录像状态
		 * 
		 * @return 录像状态
		 */
		public RecordStatus getStatus() {
			return status;
		}	
		/**
		 * 获取房间ID
		 * @return 房间ID
		 */
		public String getRoomId() {
			return roomId;
		}
		/**
		 * 设置房间ID
		 * @param roomId 房间ID
		 */
		public void setRoomId(String roomId) {
			this.roomId = roomId;
		}
		
		@Override
		public boolean equals(Object other) {
			// Equality rests on the id alone, whatever the other fields hold; a null argument
			// casts to null and yields false.
			RecordInfo otherroom = (RecordInfo)other;
			if (null == otherroom) {
				return false;
			}
			return otherroom.getId().equals(getId());
		}
		
		/**
		 * 打印录像主要信息
		 */
		public String toString() {
			// Only id, name, user, audio, video and status are printed; description, tags, url,
			// size, times and room id are left out of log lines.
			return "RecordInfo: id=" + id + ",name=" + name + ",userId=" + userId + ",audio=" + audioType
					+ ",video=" + videoType + ",status=" + status;
		}
		
		/**
		 * 判断录像ID是否合法
		 */
		public boolean isValid(){
			// True only for a non-null, non-empty id, so a freshly built RecordInfo with its "" id
			// is invalid.
			return null != this.id && !this.id.isEmpty();
		}
		
		/**
		 * Fields are package-private, so code in cn.priladex.avd can fill url, size, createTime,
		 * duration and status, which have no public setters.
		 */
		String id;
		String name;
		String description;
		String tags;
		String userId;
		MediaFileType fileType;
		RecordAudioType audioType;
		RecordVideoType videoType;		
		String url;
		/**
		 * Size in bytes, per getSize.
		 */
		long size;
		String createTime;
		/**
		 * Duration in seconds, per getDuration.
		 */
		long duration;
		RecordStatus status;
		String roomId;
	}

	/**
	 * 录像回调接口.
	 */
	public interface Listener {
		/**
		 * 创建用户录像
		 * @param result 响应码
		 * @param info 个人录像信息
		 */
		public void onCreateUserRecord(int result, RecordInfo info);
		/**
		 * 停止录制用户录像
		 * @param result 响应码
		 * @param id 个人录像ID
		 */
		public void onStopRecord(int result, String id);
		/**
		 * 获取个人录像信息
		 * @param result 响应码
		 * @param info 个人录像信息
		 */
		public void onRecordInfo(int result, RecordInfo info);
		/**
		 * 列举个人录像信息
		 * @param result 响应码
		 * @param ibegin 指定的查询开始的索引。
		 * @param itotal 用户的录像总数
		 * @param vrecords 个人录像信息列表
		 */
		public void onRecordInfos(int result, int ibegin, int itotal,List<RecordInfo> vrecords);
		/**
		 * 删除个人录像回调
		 * @param result 响应码
		 * @param id 个人录像ID
		 */
		public void onDeleteRecord(int result, String id);
	}
	
	private AVDRecord() {
		// A zero handle means native creation failed and the instance must not be used; the throw
		// stops the holder from publishing it.
		nativeobj = nativegetAVDRecord();
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create AVDRecord!");
		}
	}
	
	private static class SingletonHolder {
		final static AVDRecord INSTANCE = new AVDRecord();
	}

	/**
	 * 设置回调并创建native监听.
	 */
	protected void initWithCB(Listener cb) {
		// The user listener is always replaced. The native listener, SDKListener and Handler are
		// built only while nativeListener is 0, so later calls only swap the target. Because the
		// Handler reads listener4cb at dispatch time, messages already queued go to the newest
		// listener.
		listener4cb = cb;
		if (0 == nativeListener) {
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Tlog.d(TAG, "initWithCB, Create nativelistener:" + nativeListener);
		}
	}

	/**
	 * 释放资源.
	 */
	protected void dispose() {
		// Freeing the native listener comes first so no new results are posted. Messages still
		// queued find listener4cb null and are dropped. nativeListener back at 0 lets a later
		// initWithCB rebuild everything.
		if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}
		listener4cb = null;
		listenerHandler = null;
		listener4native = null;
	}
	
	/**
	 * 监听AVDRecord的回调
	 * @param cb 监听AVDRecord的回调
	 * @return 成功或失败结果
	 */
	public boolean setListener(Listener cb) {
		Tlog.d(TAG, "setListener, listener:" + cb + ",listener4native=" + listener4native 
				+ ",listenerHandler=" + listenerHandler);
		// A null listener tears down the callback path and a non-null one sets it up; the method
		// returns true in both cases.
		if (null == cb) {
			dispose();
		} else {
			initWithCB(cb);
		}
		Tlog.v(TAG, "setListener, out:");
		return true;
	}

	/**
	 * 创建用户录像.
	 * 
	 * @param info 个人录像信息
	 * @return 成功或失败结果
	 */
	public int createUserRecord(RecordInfo info) {
		// info must be non-null, because toString is called on it before the native call.
		Tlog.d(TAG, "createUserRecord, info:" + info.toString());
		return nativecreateUserRecord(info);
	}

	/**
	 * 停止创建用户录像.
	 * 可以调用此方法主动停止正在进行的录制，也可以不调用，直到录制完
	 * 
	 * @param id 录像ID
	 * @return 成功或失败结果
	 */
	public int stopRecord(String id) {
		Tlog.d(TAG, "stopRecord, recordId:" + id);
		// Null or empty ids are rejected with Err_Invalid_Arg without reaching native code;
		// getRecordInfo and deleteRecord apply the same check.
		if (null == id || id.isEmpty()) {
			Tlog.e(TAG, "stopRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		return nativestopRecord(id);
	}

	/**
	 * 获取录像的信息.
	 * 
	 * @param	id 录像ID
	 * @return 成功或失败结果
	 */
	public int getRecordInfo(String id) {
		Tlog.d(TAG, "getRecordInfo, recordId:" + id);
		if (null == id || id.isEmpty()) {
			Tlog.e(TAG, "getRecordInfo, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		return nativegetRecordInfo(id);
	}

	/**
	 * 查找录像信息.
	 * 
	 * @param begin 指定的查询开始的索引
	 * @param ncount 每页的录像数目。
	 * @param info json格式的查询条件。
	 * @return 成功或失败结果
	 */
	public int findRecordInfos(int begin, int ncount, String info) {
		Tlog.d(TAG, "findRecordInfos, begindex:" + begin + ",ncount:" + ncount + ",filter:" + info);
		// begin, ncount and the JSON filter go to native code unchecked; the page comes back
		// through onRecordInfos with the same begin and the total count.
		return nativefindRecordInfos(begin, ncount, info);
	}

	/**
	 * 删除个人录像
	 * @param id 录像ID
	 * @return 成功或失败结果
	 */
	public int deleteRecord(String id) {
		Tlog.d(TAG, "deleteRecord, recordId:" + id);
		if (null == id || id.isEmpty()) {
			Tlog.e(TAG, "deleteRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		return nativedeleteRecord(id);
	}

	/**
	 * Set once by the constructor and non-zero from then on; dispose frees only the listener, not
	 * this handle.
	 */
	private long nativeobj = 0;
	/**
	 * Zero means no native listener; initWithCB and dispose use it as the set-up flag.
	 */
	private long nativeListener = 0;
	private Listener listener4cb = null;
	private Handler listenerHandler = null;

	private native static long nativegetAVDRecord();

	private native long nativeCreateListener(Listener l);

	private native void nativeFreeListener(long nativelistener);

	private native int nativecreateUserRecord(RecordInfo info);

	private native int nativestopRecord(String id);

	private native int nativegetRecordInfo(String id);

	private native int nativefindRecordInfos(int begin, int ncount, String info);

	private native int nativedeleteRecord(String id);

	private SDKListener listener4native = null;

	/**
	 * Each method only posts a Message, so the user's callbacks run on the Handler's thread, not
	 * on the thread that delivered the result.
	 */
	private class SDKListener implements AVDRecord.Listener {
		public SDKListener() {
			
		}
		@Override
		public void onCreateUserRecord(int result, RecordInfo info) {
			if (null == listenerHandler) {
				return;
			}
			// arg1 carries the result code, arg2 is unused (0), and obj carries the payload that
			// handleMessage casts back.
			Message msg = Message.obtain(listenerHandler, msg_onCreateUserRecord, result, 0, info);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onStopRecord(int result, String id) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onStopRecord, result, 0, id);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onRecordInfo(int result, RecordInfo info) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onRecordInfo, result, 0, info);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onRecordInfos(int result, int begin, int total, List<RecordInfo> records) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onRecordInfos, result, 0, records);
			// begin and total travel in the message Bundle under these keys, which handleMessage
			// reads back. For example, result 0, begin 20 and total 57 give arg1=0 with a Bundle
			// of begin=20 and total=57.
			msg.getData().putInt("begin", begin);
			msg.getData().putInt("total", total);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onDeleteRecord(int result, String id) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onDeleteRecord, result, 0, id);
			listenerHandler.sendMessage(msg);
		}
	}

	private boolean initHandler() {
		// SDKListener is created once and reused. The Handler is built only when absent, inside a
		// Runnable given to AVDEngine.runOnLoopThreadSync, so it is bound to the thread that runs
		// that Runnable. Returns true in both cases.
		if (null == listener4native)
			listener4native = new SDKListener();
		if (null != listenerHandler)
			return true;

		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});

		return true;
	}

	private boolean initHandler_main() {
		// The no-argument Handler constructor binds to the Looper of the current thread, which
		// must already have one.
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// With no user listener, the message is consumed without a callback, which is how
				// results queued before dispose are dropped.
				if (null == listener4cb) {
					super.handleMessage(msg);
					return;
				}
				AVDRecord.Listener l = null;
				switch (msg.what) {
				case msg_onCreateUserRecord:
					l = listener4cb;
					RecordInfo info = (RecordInfo) msg.obj;
					l.onCreateUserRecord(msg.arg1, info);
					break;
					
				case msg_onStopRecord:
					l = listener4cb;
					String id = (String) msg.obj;
					l.onStopRecord(msg.arg1, id);
					break;
					
				case msg_onRecordInfo:
					l = listener4cb;
					info = (RecordInfo) msg.obj;
					l.onRecordInfo(msg.arg1, info);
					break;
					
				case msg_onRecordInfos:
					l = listener4cb;
					// Unchecked cast: obj is the list posted by onRecordInfos, with begin and
					// total taken from the Bundle.
					List<RecordInfo> vrecords = (List<RecordInfo>) msg.obj;
					l.onRecordInfos(msg.arg1, msg.getData().getInt("begin"), msg.getData().getInt("total"), vrecords);
					break;
					
				case msg_onDeleteRecord:
					l = listener4cb;
					id = (String) msg.obj;
					l.onDeleteRecord(msg.arg1, id);
					break;
					
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		return true;
	}

	/**
	 * Codes only need to differ from one another, since this class's Handler is the only one that
	 * handles them.
	 */
	final static private int msg_onCreateUserRecord = 1;
	final static private int msg_onStopRecord = 2;
	final static private int msg_onRecordInfo = 3;
	final static private int msg_onRecordInfos = 4;
	final static private int msg_onDeleteRecord = 5;

}
