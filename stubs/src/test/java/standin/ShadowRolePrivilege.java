package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.RolePrivilege;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native role table behind RolePrivilege: roles with their privilege masks and
 * the default role.
 */
@Implements(value = RolePrivilege.class, isInAndroidSdk = false)
public class ShadowRolePrivilege {
    private static final Map<String, Integer> roles = new HashMap<>();
    private static String defaultRole = "";

    static void reset() {
        roles.clear();
        defaultRole = "";
    }

    @Implementation
    protected int nativesetDefaultRole(String roleid) {
        if (!roles.containsKey(roleid)) {
            return ErrorCode.Err_Not_Found;
        }
        defaultRole = roleid;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected String nativegetDefaultRole() {
        return defaultRole;
    }

    @Implementation
    protected int nativesetRolePrivilege(String roleid, int privileges) {
        if (null == roleid || roleid.isEmpty()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        roles.put(roleid, privileges);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativegetRolePrivilege(String roleid) {
        Integer privileges = roles.get(roleid);
        return null == privileges ? 0 : privileges;
    }

    @Implementation
    protected int nativeupdateUserRole(String userId, String roleId) {
        if (!roles.containsKey(roleId)) {
            return ErrorCode.Err_Not_Found;
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeupdateUserPrivileges(String userId, int privileges) {
        return ErrorCode.AVD_OK;
    }
}
