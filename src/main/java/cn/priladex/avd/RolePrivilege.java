/*
 * Defines one-bit privilege masks packed into an int, static helpers that set, clear and test
 * those bits, and instance methods that log and pass role and privilege changes to native calls
 * returning an int status. Bits are grouped by area: chat in the lowest nibble, audio at 0x10,
 * video from 0x100 to 0x800, screen at 0x10000 and room control from 0x01000000 upward. The
 * Listener interface carries role and privilege notifications for roles and users.
 */
package cn.priladex.avd;

public class RolePrivilege {
    private static final String TAG = "RolePrivilege";
    private String role;
    private int privileges;

    /**
     * This is the int sign bit, so the constant is negative; hasFlag still detects it because it
     * tests for a nonzero AND, not a positive one.
     */
    public static final int privilege_room_grantprivilege = 0x80000000;

    /**
     * Masks combine by OR; for example, setFlag(setFlag(0, privilege_chat_publicsmessage),
     * privilege_audio_openmicrophone) gives 0x11.
     */
    public static final int privilege_chat_publicsmessage = 0x00000001;
    public static final int privilege_chat_privatemessage = 0x00000002;

    public static final int privilege_audio_openmicrophone = 0x00000010;
    public static final int privilege_audio_openremotemicrophone = 0x00000020;

    public static final int privilege_video_subscriblecamera = 0x00000100;
    public static final int privilege_video_publishcamera = 0x00000200;
    public static final int privilege_video_publishremotecamera = 0x00000400;
    public static final int privilege_video_setpublishcapbility = 0x00000800;

    public static final int privilege_screen_publishscreen = 0x00010000;

    public static final int privilege_room_updateappdata = 0x01000000;
    public static final int privilege_room_closeroom = 0x02000000;
    public static final int privilege_room_updateroomstatus = 0x04000000;

    public static final int privilege_room_kickoutuser = 0x08000000;

    public static final int privilege_room_grantrole = 0x10000000;

    public static final int privilege_room_updateroleprivilege = 0x20000000;

    /**
     * Returns a new value without changing any field, so the caller must store it; setting a bit
     * already present leaves the value unchanged.
     */
    public static int setFlag(int privileges_, int flag) {
        return privileges_ | flag;
    }

    /**
     * Clears only the bits in flag; for example, clearFlag(0x11, 0x10) gives 0x01, and clearing an
     * absent bit changes nothing.
     */
    public static int clearFlag(int privileges_, int flag) {
        return privileges_ & ~flag;
    }

    /**
     * True when any bit of flag is present, so a combined mask such as 0x11 passes when only 0x01
     * is held.
     */
    public static boolean hasFlag(int privileges_, int flag) {
        if (0 != (privileges_ & flag)) {
            return true;
        }
        return false;
    }

    public interface Listener {
        void onRolePrivilegesNotify(String role, int privileges);
        void onUserRoleNotify(String userId, String role);
        void onUserPrivilegesNotify(String userId, int privileges);
    }

    /**
     * Returns the native status code unchanged.
     */
    public int setDefaultRole(String roleid) {
        Tlog.i(TAG,"setDefaultRole,role:" + roleid);
        return nativesetDefaultRole(roleid);
    }

    public String getDefaultRole() {
        return nativegetDefaultRole();
    }

    /**
     * Replaces the whole privilege mask of the role in native code; build the value with setFlag
     * and clearFlag to keep other bits.
     */
    public int updateRolePrivileges(String roleid, int privileges_) {
        Tlog.i(TAG,"updateRolePrivileges,role:" + roleid + ",privileges:" + privileges_);
        return nativesetRolePrivilege(roleid, privileges_);
    }

    public int getRolePrivileges(String roleId) {
        return nativegetRolePrivilege(roleId);
    }
    public int updateUserRole(String userId, String roleId) {
        Tlog.i(TAG,"updateUserRole,userId:" + userId + ",role:" + roleId);
        return nativeupdateUserRole(userId, roleId);
    }
    public int updateUserPrivileges(String userId, int privileges){
        Tlog.i(TAG,"updateUserRole,userId:" + userId + ",privileges:" + privileges);
        return nativeupdateUserPrivileges(userId, privileges);
    }
    /**
     * True when both roles are null or when they are equal by content.
     */
    public boolean isRole(String role_) {
        if (this.role == role_ || (this.role != null && this.role.equals(role_)))
            return true;
        return false;
    }

    /**
     * Tests this object's privileges field, not a value fetched from native code.
     */
    public boolean hasPrivilege(int privilege) {
        return hasFlag(privileges, privilege);
    }


    private native int nativesetDefaultRole(String roleid);
    private native String nativegetDefaultRole();
    private native int nativesetRolePrivilege(String roleid, int privileges);
    private native int nativegetRolePrivilege(String roleid);
    private native int nativeupdateUserRole(String userId, String roleId);
    private native int nativeupdateUserPrivileges(String userId, int privileges);
}
