/*
 * Extends MediaController so key events also reach the Activity given to the constructor. Back
 * presses always go to that activity and count as handled.
 */
package de.talletec.qu.crowdmaqa.android.util.gui;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;

public class AudioController extends MediaController {
	Activity activity;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean result;
	    if (event.getKeyCode()==KeyEvent.KEYCODE_BACK)
	    {
	        Log.d("AudioController", "KEYCODE_BACK");

	        // forward back presses to the activity and treat them as handled
	        activity.dispatchKeyEvent(event);
	        result=true;
	    }
		else result= super.dispatchKeyEvent (event) || activity.dispatchKeyEvent(event);
		return result;
	}    

	protected AudioController(Activity activity) {
		super(activity);
		this.activity = activity;
	}
}
