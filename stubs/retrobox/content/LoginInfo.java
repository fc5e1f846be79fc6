/*
 * Stand-in for the maker's retrobox.content library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package retrobox.content;

/**
 * What the login dialog returns.
 */
public class LoginInfo {
    public String user;
    public String password;

    public LoginInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
