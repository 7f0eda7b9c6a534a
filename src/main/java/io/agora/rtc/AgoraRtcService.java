/*
 * Java binding to the agora-rtc-sdk native library, which the static initializer loads. Every
 * method here is native and runs inside that library. The nested classes are plain holders: groups
 * of int constants used as codes, and structs with public fields and default values that serve as
 * options or results. The methods pair up by name, such as init/fini,
 * createConnection/destroyConnection, joinChannel/leaveChannel and loginRtm/logoutRtm. Calls in
 * between address a connection by its int connId.
 */
package io.agora.rtc;

/**
 * AgoraRtcService is an agora RTC SDK.
 */
public class AgoraRtcService {

  /**
   * These are plain int codes, not an enum, and the values are sparse (0, 1, 14, 17, 101 to 123,
   * 200 to 202). A check must match exact numbers rather than index an array.
   */
  static public class ErrorCode {
    final static public int ERR_OKAY = 0;
    final static public int ERR_FAILED = 1;
    final static public int ERR_NET_DOWN = 14;
    final static public int ERR_JOIN_CHANNEL_REJECTED = 17;
    final static public int ERR_INVALID_APP_ID = 101;
    final static public int ERR_INVALID_CHANNEL_NAME = 102;
    final static public int ERR_NO_SERVER_RESOURCES = 103;
    final static public int ERR_LOOKUP_CHANNEL_REJECTED = 105;
    final static public int ERR_OPEN_CHANNEL_REJECTED = 107;
    final static public int ERR_TOKEN_EXPIRED = 109;
    final static public int ERR_INVALID_TOKEN = 110;
    final static public int ERR_SET_CLIENT_ROLE_NOT_AUTHORIZED = 119;
    final static public int ERR_DECRYPTION_FAILED = 120;
    final static public int ERR_OPEN_CHANNEL_INVALID_TICKET = 121;
    final static public int ERR_OPEN_CHANNEL_TRY_NEXT_VOS = 122;
    final static public int ERR_CLIENT_IS_BANNED_BY_SERVER = 123;
    final static public int ERR_SEND_VIDEO_OVER_BANDWIDTH_LIMIT = 200;
    final static public int ERR_AUDIO_DECODER_NOT_MATCH_AUDIO_FRAME = 201;
    final static public int ERR_NO_AUDIO_DECODER_TO_HANDLE_AUDIO_FRAME = 202;
  }

  /**
   * Error code for RTM related operations
   */
  static public class RtmErrCode {
    /**
     * Several values reuse ErrorCode numbers, e.g. 101 for an invalid app id and 109/110 for token
     * errors. 105 is named a warning here, and 4 and 6 are skipped.
     */
    final static public int ERR_RTM_OK = 0;
    final static public int ERR_RTM_FAILED = 1;
    final static public int ERR_RTM_LOGIN_REJECTED = 2;
    final static public int ERR_RTM_INVALID_RTM_UID = 3;
    final static public int ERR_RTM_LOGIN_INVALID_TOKEN = 5;
    final static public int ERR_RTM_LOGIN_NOT_AUTHORIZED = 7;
    final static public int ERR_RTM_INVALID_APP_ID = 101;
    final static public int WARN_RTM_LOOKUP_CHANNEL_REJECTED = 105;
    final static public int ERR_RTM_TOKEN_EXPIRED = 109;
    final static public int ERR_RTM_INVALID_TOKEN = 110;
  }

  static public class UserOfflineReason {
    final static public int USER_OFFLINE_QUIT = 0;
    final static public int USER_OFFLINE_DROPPED = 1;
    final static public int USER_OFFLINE_BECOME_AUDIENCE = 2;
  }

  /**
   * Codes run 1 to 5 plus 99 for internal errors, so a range check of 1 to 5 misses the internal
   * case.
   */
  static public class LicenseValidationErrorReason {
    final static public int ERR_LICENSE_INVALID = 1;
    final static public int ERR_LICENSE_EXPIRE = 2;
    final static public int ERR_LICENSE_MINUTES_EXCEED = 3;
    final static public int ERR_LICENSE_LIMITED_PERIOD = 4;
    final static public int ERR_LICENSE_DIFF_DEVICES = 5;
    final static public int ERR_LICENSE_INTERNAL = 99;
  }

  /**
   * Codec choice for AudioCodecOption, where 0 disables the codec. This numbering differs from
   * AudioDataType, e.g. G722 is 2 here but 5 there.
   */
  static public class AudioCodecType {
    final static public int AUDIO_CODEC_DISABLED = 0;
    final static public int AUDIO_CODEC_TYPE_OPUS = 1;
    final static public int AUDIO_CODEC_TYPE_G722 = 2;
    final static public int AUDIO_CODEC_TYPE_G711A = 3;
    final static public int AUDIO_CODEC_TYPE_G711U = 4;
  }

  /**
   * Format tags for AudioFrameInfo.dataType; the numbering jumps from 9 to 100 for PCM and to 253
   * for generic.
   */
  static public class AudioDataType {
    final static public int AUDIO_DATA_TYPE_OPUS = 1;
    final static public int AUDIO_DATA_TYPE_OPUSFB = 2;
    final static public int AUDIO_DATA_TYPE_PCMA = 3;
    final static public int AUDIO_DATA_TYPE_PCMU = 4;
    final static public int AUDIO_DATA_TYPE_G722 = 5;
    final static public int AUDIO_DATA_TYPE_AACLC_8K = 6;
    final static public int AUDIO_DATA_TYPE_AACLC_16K = 7;
    final static public int AUDIO_DATA_TYPE_AACLC = 8;
    final static public int AUDIO_DATA_TYPE_HEAAC = 9;
    final static public int AUDIO_DATA_TYPE_PCM = 100;
    final static public int AUDIO_DATA_TYPE_GENERIC = 253;
  }

  /**
   * Defaults to PCM, so a caller who sends encoded audio sets dataType first.
   */
  static public class AudioFrameInfo {
    public int dataType = AudioDataType.AUDIO_DATA_TYPE_PCM;
  }

  /**
   * YUV420 (0) is raw frames and the others are compressed or generic formats; 1, 4 and 5 are
   * unused.
   */
  static public class VideoDataType {
    final static public int VIDEO_DATA_TYPE_YUV420 = 0;
    final static public int VIDEO_DATA_TYPE_H264 = 2;
    final static public int VIDEO_DATA_TYPE_H265 = 3;
    final static public int VIDEO_DATA_TYPE_GENERIC = 6;
    final static public int VIDEO_DATA_TYPE_GENERIC_JPEG = 20;
  }

  /**
   * AUTO_DETECT (0) is the VideoFrameInfo default; 1 and 2 are unused.
   */
  static public class VideoFrameType {
    final static public int VIDEO_FRAME_AUTO_DETECT = 0;
    final static public int VIDEO_FRAME_KEY = 3;
    final static public int VIDEO_FRAME_DELTA = 4;
  }

  static public class VideoStreamType {
    /**
     * 0: high-quality quality
     */
    final static public int VIDEO_STREAM_HIGH = 0;
    /**
     * 1: low-quality quality
     */
    final static public int VIDEO_STREAM_LOW = 1;
  }

  /**
   * Defaults describe an H.264, high-stream frame whose type is auto detected, with frameRate and
   * rotation at 0; any other case needs the fields overridden.
   */
  static public class VideoFrameInfo {
    public int dataType = VideoDataType.VIDEO_DATA_TYPE_H264;
    public int streamType = VideoStreamType.VIDEO_STREAM_HIGH;
    public int frameType = VideoFrameType.VIDEO_FRAME_AUTO_DETECT;
    public int frameRate = 0;
    public int rotation = 0;
  }

  /**
   * Levels 1 to 8 run from EMERG to DEBUG; DEFAULT (0) sits outside that scale and is the
   * LogConfig default.
   */
  static public class LogLevel {
    final static public int RTC_LOG_DEFAULT = 0;
    final static public int RTC_LOG_EMERG = 1;
    final static public int RTC_LOG_ALERT = 2;
    final static public int RTC_LOG_CRIT = 3;
    final static public int RTC_LOG_ERROR = 4;
    final static public int RTC_LOG_WARNING = 5;
    final static public int RTC_LOG_NOTICE = 6;
    final static public int RTC_LOG_INFO = 7;
    final static public int RTC_LOG_DEBUG = 8;
  }

  /**
   * Bit flags, one bit each from 0x1 to 0x1000, which combine with bitwise OR, e.g. NA | EU = 0x6.
   * GLOB sets all 32 bits, which is -1 as a Java int, and OVS is GLOB with the CN bit 0x1 cleared.
   */
  static public class AreaCode {
    final static public int AREA_CODE_CN = 0x00000001;
    final static public int AREA_CODE_NA = 0x00000002;
    final static public int AREA_CODE_EU = 0x00000004;
    final static public int AREA_CODE_AS = 0x00000008;
    final static public int AREA_CODE_JP = 0x00000010;
    final static public int AREA_CODE_IN = 0x00000020;
    final static public int AREA_CODE_OC = 0x00000040;
    final static public int AREA_CODE_SA = 0x00000080;
    final static public int AREA_CODE_AF = 0x00000100;
    final static public int AREA_CODE_KR = 0x00000200;
    final static public int AREA_CODE_HKMC = 0x00000400;
    final static public int AREA_CODE_US = 0x00000800;
    final static public int AREA_CODE_RU = 0x00001000;

    final static public int AREA_CODE_OVS = 0xfffffffe;
    final static public int AREA_CODE_GLOB = 0xffffffff;
  }

  /**
   * RtcServiceOptions.logCfg creates one of these eagerly, so options.logCfg.logLevel can be set
   * without a null check.
   */
  static public class LogConfig {
    public boolean logDisable = false;
    public boolean logDisableDesensitize = false;
    public int logLevel = LogLevel.RTC_LOG_DEFAULT;
    public String logPath = "";
  }

  /**
   * Passed to init. areaCode starts as GLOB (all bits) and can be narrowed with AreaCode flags,
   * and each instance gets its own LogConfig.
   */
  static public class RtcServiceOptions {
    public int areaCode = AreaCode.AREA_CODE_GLOB;
    public String productId = "";
    public LogConfig logCfg = new LogConfig();
    public String licenseValue = "";
    public boolean domainLimit = false;
  }

  static public class AudioCodecOption {
    public int audioCodecType = AudioCodecType.AUDIO_CODEC_DISABLED;
    public int pcmSampleRate = 0;
    public int pcmChannelNum = 0;
    public int pcmDuration = 0;
  }

  static public class RtcAudioProcessOption {
    public boolean enableAudioProcess = false;
    public boolean enableAec = false;
    public boolean enableDownlinkAec = false;
    public boolean enableNs = false;
    public boolean refDataFromSdk = true;
    public boolean enableDumpData = false;
  }

  /**
   * Numbered 1 to 8 with no 0; CryptoOption.mode defaults to AES_128_GCM2 (7).
   */
  static public class CryptoMode {
    final static public int AES_128_XTS = 1;
    final static public int AES_128_ECB = 2;
    final static public int AES_256_XTS = 3;
    final static public int SM4_128_ECB = 4;
    final static public int AES_128_GCM = 5;
    final static public int AES_256_GCM = 6;
    final static public int AES_128_GCM2 = 7;
    final static public int AES_256_GCM2 = 8;
  }

  /**
   * enable starts false; salt is a fresh 32-byte array for each instance, so it is not shared
   * between option objects.
   */
  static public class CryptoOption {
    public boolean enable = false;
    public int mode = CryptoMode.AES_128_GCM2;
    public String key = "";
    public byte[] salt = new byte[32];
  }

  /**
   * Passed to joinChannel. Each nested option object is created per instance, so fields like
   * opt.cryptoOpt.enable can be set directly. Audio and video auto-subscribe start on; jitter
   * buffer, mixer and autoConnectRdt start off.
   */
  static public class ChannelOptions {
    public boolean autoSubscribeAudio = true;
    public boolean autoSubscribeVideo = true;
    public boolean enableAudioJitterBuffer = false;
    public boolean enableAudioMixer = false;
    public AudioCodecOption audioCodecOpt = new AudioCodecOption();
    public RtcAudioProcessOption audioProcessOpt = new RtcAudioProcessOption();
    public CryptoOption cryptoOpt = new CryptoOption();
    public boolean autoConnectRdt = false;
  }

  /**
   * Values for setCloudProxy's int argument; 2 is unused and AUTO jumps to 100.
   */
  static public class CloudProxyType {
    final static public int CLOUD_PROXY_NONE = 0;
    final static public int CLOUD_PROXY_UDP = 1;
    final static public int CLOUD_PROXY_TCP = 3;

    final static public int CLOUD_PROXY_AUTO = 100;
  }

  static public class NetworkEventType {
    final static public int NETWORK_EVENT_DOWN = 0;
    final static public int NETWORK_EVENT_UP = 1;
    final static public int NETWORK_EVENT_CHANGE = 2;
  }

  /**
   * INVALID (-1) is the starting connId of ConnectionInfo and RdtStatusInfo, so it marks a struct
   * that no one has filled.
   */
  static public class ConnectionIdSpecial {
    final static public int CONNECTION_ID_ALL = 0;
    final static public int CONNECTION_ID_INVALID = -1;
  }

  /**
   * getConnectionInfo returns only an int, so connection details can come back only through this
   * caller-supplied object. Fields still at their defaults (connId -1, uid 0) mean nothing was
   * written.
   */
  static public class ConnectionInfo {
    public int connId = ConnectionIdSpecial.CONNECTION_ID_INVALID;
    public int uid = 0;
    public String channelName = "";
  }

  /**
   * RDT_STREAM_COUNT (2) is a size, not a stream: it sizes the RdtStatusInfo queue arrays, which
   * are indexed by CMD 0 and DATA 1.
   */
  static public class RdtStreamType {
    final static public int RDT_STREAM_CMD = 0;
    final static public int RDT_STREAM_DATA = 1;
    final static public int RDT_STREAM_COUNT = 2;
  }

  static public class RdtState {
    final static public int RDT_STATE_CLOSED = 0;
    final static public int RDT_STATE_OPENED = 1;
    final static public int RDT_STATE_BLOCKED = 2;
    final static public int RDT_STATE_PENDING = 3;
    final static public int RDT_STATE_BROKEN = 4;
  }

  /**
   * return value for agora rdt related functions
   */
  static public class RdtStatusInfo {
    /**
     * Starts at -1; the queue arrays below have length 2, so sendQueueSize[RDT_STREAM_DATA] is
     * index 1.
     */
    public int connId = ConnectionIdSpecial.CONNECTION_ID_INVALID;
    /**
     * peer uid
     */
    public int peerUid = 0;
    /**
     * rdt state, see RdtState
     */
    public int state = RdtState.RDT_STATE_CLOSED;
    /**
     * array of used bytes of send buffer: Index: rdt stream type
     */
    public int[] sendQueueSize = new int[RdtStreamType.RDT_STREAM_COUNT];
    /**
     * array of used bytes of recv buffer: Index: rdt stream type
     */
    public int[] recvQueueSize = new int[RdtStreamType.RDT_STREAM_COUNT];
  }

  public native String getVersion();

  public native String errToStr(int err);

  public native String licenseGenCredential();

  /**
   * Takes a credential, such as the String licenseGenCredential returns, together with a license
   * String, and returns an int.
   */
  public native int licenseVerify(String credential, String license);

  /**
   * eventHandler receives the AgoraRtcEvents callbacks; options supplies area, logging, product
   * and license settings.
   */
  public native int init(String appId,
                AgoraRtcEvents eventHandler,
                RtcServiceOptions options);

  public native int fini();

  public native int setLogLevel(int level);

  public native int configLog(int level, int sizeKb);

  public native int notifyNetworkEvent(int eventType);

  /**
   * Returns an int; the per-connection methods and the connection callbacks identify connections
   * by an int connId.
   */
  public native int createConnection();

  public native int destroyConnection(int connId);

  public native int getConnectionInfo(int connId, ConnectionInfo info);

  public native int joinChannel(int connId,
                  String channel,
                  int uid,
                  String token,
                  ChannelOptions opt);

  public native int leaveChannel(int connId);

  public native int renewToken(int connId, String token);

  public native int muteLocalAudio(int connId, boolean muted);

  public native int muteLocalVideo(int connId, boolean muted);

  public native int muteRemoteAudio(int connId, int uid, boolean muted);

  public native int muteRemoteVideo(int connId, int uid, boolean muted);

  /**
   * videoStreamType takes a VideoStreamType value: 0 high, 1 low.
   */
  public native int requestVideoKeyFrame(int connId, int uid, int videoStreamType);

  public native int sendAudioData(int connId, byte[] data, AudioFrameInfo frameInfo);

  /**
   * To mark a key frame explicitly rather than leave detection to the default, set
   * frameInfo.frameType to VIDEO_FRAME_KEY (3).
   */
  public native int sendVideoData(int connId, byte[] data, VideoFrameInfo frameInfo);

  /**
   * By the parameter names, bps is in bits per second while the limits are in kbps, e.g. 500 kbps
   * is 500000 as bps but 500 as a limit.
   */
  public native int setBweParam(int connId,
                  int bps,
                  int minKbps,
                  int maxKbps);

  public native int setFecConfig(int connId, boolean enabled, int fecLevel);

  public native int sendMediaCtrlMsg(int connId, int uid, byte[] data);

  /**
   * rdtStreamType takes RDT_STREAM_CMD (0) or RDT_STREAM_DATA (1).
   */
  public native int sendRdtMsg(int connId, int uid, int rdtStreamType, byte[] data);

  public native int getRdtStatusInfo(int connId, int uid, RdtStatusInfo info);

  public native int setParams(String params);

  public native int setCloudProxy(int cloudProxyType);

  /**
   * Takes a String uid, unlike joinChannel's int uid, and an AgoraRtmEvents handler separate from
   * the one given to init.
   */
  public native int loginRtm(String uid, String token, AgoraRtmEvents eventHandler);

  public native int logoutRtm();

  /**
   * msgId is an int chosen by the caller; onSendRtmDataResult also reports a msgId together with a
   * state.
   */
  public native int sendRtm(String peerId, byte[] data, int msgId);

  static {
    // The library loads once, during class initialization. A failure is only printed, so the class
    // still loads and the first native call throws UnsatisfiedLinkError.
    try {
      System.loadLibrary("agora-rtc-sdk");
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }
}
