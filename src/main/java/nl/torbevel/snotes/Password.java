package nl.torbevel.snotes;

/**
 * The password in use, and the one that last opened a notebook.
 */
public class Password {

    private String password = "";
    private String logonPassword = null;

    void setPassword(String newPassword) {
        password = newPassword;
    }

    String getPassword() {
        return password;
    }

    /**
     * Called after a successful logon; the fingerprint key stores this password.
     */
    void setThisAsLogonPassword() {
        logonPassword = password;
    }

    String getLogonPassword() {
        return logonPassword;
    }
}
