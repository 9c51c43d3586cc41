/*
 * Wraps an HTTP status code in a checked exception and turns codes into display text. 403 uses a
 * string resource, 503 a fixed literal, and any other code its number.
 */
package de.talletec.qu.crowdmaqa.android.util.exceptions;

import android.content.Context;

import de.talletec.qu.crowdmaqa.android.R;

import java.net.HttpURLConnection;

//Exception carrying the status code of a failed response.
public final class ResponseException extends Exception {
	public int statusCode;
	
	/**
	 * Static, so a message can be built for any code without an instance. The Context is only read
	 * for 403.
	 */
	public static String getErrorMessage(Context ctx, int statusCode) {
		String message;
        switch (statusCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                message = ctx.getString(R.string.exception_response_forbiden);
    	        break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
            		message = "MAINTENANCE";
            		break;
            default:
                // For example, 404 yields "Code:404".
                message = "Code:" + statusCode;
                break;
        }
		return message;
	}
	
	public ResponseException(int statusCode) {
		this.statusCode = statusCode;
	}
}
