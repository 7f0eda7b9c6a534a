/*
 * AVDEngine is a process-wide singleton that fronts a native engine. Its constructor loads the
 * shared library and fetches the native engine handle. Each init variant first runs initJava,
 * which validates input, sets up Android globals, probes hardware codecs, builds the main-thread
 * Handler and native listener, and creates the connection factory. It then passes credentials to a
 * native init call. Native results enter through SDKListener, which turns them into Messages that
 * the Handler dispatches on the main thread to the caller's Listener or to the one-shot
 * GetUsersCountResult. uninit tears down rooms, the native engine and the native listener in that
 * order.
 */
package cn.priladex.avd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.webrtc.MediaCodecVideoEncoder;

public class AVDEngine {

	//设置SO文件，必须在init之前调用
	private static String soName = "cn_priladex_avd_so";
	/**
	 * Takes effect only if called before the first instance() call, because the constructor reads
	 * soName exactly once when the holder class is initialized.
	 */
	public static void setSOName(String soName) {
		AVDEngine.soName = soName;
	}
	
	//运行在主线程
	public static void runOnLoopThreadSync(Runnable r) {
		// Despite the name, this delegates to ToolKit's synchronous main-thread runner and blocks
		// the caller until r has run there.
		ToolKit.runOnMainThreadSync(r);
	}
	public static void runOnMainThreadAsync(Runnable r) {
		ToolKit.runOnMainThreadAsync(r);
	}
	
	//返回单例
	public static AVDEngine instance() {
	    // The holder class is initialized by the JVM on first access, so the constructor runs once
	    // even with concurrent callers. If the constructor throws, the first call gets an
	    // ExceptionInInitializerError and later calls cannot retry.
	    return SingletonHolder.INSTANCE;
	}
	private static class SingletonHolder {
		static final AVDEngine INSTANCE = new AVDEngine();
	}
	private AVDEngine() { // Constructor is only called once!
		Log.i(TAG, "loadLibrary " + soName + ".so "
				+ " abs:" + android.os.Build.CPU_ABI 
				+ " model:" + android.os.Build.MODEL
				+ " man:" + android.os.Build.MANUFACTURER
				+ " asdk:" + android.os.Build.VERSION.SDK_INT
				+ " serial:" + android.os.Build.SERIAL);
		Log.i(TAG, "deviceInfo: " + getDeviceInfo());
		
        // The library must be loaded before any native method below is invoked; nativegetEngine is
        // the first such call.
        System.loadLibrary(soName);
        
        nativeEngine = nativegetEngine();
        
        // A zero handle means the native side could not create its engine; throwing here aborts
        // singleton creation entirely.
        if (0 == nativeEngine) 
        	throw new RuntimeException("Failed to Create Engine!");
    }
	/**
	 * Builds one comma-separated "key:value" line of Build fields, used only for the constructor's
	 * log output.
	 */
	private static String getDeviceInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("board:" + android.os.Build.BOARD);
		sb.append(",boot:" + android.os.Build.BOOTLOADER);
		sb.append(",brand:" + android.os.Build.BRAND);
		sb.append(",device:" + android.os.Build.DEVICE);
		sb.append(",display:" + android.os.Build.DISPLAY);
		sb.append(",radio:" + android.os.Build.getRadioVersion());
		sb.append(",finger:" + android.os.Build.FINGERPRINT);
		sb.append(",handware:" + android.os.Build.HARDWARE);
		sb.append(",host:" + android.os.Build.HOST);
		sb.append(",id:" + android.os.Build.ID);
		sb.append(",serial:" + android.os.Build.SERIAL);
		sb.append(",product:" + android.os.Build.PRODUCT);
		sb.append(",tags:" + android.os.Build.TAGS);
		sb.append(",time:" + android.os.Build.TIME);
		sb.append(",type:" + android.os.Build.TYPE);
		sb.append(",user:" + android.os.Build.USER);
		sb.append(",vcname:" + android.os.Build.VERSION.CODENAME);
		sb.append(",vsdki:" + android.os.Build.VERSION.SDK_INT);
		sb.append(",vsdk:" + android.os.Build.VERSION.SDK);
		sb.append(",vcr:" + android.os.Build.VERSION.RELEASE);
		return sb.toString();
	}
	
	private static final String TAG = "AVDEngine";
	/** 上下文参数，自动从init传递进来 **/
	private Context appcontext = null;  
	/** 上下文参数，自动从init传递进来 **/
	public Context getContext() { return appcontext; }
	/** for native engine, do not modify this value */
	private long nativeEngine = 0;
	/** for native listener, do not modify this value */
	private long nativeListener = 0;
	/**
	 * Callback target supplied by the app; cleared by uninit so the Handler stops delivering.
	 */
	private Listener listener4cb = null;
	/**
	 * Created once on the main thread by initHandler and kept across uninit, so later inits reuse
	 * it.
	 */
	private Handler listenerHandler = null;
	/**
	 * Java object handed to nativeCreateListener; native results arrive here first.
	 */
	private SDKListener listener4native = null;
	
	/////////////////////////////////////////////////////////////////////////////
	// User interfaces
	/////////////////////////////////////////////////////////////////////////////
	/**
     * 初始化
     * @param context 应用上下文
     * @param listener 事件回调接口
     * @param severuri 服务器地址
     */
	public int init(Context context, Listener listener, String severuri, String secretkey, String appkey) {
		// This variant always initializes with the camera enabled.
		Tlog.d(TAG, "initwithsecretkey");
		int sdkret = initJava(context, listener, severuri, true);
		if (0 != sdkret) 
			return sdkret;
		// nativeListener was set by initJava just above; native init needs that handle to report
		// results back.
		return nativeinit(nativeListener, severuri, secretkey, appkey);
	}
	public int init(Context context, Listener listener, String severuri, String secretkey, String appkey, boolean usedCamera) {
		Tlog.d(TAG, "initwithsecretkey2");
		
		int sdkret = initJava(context, listener, severuri, usedCamera);
		if (0 != sdkret) 
			return sdkret;
		return nativeinit(nativeListener, severuri, secretkey, appkey);
	}
	public int init(Context context, Listener listener, String severuri, String accesstoken) {
		Tlog.d(TAG, "initwithtoken");
		int sdkret = initJava(context, listener, severuri, true);
		if (0 != sdkret) 
			return sdkret;
		return nativeinitWithToken(nativeListener, severuri, accesstoken);
	}
	/**
	 * Only this variant calls doafterinitok synchronously on a zero native result.
	 * SDKListener.onInitResult also calls it whenever native reports success.
	 */
	public int initWithOEM(Context context, Listener listener, String severuri, String oemkey, boolean usedCamera) {
		Tlog.i(TAG, "initWithOEM begin...");
		// nanoTime differences are logged in nanoseconds.
		long timeStart = System.nanoTime();
		int sdkret = initJava(context, listener, severuri, usedCamera);
		if (0 != sdkret) {
			return sdkret;
		}
		sdkret = nativeinitWithOEM(nativeListener, severuri, oemkey);
		Tlog.i(TAG, "initWithOEM end. timespan=" + (System.nanoTime() - timeStart));
		if (0 == sdkret) { // 初始化成功后进行一些后续操作
			doafterinitok();
		}
		return sdkret;
	}
	/**
	 * Defaults the engine to front/back camera mode through the normal option path. Being
	 * protected, a subclass can replace this post-init step.
	 */
	protected void doafterinitok() {
		//默认开启前后摄像头模式
		instance().setOption(Option.eo_camera_mode_frontback, "true");
	}
	
	// 底层初始化，同步操作
	private boolean isH264HwSupported = false;
	private boolean isVP8HwSupported = false;
	/**
	 * Returns 0 on success, an ErrorCode on rejected input, or -1 if native global setup fails.
	 * The steps must run in this order because each relies on state left by the earlier ones.
	 */
	private int initJava(Context context, Listener listener, String sererurl, boolean usedCamera) {
		Tlog.i(TAG, "initJava, context:" + context + ",listener:" + listener 
				+ ",severuri:" + sererurl + ",usedcamera=" + usedCamera);
		
		// isWorking can be asked before init because the native engine already exists once the
		// singleton is constructed.
		if (isWorking()) {
			Tlog.i(TAG, "initJava, return isworking");
			return ErrorCode.Err_Already_Initialized;
		}
		
		// An empty server URI is rejected the same way as a null one.
		if (null == context || null == sererurl || sererurl.isEmpty()) {
			Tlog.e(TAG, "initJava, context or severuri invalid.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		appcontext = context;
		// Called after appcontext is stored, so SDK logging is active for the rest of
		// initialization.
		enableLog2SDK(true);
		
		long stamp = System.nanoTime();
		if (!nativeInitializeAndroidGlobals(
		        context, true, true, usedCamera))
			{ Tlog.e(TAG,"initJava, nativeInitializeAndroidGlobals failed."); return -1;}
		Tlog.d(TAG, "initJava, nativeInitializeAndroidGlobals timespan=" + (System.nanoTime() - stamp));
		
		stamp = System.nanoTime();
		// Probed once per init and cached. getOption answers eo_video_codec_support_h264hw from
		// this field without a native call.
		isH264HwSupported = MediaCodecVideoEncoder.isH264HwSupported();
		isVP8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
		if (null != appcontext) {
			NetworkProber.instance().init(appcontext);
			String appinfo = getAppInfo();
			// Example: H.264 and VP8 both supported gives "-h264-vp8", only VP8 gives "-vp8", and
			// neither yields "" which becomes "none".
			String hwcodec = (isH264HwSupported ? "-h264" : "") + (isVP8HwSupported ? "-vp8" : "");
			hwcodec = hwcodec.isEmpty() ? "none" : hwcodec;
			appinfo += ". hw codec supported:" + hwcodec;
			log2SDK(LoggingSeverity.LS_INFO, appinfo);
		}
		
		// Must precede nativeCreateListener, because initHandler is what creates listener4native;
		// otherwise native would receive a null listener.
		initHandler();
		listener4cb = listener;
		// The returned native handle is owned here and released by uninit through
		// nativeFreeListener.
		nativeListener = nativeCreateListener(listener4native);
		Tlog.d(TAG, "initJava, NetworkProber nativeListener timespan=" + (System.nanoTime() - stamp));
		
		stamp = System.nanoTime();
		nativeinitConnectionFactory();
		Tlog.d(TAG, "initJava, nativeinitConnectionFactory timespan=" + (System.nanoTime() - stamp));
		return 0;
	}
	/** app 信息, 格式为 包名+版本号+版本名称+权限 */
	private String getAppInfo() {
		if (null == appcontext) { //需要先调用 init 设置 appcontext
			return "appinfo: get failed, no appcontext.";
		}
    	String pkName = appcontext.getPackageName(); // 当前应用的包名
    	PackageManager pm = appcontext.getPackageManager();
	    PackageInfo packageInfo = null;
	    try {
            packageInfo = pm.getPackageInfo(pkName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "appinfo: getPackageInfo failed, e:" +  e.getMessage();
        }
    	return "appinfo:" + pkName
				+ ",vcode:" + packageInfo.versionCode + ",vname:" + packageInfo.versionName
				+ ",permission:" + getContext().getApplicationInfo().permission;
	}
	
    /**
     * 反初始化
     */
	public int uninit() {
		// Rooms are cleared before native uninit, and the native listener is freed only after
		// nativeuninit returns.
		Tlog.i(TAG, "uninit, listener:" + listener4cb);
		Room.clearRooms();
		Tlog.d(TAG, "uninit, after clearRooms.");
		int sdkret = nativeuninit();
		// Zeroing the handle after freeing it makes a repeated uninit skip the free.
		if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}
		Tlog.d(TAG, "uninit, after FreeListener.");
		nativeEngine = 0;
		// With listener4cb null, handleMessage drops any messages still queued, including a
		// pending user-count result.
		listener4cb = null;
		result_getUsersCount = null;
		VideoRenderer.nativeClearCopyPlane2Buff();
		Tlog.d(TAG, "uninit, after ClearCopyPlane.");
		NetworkProber.instance().unInit();
		Tlog.i(TAG, "uninit, end.");
		return sdkret;
	}
	
	/**
     * 判断是否初始化成功
     */
	public boolean isWorking() {
		// The assert runs only when assertions are enabled; otherwise the call goes straight to
		// native.
		assert(0 != nativeEngine);
		return nativeisWorking();
	}
	
	/**
     * 获得房间实时对象，结果通过 onGetRoomResult 回调
     * @param roomid 房间号
     */
	public int getRoomByRoomId(String roomid) {
		Tlog.d(TAG, "getRoomByRoomId, roomId:" + roomid);
		assert(0 != nativeEngine);
		return nativegetRoomByRoomId(roomid);
	}
	/**
     * 获得房间预约对象
     * @param appRoomId 应用房间号，通常是业务系统内房间号
     */
	public int getRoomByAppRoomId(String appRoomId) {
		Tlog.d(TAG, "getRoomByAppRoomId, appRoomId:" + appRoomId);
		assert(0 != nativeEngine);
		return nativegetRoomByAppRoomId(appRoomId);
	}
	/**
     * 搜索房间
     * @param criterion 查找条件
     */
	public int findRooms(String criterion) {
		Tlog.d(TAG, "findRooms, filter:" + criterion);
		assert(0 != nativeEngine);
		return nativefindRooms(criterion);
	}
	/**
     * 创建房间
     * @param roominfo 房间信息
     */
	public int scheduleRoom(RoomInfo roominfo) {
		// roominfo.toString() is evaluated for the log first, so a null roominfo throws before
		// reaching native.
		Tlog.i(TAG, "scheduleRoom, roominfo:" + roominfo.toString());
		assert(0 != nativeEngine);
		return nativescheduleRoom(roominfo);
	}
	/**
     * 删除一个房间
     * @param roomid 房间号
     */
	public int cancelRoom(String roomid) {
		Tlog.d(TAG, "cancelRoom, roomId:" + roomid);
		assert(0 != nativeEngine);
		return nativecancelRoom(roomid);
	}
	
	/**
	 * Holds at most one pending user-count callback; the Handler clears it after the first
	 * delivery.
	 */
	private GetUsersCountResult result_getUsersCount = null;
	/**
     * 获取会议总人数，结果通过回调返回
     * @param roomid 房间号
     * @param callback 事件回调接口
     */
	public int getUsersCount(String roomid, GetUsersCountResult callback) {
		Tlog.d(TAG, "getUsersCount, roomId:" + roomid + ",result:" + callback);
		assert(0 != nativeEngine);
		// A second call before the first result arrives replaces the callback, so the earlier
		// caller is never notified and the first result goes to the newer callback.
		result_getUsersCount = callback;
		return nativegetUsersCount(roomid);
	}
	
	/**
     * 配置用户信息
     * @param user
     */
	public int setUserInfo(User user) {
		return nativesetUserInfo(user);
	}
	/**
     * 获取用户信息
     * @return 用户信息
     */
	public User getUserInfo() {
		return nativegetUserInfo();
	}
	
	/**
     * 设置日志级别及路径
     * @param severity 输出日志级别
     * @param logfile 日志文件全路径
     */
	public int setLogParams(String severity, String logfile) {
		// After native logging is configured, one system-info line is written into the SDK log so
		// each log file records the device it came from.
		Tlog.i(TAG, "setLogParams, params:" + severity + ",filename:" + logfile);
		int sdkret = nativesetLogParams(severity, logfile);
		String text = "systeminfo: ["+android.os.Build.MODEL //机型
			+ "," + android.os.Build.VERSION.SDK //sdk版本
			+ "," + android.os.Build.VERSION.RELEASE //Android版本 如 4.1.2
			+ "," + android.os.Build.DEVICE //设备名字
			+ "," + android.os.Build.MANUFACTURER //硬件制造商
			+ "] abs:" + android.os.Build.CPU_ABI;
		log2SDK(LoggingSeverity.LS_INFO, text);
		return sdkret;
	}
	/**
     * 开启 android 日志输出到 SDK 的日志文件
     * @param enable 开启或关闭
     */
	public static void enableLog2SDK(boolean enable) {
		// Creating the instance first ensures the native library is loaded before Tlog starts
		// forwarding to it; disabling never constructs the engine.
		if (enable) instance(); //确保引擎已创建
		Tlog.enableLog2SDK(enable);
	}
	static void log2SDK(LoggingSeverity severity, String msg) {
		// The enum ordinal is sent as the native severity number, so the declaration order below
		// is the wire value.
		nativelog2SDK(severity.ordinal(), msg);
	}
	
	/** 输出日志等级 */
	public static enum LoggingSeverity {
	  /**
	   * LS_SENSITIVE is 0 and LS_ERROR is 4; reordering or inserting values changes what native
	   * receives.
	   */
	  LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR
	};
	
	/**
	 * Splits fullpath into a directory and a file name. A path ending in "/" or naming an existing
	 * directory becomes the directory with a generated name. Otherwise parent and name are taken
	 * as given, e.g. "/data/x/a.dmp" gives dir "/data/x" and name "a.dmp". Returns "" when the
	 * directory does not exist, else the native result.
	 */
	public String setDumpFile(String fullpath) {
		File file = new File(fullpath);
		String dir = "";
		String name = "";
		if (fullpath.endsWith("/")) {
			dir = fullpath;
		}
		else if (file.isDirectory()) {
			dir = fullpath + "/";
		}
		else {
			if (null != file.getParent()) dir = file.getParent();
			if (null != file.getName()) name = file.getName();
		}
		// A bare file name like "a.dmp" has no parent, so it falls back to this directory.
		if (dir.isEmpty()) dir = "/sdcard/";
		if (name.isEmpty()) {
			Date date = new Date();//此处直接使用now当前时间
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String str = df.format(date);
			// The generated name combines the engine version with a "yyyy-MM-dd HH:mm:ss"
			// timestamp of the current time.
			name = "3TeeOpenAVD" + "_" + getVersion() + "_" + str + ".dmp";
		}
		// Only existence is checked; whether the directory is writable is left to native.
		if (!new File(dir).exists()) {
			Tlog.e(TAG, "setDumpFile, directory is not exist.");
			return "";
		}
		Tlog.d(TAG, "setDumpFile, directory:" + dir + ", name:" + name);
		return nativesetDump(dir, name);
	}
	/** 返回版本号字符串 */
	public String getVersion() {
		Tlog.d(TAG, "getVersion,");
		return nativegetVersion();
	}
	/**
	 * 返回错误描述
	 */
	public static String getErrorMessage(int errocode) {
		return nativegetErrorMessage(errocode);
	}
	
	/** 不创建引擎时的底层初始化，返回 -1 为失败 
	 * @param useCamera 是否使用摄像头
	 * @return 0 成功 */
	public static int initJavaForNoEngine(Context context, boolean useCamera) {
		Tlog.i(TAG, "initJavaForNoEngine, context:" + context + ",usedcamera=" + useCamera);
		
		long stamp = System.nanoTime();
		if (!nativeInitializeAndroidGlobals(
		        context, true, true, useCamera))
			{ Tlog.e(TAG,"initJavaForNoEngine, nativeInitializeAndroidGlobals failed."); return -1;}
		Tlog.d(TAG, "initJavaForNoEngine, nativeInitializeAndroidGlobals timespan=" + (System.nanoTime() - stamp));
		
		stamp = System.nanoTime();
		nativeinitConnectionFactory();
		Tlog.d(TAG, "initJavaForNoEngine, nativeinitConnectionFactory timespan=" + (System.nanoTime() - stamp));
		
		return 0;
	}
	
	/**
	 * 设置选项
	 * @param option Option 接口定义的选项类型
	 * @param svalue 字符串形式的选项值
	 * @return 1008 参数无效
	 */
	public int setOption(Option option, String svalue) {
			Tlog.d(TAG, "setOption, type:" + option + ",svalue:" + svalue);
		if (null == option || null == svalue) return ErrorCode.Err_Invalid_Arg;
		
		// Ordinals below eo_test_rtc_string_1 are sent unchanged, so inserting a new option in the
		// middle renumbers every later option on the native side. Test options map from 2000:
		// eo_test_rtc_string_1 (ordinal 23) becomes 2000 and eo_test_rtc_int_1 becomes 2001.
		int value = option.ordinal();
		if(value >= Option.eo_test_rtc_string_1.ordinal())
			value = 2000 + (value - Option.eo_test_rtc_string_1.ordinal()); //测试选项从2000起编号
		
		return nativesetOption(value, svalue);
	}
	
	/**
	 * 获取选项
	 * @param option Option 接口定义的选项类型
	 * @return 返回字符串形式的选项值
	 */
	public String getOption(Option option) {
		// Read-only flag answered from the value cached in initJava; before any init it reads
		// "false".
		if (Option.eo_video_codec_support_h264hw == option) { //特殊属性
			return isH264HwSupported ? "true" : "false";
		}
		// Test options are numbered from 2000, as in setOption.
		int value = option.ordinal();
		if(value >= Option.eo_test_rtc_string_1.ordinal())
			value = 2000 + (value - Option.eo_test_rtc_string_1.ordinal());
		return nativegetOption(value);
	}
	/** 通用设置项 */
	public static enum Option {
		/**bool**/
		eo_camera_mode_frontback, //= 0,
		/**int**/
		eo_camera_capability_default,
		/**int**/
		eo_video_quality_publish_default,
		/**int**/
		eo_video_ration_default,
		/**int**/
		eo_video_quality_subscribe_default,
		/**bool**/
		eo_video_publish_svc_default,
		/**int**/
		eo_video_codec_priority,
		
		/**string*/
		eo_demo_urlbase_liverecord,
		/**bool,true:tcp,false:udp**/
		eo_data_channel_tcp_priority,
		
		eo_network_proxy,
		/**bool,宽高对齐到16位**/
		eo_video_resolution_16balign,
		/**bool,rotate90度时进行宽高交换**/
		eo_video_swapwh_by_rotation,
		/**bool,codec 优先级中硬件编码优先**/
		eo_video_codec_hw_priority,
		/**int**/
		eo_audio_aec_LowLatencyModeDelayEstimate,
		/**int**/
		eo_audio_aec_HighLatencyModeDelayEstimate,
		/**int,agc 倍率**/
		eo_audio_agc_PlayoutGainMultipleValue,
		/**int,aec 的偏置**/
		eo_audio_aec_AudioDelayOffset,
		
		/**bool,true:enable,false:disable**/
		eo_audio_aec_Enable,
		/**bool,true:enable,false:disable**/
		eo_audio_aec_DAEcho_Enable,
		/**bool,true:enable,false:disable**/
		eo_audio_noiseSuppression_Enable,
		/**bool,true:enable,false:disable**/
		eo_audio_autoGainControl_Enable,
		/**bool,true:enable,false:disable**/
		eo_audio_highpassFilter_Enable,
		eo_mcu_cluster_route_params,

		/**预留字符串选项**/
		eo_test_rtc_string_1,
		/**预留INT选项**/
		eo_test_rtc_int_1,
		/** read only, "true" or "false" **/
		eo_video_codec_support_h264hw,
	};
	
	private static native long nativegetEngine();
	private static native boolean nativeInitializeAndroidGlobals(Object context, //原始上下文
	  boolean initializeAudio, boolean initializeVideo, boolean usedCamera); 
	private static native int nativeinitConnectionFactory();
	
	private native long nativeCreateListener(Listener pListener);
	private native int nativeinit(long pListener, 
			String serveruri, String secretkey, String appkey);
	private native int nativeinitWithToken(long pListener, 
			String serveruri, String accesstoken);
	private native int nativeinitWithOEM(long pListener, 
			String serveruri, String oemkey);
	private native int nativeuninit();
	private native void nativeFreeListener(long pListener);
	
	private native boolean nativeisWorking();
	private native int nativegetRoomByRoomId(String roomid);
	private native int nativegetRoomByAppRoomId(String appRoomId);
	private native int nativefindRooms(String filter);
	private native int nativescheduleRoom(RoomInfo roominfo);
	private native int nativecancelRoom(String roomid);
	private native int nativegetUsersCount(String appRoomIds);
	
	private native int nativesetOption(int type, String svalue);
	private native String nativegetOption(int option);
	
	private static native int nativesetLogParams(String severity, String logfile);
	private static native String nativegetVersion();
	private static native String nativesetDump(String path, String name);
	private static native String nativegetErrorMessage(int errocode);
	private static native void nativelog2SDK(int severity, String text);
	
	private static native int nativesetUserInfo(User user);
	private static native User nativegetUserInfo();
	
	//////////////////////////////////////////////////////////
	// java层通过Handler转发listener回调
	private final int msg_onInitResult = 1;
	private final int msg_onUninitResult = 2;
	private final int msg_onGetRoomResult = 3;
	private final int msg_onFindRoomsResult = 4;
	private final int msg_onScheduleRoomResult = 5;
	private final int msg_onCancelRoomResult = 6;
	private final int msg_onGetUsersCountResult = 7;
	
	/**
	 * SDKListener is created once and kept. The Handler is built synchronously on the main thread,
	 * because the no-arg Handler constructor binds to the calling thread's Looper, and callbacks
	 * must be delivered there.
	 */
	private boolean initHandler() {
		if (null == listener4native) listener4native = new SDKListener();
		
		if (null != listenerHandler) return true;
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});
		return true;
	}
	private boolean initHandler_main() {
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// Before init or after uninit, every message is dropped here, the user-count
				// result included.
				if (null == listener4cb) {
					super.handleMessage(msg);
					return;
				}
				switch(msg.what)
				{
				case msg_onInitResult:
					listener4cb.onInitResult(msg.arg1);
					break;
				case msg_onUninitResult:
					listener4cb.onUninitResult(msg.arg1);
					break;
				case msg_onGetRoomResult:
					listener4cb.onGetRoomResult(msg.arg1, (RoomInfo)msg.obj);
					break;
				case msg_onFindRoomsResult:
					listener4cb.onFindRoomsResult(msg.arg1, (List<RoomInfo>)msg.obj);
					break;
				case msg_onScheduleRoomResult:
					listener4cb.onScheduleRoomResult(msg.arg1, (String)msg.obj);
					break;
				case msg_onCancelRoomResult:
					listener4cb.onCancelRoomResult(msg.arg1, (String)msg.obj);
					break;
				case msg_onGetUsersCountResult:
					if (null != result_getUsersCount) {
						result_getUsersCount.onGetUsersCountResult(msg.arg1, msg.arg2, (String)msg.obj);
						// Cleared after one delivery so a late duplicate from native is ignored.
						result_getUsersCount = null;
					}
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
	 * Invoked from whatever thread native uses. Each callback becomes a Message with the error
	 * code in arg1, any second int in arg2 and the payload in obj, then hops to the main-thread
	 * Handler.
	 */
	private class SDKListener implements GetUsersCountResult, Listener {
		public SDKListener() {
		}
		@Override
		public void onInitResult(int errocode) {
			// Runs on native's calling thread before the Handler check, so the default camera
			// option is applied even if no Handler exists yet.
			if (0 == errocode) doafterinitok();
			if (null == listenerHandler) return; //java 层维护 listener4cb
			Message msg = Message.obtain(listenerHandler, msg_onInitResult, errocode, 0);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onUninitResult(int errocode) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onUninitResult, errocode, 0);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onGetRoomResult(int errocode, RoomInfo info) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onGetRoomResult, errocode, 0, info);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onFindRoomsResult(int errocode, List<RoomInfo> result) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onFindRoomsResult, errocode, 0, result);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onScheduleRoomResult(int errocode, String result) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onScheduleRoomResult, errocode, 0, result);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onCancelRoomResult(int errocode, String result) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onCancelRoomResult, errocode, 0, result);
			listenerHandler.sendMessage(msg);
		}
		@Override
		public void onGetUsersCountResult(int errocode, int count, String rooms) {
			if (null == listenerHandler) return;
			// The count rides in arg2 and is passed back out as the second argument of
			// onGetUsersCountResult.
			Message msg = Message.obtain(listenerHandler, msg_onGetUsersCountResult, errocode, count, rooms);
			listenerHandler.sendMessage(msg);
		}
	}
	//////////////////////////////////////////////////////////
	
	
	/////////////////////////////////////////////////////////////////////////////
	// Callback Defined
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * 回调通过Handler在主线程中调用
	 */
	public interface Listener {
			void onInitResult(int errocode);
			void onUninitResult(int errocode);
			void onGetRoomResult(int errocode, RoomInfo info);
			void onFindRoomsResult(int errocode, List<RoomInfo> result);
			void onScheduleRoomResult(int errocode, String appRoomId);
			void onCancelRoomResult(int errocode, String appRoomId);
	}
	
	/**
	 * Kept separate from Listener because it is registered per request in getUsersCount and fires
	 * at most once per registration.
	 */
	public interface GetUsersCountResult {
		void onGetUsersCountResult(int errocode, int count, String roomids); 
    }
	
	
}
