/*
 * Static logging facade that sends each call to android.util.Log. Once enableLog2SDK(true) sets
 * the shared log2sdk flag, calls go to AVDEngine.log2SDK instead, with the tag folded into the
 * message. The overloads taking a Throwable append its stack trace after a newline before routing.
 */
package cn.priladex.avd;

import android.util.Log;

/** Writes logs to android Log, or to the SDK log when enabled by enableLog2SDK.
 */
public class Tlog {
	private Tlog() {
		
	}
	
	// Log priority values, in ascending order.
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	/**
	 * Read by every logging call, whereas enableLog2SDK itself always logs through android Log
	 * regardless of this flag.
	 */
	static boolean log2sdk = false;
	public static void enableLog2SDK(boolean enable) {
		Log.i("Tlog", "enableLog2SDK:" + enable);
		log2sdk = enable;
	}

	// output log w/ android Log unless log2sdk is set
	public static int v(String tag, String  msg){
		return log2sdk ? sdk_v(tag,msg) : Log.v(tag, msg);			
	}

	public static int d(String tag, String msg){
		return log2sdk ? sdk_d(tag,msg) : Log.d(tag, msg);			
	}

	public static int i(String tag, String msg){
		return log2sdk ? sdk_i(tag,msg) : Log.i(tag, msg);				
	}

	public static int w(String tag, String msg){
		return log2sdk ? sdk_w(tag,msg) : Log.w(tag, msg);	
	}

	public static int w(String tag, String msg, Throwable throwable){
		msg += '\n' + Log.getStackTraceString(throwable);
		return log2sdk ? sdk_w(tag,msg) : Log.w(tag, msg);	
	}

	public static int e(String tag, String msg){
		return log2sdk ? sdk_e(tag,msg) : Log.e(tag, msg);           
	}

	public static int e(String tag, String msg, Throwable throwable){
		msg += '\n' + Log.getStackTraceString(throwable);
		return log2sdk ? sdk_e(tag,msg) : Log.e(tag, msg);           
	}

	static String mergeTagMsg(String tag, String msg) {
		// Example: tag "RtspClient" and msg "stop" become "RtspClient::stop".
		return tag + "::" + msg;
	}

	// output log w/ AVDEngine
	static int sdk_v(String tag, String msg) {
		String tag_msg = mergeTagMsg(tag, msg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_VERBOSE, tag_msg);
		// Always 0 on this path, unlike android Log, which returns the number of bytes written.
		return 0;
	}
	
	static int sdk_d(String tag, String msg) {
		String tag_msg = mergeTagMsg(tag, msg);
		// Debug messages use LS_VERBOSE, the same severity as sdk_v, so the SDK log does not
		// separate debug from verbose.
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_VERBOSE, tag_msg);
		return 0;
	}
	
	static int sdk_i(String tag, String msg) {
		String tag_msg = mergeTagMsg(tag, msg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_INFO, tag_msg);
		return 0;
	}
	
	static int sdk_w(String tag, String msg) {
		String tag_msg = mergeTagMsg(tag, msg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_WARNING, tag_msg);
		return 0;
	}
	
	static int sdk_e(String tag, String msg) {
		String tag_msg = mergeTagMsg(tag, msg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_ERROR, tag_msg);
		return 0;
	}
}
