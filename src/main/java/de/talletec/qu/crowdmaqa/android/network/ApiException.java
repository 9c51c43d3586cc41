/*
 * Checked exception that carries a server API response's status code in a public field set by the
 * constructor.
 */
package de.talletec.qu.crowdmaqa.android.network;

/**
 * Special exception for server API response
 */
public final class ApiException extends Exception {
    public int statusCode;

    public ApiException(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public final String getMessage() {
        // Every status code falls to the default branch, so the message is empty.
        switch (this.statusCode) {
            default:
                return "";
        }
    }

}
