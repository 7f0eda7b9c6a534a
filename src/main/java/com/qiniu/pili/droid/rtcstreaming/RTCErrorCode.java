/*
 * Names integer result codes as public constants and holds no methods or logic. The values fall
 * into numbered bands: 0 for success; 401 to 804 for the codes documented as server, room, license
 * and token failures; 1001 to 1028 for general failures such as missing setup, timeouts and wrong
 * status; and 2001 to 2014 for the codes documented as failures reaching the hub, opening the
 * camera or parsing replies. Because these are bare ints and nothing checks them, a new code
 * should take an unused value inside the band it belongs to.
 */
package com.qiniu.pili.droid.rtcstreaming;

/**
 * Every field is a static final int set from a literal, so Java copies each value into any code
 * that reads it at compile time, and changing a number means rebuilding all of that code.
 */
public class RTCErrorCode {

    /**
     * 成功
     */
    public static final int SUCCESS = 0;
    /**
     * token的格式存在问题
     */
    public static final int ERROR_UNAUTHORIZED = 401;

    /**
     * 房间不存在
     */
    public static final int ERROR_ROOM_NOT_FOUND = 404;
    /**
     * appId 对应的license过期
     */
    public static final int ERROR_LICENSE_EXPIRED = 405;
    /**
     * 服务不可用
     */
    public static final int ERROR_SERVICE_UNAVAILABLE = 503;

    /**
     * 服务超时
     */
    public static final int ERROR_SERVER_TIMEOUT = 504;

    /**
     * sdk 版本不兼容
     */
    public static final int ERROR_VERSION_INVALID = 505;
    /**
     * 服务用户数溢出
     */
    public static final int ERROR_SERVER_OUT_OF_USER = 506;

    /**
     * 房间用户数溢出
     */
    public static final int ERROR_ROOM_OUT_OF_USER = 507;

    /**
     * License 对应的用户数溢出
     */
    public static final int ERROR_LICENSE_OUT_OF_USER = 508;
    /**
     * 服务房间号不合法
     */
    public static final int ERROR_ROOMID_INVALID = 601;
    /**
     * 服务 License 过期 或者 VerSion 非法
     */
    public static final int ERROR_SERVER_AUTH_FAILED = 602;
    /**
     * 服务数据库问题
     */
    public static final int ERROR_DATABASE_ERROR = 700;
    /**
     * 房间视频流个数溢出
     */
    public static final int ERROR_ROOM_OUT_OF_VIDEO = 800;
    /**
     * 房间音频流个数溢出
     */
    public static final int ERROR_ROOM_OUT_OF_AUDIO = 801;

    /**
     * 房间推多次流
     */
    public static final int ERROR_DUPLICATE_PUBLISH = 802;

    /**
     * 房间 Token 鉴权失败
     */
    public static final int ERROR_ROOM_TOKEN = 803;
    /**
     * 房间重复的UserId
     */
    public static final int ERROR_USER_DUPLICATE_JOIN = 804;


    /**
     * 失败
     */
    public static final int ERROR_FAILURE = 1001;
    /**
     * 没有初始化
     */
    public static final int ERROR_NOT_INITIALIZED = 1002;
    /**
     * 已经初始化
     */
    public static final int ERROR_ALREADY_INITIALIZED = 1003;
    /**
     * 方法未实现
     */
    public static final int ERROR_NOT_IMPLEMENTED = 1004;
    /**
     * 缺少必需的参数
     */
    public static final int ERROR_NULL_POINTER = 1005;
    /**
     * 操作不允许
     */
    public static final int ERROR_UNEXPECTED = 1006;
    /**
     * 没有分配到足够的内存
     */
    public static final int ERROR_OUT_OF_MEMORY = 1007;
    /**
     * 内部错误
     */
    public static final int ERROR_INVALID_ALG = 1008;
    /**
     * 设备不可用
     */
    public static final int ERROR_NOT_AVAILABLE = 1009;

    /**
     * This band skips 1010, and later also 1012, 1013 and 1022 to 1024, so no constant in this
     * class holds those numbers.
     */
    public static final int ERROR_NOT_FOUND = 1011;
    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT = 1014;
    /**
     * 状态错误
     */
    public static final int ERROR_WRONG_STATUS = 1015;

    /**
     * 1016 to 1021 continue the general 1001 to 1028 band.
     */
    public static final int ERROR_NETWORK_FAILURE = 1016;

    public static final int ERROR_NO_TOKEN = 1017;

    public static final int ERROR_IMAGE_CONVERT_FAILED = 1018;

    public static final int ERROR_MORE_BUFFER_NEEDED = 1019;

    public static final int ERROR_DEVICE_OCCUPIED = 1020;

    public static final int ERROR_OPERATION_COMPLETED = 1021;

    /**
     * 1025 to 1028 close the general band, and the next value jumps to 2001.
     */
    public static final int ERROR_FUNCTION_UNAUTHORIZED = 1025;

    public static final int ERROR_CLUSTER_INVALID = 1026;

    public static final int ERROR_MCU_CONNECTION_FAILED = 1027;

    public static final int ERROR_RESOLUTION_NOT_SUPPORTED = 1028;
    /**
     * 未知错误
     */
    public static final int ERROR_UNKNOWN = 2001;

    public static final int ERROR_NOT_JOIN_ROOM = 2002;
    /**
     * 开启摄像头失败
     */
    public static final int ERROR_CAMERA_NOT_READY = 2003;
    /**
     * 无法解析hub域名
     */
    public static final int ERROR_AUTH_DNSLOOKUP_FAILED = 2004;
    /**
     * 无法连接到 hub 服务
     */
    public static final int ERROR_AUTH_CONNECT_FAILED = 2005;

    /**
     * 2006 to 2008 lie inside 2004 to 2011, whose documented codes cover looking up and connecting
     * to the hub and exceptions raised while talking to it. Their name endings match HTTP statuses
     * 400, 401 and 404, but they are separate values from the 401 and 404 constants above.
     */
    public static final int ERROR_AUTH_HTTP_BAD_REQUEST = 2006;

    public static final int ERROR_AUTH_HTTP_UNAUTHORIZED = 2007;

    public static final int ERROR_AUTH_HTTP_NOT_FOUND = 2008;

    /**
     * 发生MalformedURLException
     */
    public static final int ERROR_MALFORMEDURL_EXCEPTION = 2009;

    /**
     * hub 异常
     */
    public static final int ERROR_JSON_EXCEPTION = 2010;
    /**
     * 发生IOException
     */
    public static final int ERROR_IO_EXCEPTION = 2011;
    /**
     * 相同的操作重复调用
     */
    public static final int ERROR_REPEATED_ACTION = 2012;

    /**
     * 2013 and 2014 are the highest values here, and 2014 ends the client band.
     */
    public static final int ERROR_STREAM_NOT_FOUND = 2013;

    public static final int ERROR_NO_IDLE_WINDOW = 2014;

}
