/*
 * Represents a participant identified by userId, with a display name, free-form userData and a
 * UserStatus bitmask. UserStatus packs device and media flags into high bits and a 10-bit private
 * info value into the low bits. getStatus returns the live UserStatus, so changes made through it
 * alter the user. Equality compares userId only.
 */
package cn.priladex.avd;

public class User {
    public static String AVD_userId_allUser="userId2allUser";
    public static String AVD_userId_allUserWithoutMe="userId2withoutMe";
    
	public static class UserStatus {
	    public static final   int microphone_has = 0x80000000;
	    public static final   int microphone_on = 0x40000000;
	    public static final   int camera_has = 0x20000000;
	    public static final   int camera_on = 0x10000000;
	    public static final   int screen_on = 0x02000000;
	    /**
	     * Low ten bits, holding the info value read and written by getInfo and setInfo, range 0 to
	     * 1023; every flag constant above lies outside this mask.
	     */
	    public static final   int userinfo_flag = 0x000003ff;
		
		private int status;
		public UserStatus() {
		    status = 0;
		}
		
		protected UserStatus(int sta) {
			status = sta;
		}
        
		public boolean hasMicrophone() {
			return RolePrivilege.hasFlag(status, microphone_has);
		}
		
		public boolean hasCamera() {
			return RolePrivilege.hasFlag(status, camera_has);
		}
		
		public boolean isAudioOn() {
			return RolePrivilege.hasFlag(status, microphone_on);
		}
		
		public boolean isVideoOn() {
			return RolePrivilege.hasFlag(status, camera_on);
		}
		
        public boolean isScreenOn() {
            return RolePrivilege.hasFlag(status, screen_on);
        }

        /**
         * Passes the current status and sta to RolePrivilege.setFlag rather than assigning sta
         * outright; clearStatus is the way to drop bits.
         */
        public void setStatus(int sta) {
		    status = RolePrivilege.setFlag(status, sta);
		}
		
		public void clearStatus(int sta) {
			status = RolePrivilege.clearFlag(status, sta);
		}
		
		public int getStatus() {
			return status;
		}
		
		//set and get user private info by update
		//this will not impact status default
		public void setInfo(int info) {
		    status = RolePrivilege.clearFlag(status, userinfo_flag);
		    // The addition acts as a bitwise OR only because clearFlag has just zeroed these bits.
		    // Example: status 0xC0000005 with setInfo(0x412) becomes 0xC0000000 after clearing,
		    // then adds 0x412&0x3ff = 0x012, giving 0xC0000012; bits of info above the mask are
		    // dropped.
		    status += info&userinfo_flag;
		}
		
		public int getInfo() {
		    return (status&userinfo_flag);
		}
	}
	
	private String userId = "";
	private UserStatus status;
    private String userName = "";
    private String userData = "";
    
	protected User(String userId, String userName, UserStatus status, String userData) {
		this.userId = (null==userId) ? "" : userId;
        this.userName = (null==userName) ? "" : userName;
        this.userData = (null==userData) ? "" : userData;
        // A null status becomes a fresh all-zero UserStatus, so users built here never return null
        // from getStatus.
        this.status = (null==status)?(new UserStatus(0)):status;
	}
	
    protected User(String userId, String userName, int status, String userData) {
        this.userId = (null==userId) ? "" : userId;
        this.userName = (null==userName) ? "" : userName;
        this.userData = (null==userData) ? "" : userData;
        this.status = new UserStatus(status);
    }
    
    /* 
     * user can create a user object by this constructor, there has not user's information
     */
    public User(String userId, String userName, String userData) {
        this.userId = (null==userId) ? "" : userId;
        this.userName = (null==userName) ? "" : userName;
        this.userData = (null==userData) ? "" : userData;
        this.status = new UserStatus(0);
    }
    
    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = (null==userName) ? "" : userName;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = (null==userData) ? "" : userData;
    }
    
    public UserStatus getStatus() {
        return status;
    }

	@Override  
	public boolean equals(Object obj) {
	  // Identity is userId alone; name, data and status are ignored, and a null argument returns
	  // false.
	  User obj_t = (User)obj;
	  
	  if(null == obj_t)
		 return false;
	  return obj_t.getUserId().equals(this.getUserId());
	}
    
	@Override
	public String toString(){
		return "User: id=" + userId + ",status=" + status + ",name=" + userName;
	}
}
