package cn.priladex.avd;

/**
 * ErrorCode
 */
public class ErrorCode {
  /**
   * execution success
   */
  public static final int AVD_OK = 0;
  /**
   * base error code
   */
  public static final int Err_Base = (AVD_OK + 1000);
  /**
   *  execution failure
   */
  public static final int Err_Failure = (Err_Base + 1);
  /**
   * access method(function) is not initialized
   */
  public static final int Err_Not_Initialized = (Err_Base + 2);
  /**
   * access method(function) is already initialized
   */
  public static final int Err_Already_Initialized = (Err_Base + 3);
  /**
   * not implemented
   */
  public static final int Err_Not_Implemented = (Err_Base + 4);
  /**
   * NULL pointer arguments
   */
  public static final int Err_Null_Pointer = (Err_Base + 5);
  /**
   * unexpected error
   */
  public static final int Err_UnExpected = (Err_Base + 6);
  /**
   * out of memory
   */
  public static final int Err_Out_Of_Memory = (Err_Base + 7);
  /**
   * Invalid arguments
   */
  public static final int Err_Invalid_Arg = (Err_Base + 8);
  /**
   * not available
   */
  public static final int Err_Not_Available = (Err_Base + 9);
  /**
   * not found
   */
  public static final int Err_Not_Found = (Err_Base + 11);
  /**
   * time out
   */
  public static final int Err_TimeOut = (Err_Base + 14);
  /**
   * wrong status
   */
  public static final int Err_Wrong_Status = (Err_Base + 15);
  /**
   * network not available
   */
  public static final int Err_Network_Failure = (Err_Base + 16);
  /**
   * no token to get room server
   */
  public static final int Err_No_Token = (Err_Base + 17);
  /**
   * image conversion failed
   */
  public static final int Err_ImageConvert_Failed = (Err_Base + 18);
  /**
   * buffer is too small
   */
  public static final int Err_Morebuff_Needed = (Err_Base + 19);
  /**
   * device is being accessed by other module!
   */
  public static final int Err_DeviceOccupied = (Err_Base + 20);
  /**
   * operation completed.
   */
  public static final int Err_Operation_Completed = (Err_Base + 21);

  /**
   * function unauthorized
   */
  public static final int Err_Function_Unauthorized = (Err_Base + 25);
  /**
   * cluster invalid
   */
  public static final int Err_Cluster_Invalid = (Err_Base + 26);
  /**
   * MCU connection failure
   */
  public static final int Err_McuConnection_Failure = (Err_Base + 27);
  /**
   * Video collection not supported resolution
   */
  public static final int Err_Video_NotSupportResolution = (Err_Base + 28);
  /**
   * Room Close
   */
  public static final int Err_Room_Close = (Err_Base + 29);
  /**
   * stream connection TimeOut
   */
  public static final int Err_Stream_Connection_TimeOut = (Err_Base + 30);
  /**
   * ProxyREST get mcu failure, ProxyREST can't find a right mcu
   */
  public static final int Err_Rest_GetMcu_Failure = (Err_Base + 31);
  /**
   * signal channel failure
   */
  public static final int Err_Net_ChannelSignal_Failure = (Err_Base + 32);
  /**
   * data channel failure
   */
  public static final int Err_Net_ChannelData_Failure = (Err_Base + 33);
  /**
   * waiting data
   */
  public static final int Err_Waiting_Data = (Err_Base + 34);

  /**
   * base error code
   */
  public static final int Err_Base_Srv = (0);
  /**
   * unauthorized error
   */
  public static final int Err_Unauthorized = (Err_Base_Srv + 401);
  /**
   * rejoin error
   */
  public static final int Err_Rejoin = (Err_Base_Srv + 402);
  /**
   * room does not exist
   */
  public static final int Err_Room_None = (Err_Base_Srv + 404);
  /**
   * license expired
   */
  public static final int Err_License_Expired = (Err_Base_Srv + 405);
  /**
   * mcu not register
   */
  public static final int Err_Mcu_NoRegister = (Err_Base_Srv + 406);
  /**
   * REST API parameter invalid
   */
  public static final int Err_Rest_InvalidParam = (Err_Base_Srv + 407);
  /**
   * REST API not support
   */
  public static final int Err_Rest_Notsupported = (Err_Base_Srv + 408);
  /**
   * REST API excution timeout
   */
  public static final int Err_Rest_TimeOut = (Err_Base_Srv + 409);
  /**
   * REST API get available MCU failure
   */
  public static final int Err_Server_NoAvailable = (Err_Base_Srv + 410);
  /**
   * Server out of maximum user
   */
  public static final int Err_Server_OutofMaxUser = (Err_Base_Srv + 411);
  /**
   * video box version error
   */
  public static final int Err_Server_BoxVersion = (Err_Base_Srv + 412);
  /**
   * room in used by other server
   */
  public static final int Err_Room_InUsed = (Err_Base_Srv + 413);
  /**
   * shedule failure
   */
  public static final int Err_Schedule_Failed = (Err_Base_Srv + 414);
  /**
   * There is no MCU by room id that you want.
   */
  public static final int Err_NoMcu_ByRoomId = (Err_Base_Srv + 415);
  /**
   * There is no room in MCU that you want.
   */
  public static final int Err_NoRoom_InMcu = (Err_Base_Srv + 416);
  /**
   * MCU offline
   */
  public static final int Err_Mcu_Offline = (Err_Base_Srv + 417);
  /**
   * Master RPC timeout.
   */
  public static final int Err_Master_RpcTimeout = (Err_Base_Srv + 418);
  /**
   * No master in the cluster.
   */
  public static final int Err_Cluster_NoMaster = (Err_Base_Srv + 419);
  /**
   * Cluster Error.
   */
  public static final int Err_Cluster_Error = (Err_Base_Srv + 420);
  /**
   * Not the master node.
   */
  public static final int Err_Server_NotLeader = (Err_Base_Srv + 421);
  /**
   * Can not get any mcu.
   */
  public static final int Err_Server_McuNone = (Err_Base_Srv + 422);

  /**
   * server unavailable error
   */
  public static final int Err_Service_Unavailable = (Err_Base_Srv + 503);
  /**
   * server TimeOut error
   */
  public static final int Err_Server_TimeOut = (Err_Base_Srv + 504);
  /**
   * sdk version error
   */
  public static final int Err_Version_Invalid = (Err_Base_Srv + 505);
  /**
   * server out of user limit!
   */
  public static final int Err_Server_OutofUser = (Err_Base_Srv + 506);
  /**
   * room out of user limit!
   */
  public static final int Err_Room_OutofUser = (Err_Base_Srv + 507);
  /**
   * license out of user limit
   */
  public static final int Err_License_OutofUser = (Err_Base_Srv + 508);

  /**
   * invalid  room id
   */
  public static final int Err_RoomId_Invalid = (Err_Base_Srv + 601);

  /**
   * authentication failed
   */
  public static final int Err_Auth_Failed = (Err_Base_Srv + 602);
  /**
   * Server get mcu failed
   */
  public static final int Err_GetMcu_NoRoom = (Err_Base_Srv + 612);
  /**
   * Proxy connect to up failed
   */
  public static final int Err_Proxy_UpConn_Failed = (Err_Base_Srv + 613);
  /**
   * database wrong
   */
  public static final int Err_Database_Error = (Err_Base_Srv + 700);
  /**
   * Server no permition
   */
  public static final int Err_Server_NoPermition = (Err_Base_Srv + 701);

  /**
   * The number of video users in the room has reached an upper limit.
   */
  public static final int Err_Room_OutofVideo = (Err_Base_Srv + 800);
  /**
   * The number of audio users in the room has reached an upper limit.
   */
  public static final int Err_Room_OutofAudio = (Err_Base_Srv + 801);
  /**
   * duplicate publish stream
   */
  public static final int Err_Duplicate_Publish = (Err_Base_Srv + 802);
  /**
   * Token parameter wrong.
   */
  public static final int Err_Room_ErrToken = (Err_Base_Srv + 803);
  /**
   * Duplicate join.
   */
  public static final int Err_User_DuplicateJoin = (Err_Base_Srv + 804);
  /**
   * internal error.
   */
  public static final int Err_Server_InternalError = (Err_Base_Srv + 805);
  /**
   * database connection timeout error.
   */
  public static final int Err_Server_DBConnTimeout = (Err_Base_Srv + 806);
  /**
   * User data connection is invalid.
   */
  public static final int Err_User_DataConnection_Failed = (Err_Base_Srv + 807);
}
