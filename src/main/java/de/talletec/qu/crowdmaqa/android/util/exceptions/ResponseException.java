package de.talletec.qu.crowdmaqa.android.util.exceptions;

import android.content.Context;

import de.talletec.qu.crowdmaqa.android.R;

//Exception carrying the status code of a failed response.
public final class ResponseException extends Exception {
	public int statusCode;
	
	public static String getErrorMessage(Context ctx, int statusCode) {
		String message;
        switch (statusCode) {
            case 403:
                message = ctx.getString(R.string.exception_response_forbiden);
    	        break;
            case 503:
            		message = "MAINTENANCE";
            		break;
            default:
                message = "Code:" + statusCode;
                break;
        }
		return message;
	}
	
	public ResponseException(int statusCode) {
		this.statusCode = statusCode;
	}
}
