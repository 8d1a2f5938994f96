/*
 * Static bridge, called from Unity through UnityPlayer.currentActivity, that shows modal alert
 * dialogs and starts a runtime-permission request, with results read back by polling. openDialog
 * sets f_dialogState to 0 and its OK button sets it to 1, which getDialogState returns.
 * requestPermission, only while hasPermission is false, sets f_state to 0 and shows an explanation
 * dialog whose OK launches OverrideUnityActivity with the permission name; getState returns
 * f_state. Both dialogs swallow Back and Search and ignore outside touches, so OK is the only way
 * to close them.
 */
package com.elvario.PermissionController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class PermissionController {
    /*
     -1：不要
     0：ダイアログ表示中
     1：OK
     */
    public static int f_state = -1;
    /**
     * Uses the same -1/0/1 scheme as f_state for openDialog's dialog; nothing here sets it back to
     * -1, so it stays 1 until the next openDialog call.
     */
    public static int f_dialogState = -1;

	public static void openDialog(String titleString, String dialogString){
    	
    	final Activity mainActivity = UnityPlayer.currentActivity;
    	// Wraps the activity in the device-default light alert theme so the dialog takes that look
    	// whatever theme the Unity activity uses.
    	Context context = new ContextThemeWrapper(mainActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    	// Set before the dialog is built, so a poll made right after this call already sees 0.
    	f_dialogState = 0;
    	
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(dialogString);
	    b.setTitle(titleString);
	    b.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    	@Override
	    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    		// Returning true for Back and Search consumes those keys so they cannot dismiss
	    		// the dialog; any other key returns false and gets default handling.
	    		boolean result = false;
	    		switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
					result = true;
					break;
				}
	    		return result;
	    	}
		});
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				f_dialogState = 1;
			}
		});
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
    }
	
	public static boolean shouldShowRequest(final String permissionName){
    	final Activity mainActivity = UnityPlayer.currentActivity;
    	// True when the user has denied this permission before without choosing not to be asked
    	// again, so the caller can decide to explain first.
    	return ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permissionName);
	}
	
    public static void requestPermission(final String permissionName, String titleString, String dialogString){    	
    	final Activity mainActivity = UnityPlayer.currentActivity;
    	Context context = new ContextThemeWrapper(mainActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

    	// If the permission is already held, no dialog is shown and f_state is left unchanged, so
    	// callers should check hasPermission instead of waiting for getState.
    	if(!hasPermission(permissionName)){
    		// OverrideUnityActivity sets f_state to 1 once the user has answered Android's request.
    		f_state         = 0;
    		
    		AlertDialog.Builder b = new AlertDialog.Builder(context);
    		b.setMessage(dialogString);
    	    b.setTitle(titleString);
    	    b.setOnKeyListener(new DialogInterface.OnKeyListener() {
    	    	@Override
    	    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    	    		boolean result = false;
    	    		switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					}
    	    		return result;
    	    	}
    		});
    		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {

    				// Looks up the current activity again at click time rather than using the one
    				// captured when the dialog opened.
    				final Activity mainActivity = UnityPlayer.currentActivity;
        			Intent intent = new Intent();
        	        intent.putExtra("PERMISSION_NAME", permissionName);
        	        // NEW_TASK lets the launch run from this click listener without depending on
        	        // the caller's task.
        	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	        intent.setClassName(mainActivity,
        	                "com.elvario.PermissionController.OverrideUnityActivity");
        	        mainActivity.startActivity(intent);
    			}
    		});
    		AlertDialog d = b.create();
    		d.setCanceledOnTouchOutside(false);
    		d.show();
    	}
	}

    public static int getState() {
        Log.d("Permission","state:" + f_state);
    	return f_state;
    }

    public static int getDialogState(){
    	return f_dialogState;
    }
 
	public static boolean hasPermission(String permissionName) {
        final Activity mainActivity = UnityPlayer.currentActivity;       
		boolean hasPermission = true;
        // Below API 23 permissions are granted at install time, so true is returned without any
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = mainActivity.getApplicationContext();
            if (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            	hasPermission = true;
            }

            // Either way the result ends up true exactly when the permission is granted.
            if (context.checkCallingOrSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
            	hasPermission = false;
            }
        }
		return hasPermission;
	}

}
