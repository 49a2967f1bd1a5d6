/*
 * Receives telephony call-state callbacks and stores each one as a number in
 * ComboLockService.callState, which ScreenStateReceiver reads when the screen turns off.
 */
package com.dorrolor.combination.lock;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends PhoneStateListener {
	static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    public static String lastNumber = null;
    public static boolean callActive = false;
    /**
     * Set true by ScreenStateReceiver when the screen goes off outside the idle state. Set back to
     * false when that receiver launches the lock screen.
     */
    public static boolean phoneLocked = false;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		// A state other than these three leaves callState unchanged.
		try {

			// Writes the call state into ComboLockService.callState: 1 ringing, 3 off hook, 2
			// idle. ScreenStateReceiver only starts the lock screen when it reads 2.
			switch (state) {
		    	case TelephonyManager.CALL_STATE_RINGING: 
		    		Log.e("MyPhoneStateListener", "Combo Lock (Phone State): CALL_STATE_RINGING");
		    		ComboLockService.callState = 1;
		    		break;
		    	case TelephonyManager.CALL_STATE_OFFHOOK: 
		    		Log.w("MyPhoneStateListener", "Combo Lock (Phone State): CALL_STATE_OFFHOOK");
		    		ComboLockService.callState = 3;
		    		break;
		    	case TelephonyManager.CALL_STATE_IDLE:
		    		Log.w("MyPhoneStateListener", "Combo Lock (Phone State): CALL_STATE_IDLE");
		    		ComboLockService.callState = 2;
		    		break;
			}
			
	    } catch (Exception err) {
			err.printStackTrace();
		}


    }
}
