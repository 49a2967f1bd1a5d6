/*
 * Shows the lock screen after the device powers on. On a boot or quick-boot power-on broadcast, it
 * first checks whether a LockScreen with a root view already exists. If none exists, it sets
 * ScreenStateReceiver.screenOff and launches LockScreen in a new task when either the
 * "device_recently_shutdown" preference is true or LockScreen.knobReady is false. On a shutdown or
 * quick-boot power-off broadcast it stores that preference as true, so the next boot takes the
 * first launch branch. All work runs on a separate thread, and exceptions are printed rather than
 * rethrown.
 */
package com.dorrolor.combination.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootShutDownReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(final Context context, final Intent intent) {

    	try {

    		// The work runs on a new thread so onReceive returns at once; the thread uses the
    		// final context and intent captured from the call.
    		new Thread() {
    			public void run() {
    				
					Log.i("BootShutDownReceiver", "Screen Status: **********CB Lock has started************");					

	    			try {
	    				
	    				if (intent != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
	    						intent != null && intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")) {

		    				Log.i("BootShutDownReceiver", "Screen Status: ACTION_BOOT_COMPLETED");
		
		    				// A launch happens only when no LockScreen instance exists or its root
		    				// view is gone, so an already visible lock screen is not started a
		    				// second time.
		    				if (LockScreen.activeScreen == null || (LockScreen.activeScreen != null && LockScreen.activeScreen.rootView == null)) {
			    				
			    				if (AppHelper.prefs != null && AppHelper.prefs.getBoolean("device_recently_shutdown", false)) {
			    					
			    					Log.i("BootShutDownReceiver", "Screen Status: device_recently_shutdown = true. Show lock screen");

			    					ScreenStateReceiver.screenOff = true;
					                Intent lock = new Intent(context, LockScreen.class);
					                // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's
					                // context is not an Activity, and Android requires a new task
					                // to start an activity from such a context.
					                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                lock.putExtra("Key", "");
					                context.startActivity(lock); 

			    				} else if (!LockScreen.knobReady) {
			   
			    					Log.i("BootShutDownReceiver", "Screen Status: lock screen hasn't been shown since shut down");

			    					// This branch is reached only with the flag already false, so
			    					// writing false keeps the stored state cleared after the lock
			    					// screen is shown.
			    					AppHelper.prefs.edit().putBoolean("device_recently_shutdown", false).apply();
			    					ScreenStateReceiver.screenOff = true;
					                Intent lock = new Intent(context, LockScreen.class);
					                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                lock.putExtra("Key", "");
					                context.startActivity(lock); 

			    					
			    				} else {
			    					
			    					Log.i("BootShutDownReceiver", "Screen Status: ACTION_BOOT_COMPLETED - user already gained access.");

			    				}
				                
		    				}
		    				
    					} else {
    						
    						// Every other action falls through to here, but only the shutdown and
    						// quick-boot power-off actions record the flag for the next boot.
    						if ((intent != null && intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")) ||
        							(intent != null && intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWEROFF"))) {

        						if (AppHelper.prefs != null) {
        							
        							Log.i("BootShutDownReceiver", "Screen Status: Save device shut down state."); 
        							AppHelper.prefs.edit().putBoolean("device_recently_shutdown", true).apply();
        							
        						}
        						
        					}

    						Log.i("BootShutDownReceiver", "Screen Status: Intent = " + intent.getAction()); 
            						
    					}
                		
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
    				
    			}
    		}.start();
    		
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }
}
