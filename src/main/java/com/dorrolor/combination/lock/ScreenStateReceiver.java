/*
 * Reacts to screen-on and screen-off broadcasts. When the screen goes off while
 * ComboLockService.callState reads idle, it starts one background thread that may wait and then
 * launch the LockScreen activity. Screen state lives in public static flags. lockScreenThread
 * doubles as a guard: a new thread starts only while it is null, and the thread clears it when it
 * ends. lockDelayed is a handshake: the thread sets it and polls it, and clearing it, as a
 * screen-off with the keyguard active does here, ends the wait. During a ringing or active call
 * the receiver only marks CallStateListener.phoneLocked.
 */
package com.dorrolor.combination.lock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {
	public static boolean appFocused = false;
	
	//screen state
	public static boolean screenOff = false;
	public static boolean screenOn = false;
	public static boolean lockDelayed = false;
	
	public static Thread lockScreenThread = null;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
	   try {
		   if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			   screenOn = true;
			   screenOff = false;
			   Log.d("Screen Status", "On");
		   } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			   screenOn = false;
			   screenOff = true;
			   Log.d("Screen Status", "Off");
			   
			   final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			   // With the system keyguard in restricted input mode, any thread still waiting is
			   // released from its delay.
			   if (keyguardManager.inKeyguardRestrictedInputMode()) {
				   lockDelayed = false;
				   Log.w("Screen Status", "Phone State: KeyGuard Active");
			   } else {
				   Log.w("Screen Status", "Phone State: KeyGuard Not Active");
			   }
			   
			   // 2 = call state idle
			   if(ComboLockService.callState == 2) {
				   // A thread still running from an earlier screen-off absorbs this event, so no
				   // second thread is started.
				   if(lockScreenThread == null) {
					   Log.e("Screen Status", "Phone State: globalLockScreenThread is null lets restart it");
					   lockScreenThread = new Thread() {
						   @Override
						   public void run() {
							   try {
								   Log.e("Screen Status", "Phone State: globalLockScreenThread started");
								   
								   boolean hasPhoneStateAudio = false;
								   try {
									   // Without the keyguard active, the thread holds off
									   // launching until lockDelayed is cleared or the time limit
									   // passes.
									   if(!keyguardManager.inKeyguardRestrictedInputMode()) {
										   Log.e("Screen Status", "Combo Lock (Phone State Audio): A slight delay may be needed");
										   
										   hasPhoneStateAudio = true;
										   lockDelayed = true;
									   }
								   } catch(Exception err) {
									   err.printStackTrace();
								   }
								   
								   if(hasPhoneStateAudio) {
									   try{
										   long startTime = System.currentTimeMillis();
										   // wait until the delay is released elsewhere, at most one minute
										   while(lockDelayed) {
											   Thread.sleep(1000);
											   
											   long timer = (System.currentTimeMillis()) - startTime;
											   Log.w("Screen Status", "Combo Lock (Phone State): Lock Screen Delayed: " + timer);
											   // The check follows each one-second sleep, so the
											   // loop stops on the first reading above 60000 ms,
											   // about 61 seconds after starting.
											   if(timer > 60000) {
												   Log.e("Screen Status", "Combo Lock (Phone State): globalLockScreenThread timer released: " + timer);
												   break;
											   }
										   }
										   
										   Log.e("Screen Status", "Combo Lock (Phone State): globalLockScreenThread Delay released");
									   } catch(InterruptedException err) {
										   err.printStackTrace();
									   }
								   }
								   
								   if(AppHelper.prefs != null) {
									   if(AppHelper.prefs.getBoolean("pass_lock_enabled", false)) {
										   // Re-checked after the wait: if the screen came back on
										   // in the meantime, no lock screen is launched.
										   if(!screenOn) {
											   // An existing LockScreen is preferred as the
											   // launching context, and its task is cleared so only
											   // the new instance remains. Otherwise the receiver's
											   // context is used, which needs NEW_TASK because it
											   // is not an activity, but only when no LockScreen is
											   // currently visible.
											   if(LockScreen.activeScreen != null) {
												    Intent mainActivity = new Intent(LockScreen.activeScreen, LockScreen.class);
													mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													mainActivity.putExtra("Key", "");
													LockScreen.activeScreen.startActivity(mainActivity);
													Log.d("Screen Status", "Start with activity context");
													CallStateListener.phoneLocked = false;
												} else if(LockScreen.visibleScreen == null) {
													Intent mainActivity = new Intent(context, LockScreen.class);
													mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													mainActivity.putExtra("Key", "");
													context.startActivity(mainActivity);
													Log.d("Screen Status", "Start with receiever context");
													CallStateListener.phoneLocked = false;
												}
										   
												Log.w("Screen Status", "Lock Screen Activated?");
										   }
									   }
								   }
								   
								   if(!screenOn) {
									   Log.w("Screen Status", "Lock Screen Activated (100%)");
								   } else {
									   Log.e("Screen Status", "Lock Screen was not Activated");
								   }
							   } catch(Exception err) {
								   err.printStackTrace();
							   } finally {
								   Log.e("Screen Status", "Phone State: Set globalLockScreenThread to null");
								   // Cleared in finally, so even after an exception the next
								   // screen-off can start a new thread.
								   lockScreenThread = null;
							   }
						   }
					   };
					   lockScreenThread.start();
				   }
			   } else {
				  // The screen went off while callState was not idle, so no lock screen is started
				  // now and only the flag is recorded.
				  CallStateListener.phoneLocked = true;
			   }
		   }
	   } catch(Exception err) {
		   err.printStackTrace();
	   }
	}
}
