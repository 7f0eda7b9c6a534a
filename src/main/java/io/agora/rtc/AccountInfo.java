/*
 * Holds a user's numeric uid paired with its string account name, exposed both as public mutable
 * fields and through getters.
 */
package io.agora.rtc;

public class AccountInfo {
    public int uid;
    public String userAccount;

    public AccountInfo(int uid, String userAccount) {
        this.uid = uid;
        this.userAccount = userAccount;
    }

    public int getUid() {
        return uid;
    }

    public String getUserAccount() {
        return userAccount;
    }

    @Override
    public String toString() {
        // A null account prints as null inside the quotes.
        return "AccountInfo{" +
                "uid=" + uid +
                ", userAccount='" + userAccount + '\'' +
                '}';
    }
}
