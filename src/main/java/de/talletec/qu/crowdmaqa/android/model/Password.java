/*
 * Wraps a password string and compares two such wrappers by their stored value.
 */
package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class Password {

    public String password;

    public Password(){

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns false for a null other; two null passwords count as a match, and otherwise
     * String.equals decides.
     */
    public boolean match(Password other) {
        return other != null && (password == null ? other.password == null : password.equals(other.password));
    }
}
