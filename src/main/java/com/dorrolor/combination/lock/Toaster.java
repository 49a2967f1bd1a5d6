/*
 * Shows toasts from any thread by posting to a supplied Handler, and both methods use
 * ComboLockService.appContext as the context. Each call replaces the shared currentToast with the
 * toast it creates. showToastForDuration also re-shows a long toast about once per second for a
 * given time. Exceptions are caught and printed; the debugMode-guarded ones are printed only while
 * ComboLockService.debugMode is false.
 */
package com.dorrolor.combination.lock;

import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

public class Toaster {
	
	/**
	 * Overwritten on every call, so it refers only to the most recent toast.
	 */
	public static Toast currentToast = null;
	
	public static void showToast(Handler uiHandler,
			String message, boolean showOnce) {

		try {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					try {

						currentToast = null;

						try {
							// When showOnce is true the toast uses LENGTH_SHORT; when it is false,
							// LENGTH_LONG.
							if (showOnce == false)
								currentToast = Toast
										.makeText(
												ComboLockService.appContext,
												message,
												Toast.LENGTH_LONG);
							else
								currentToast = Toast
										.makeText(
												ComboLockService.appContext,
												message,
												Toast.LENGTH_SHORT);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// If makeText threw, currentToast is still null here, and the resulting
						// exception is caught below.
						currentToast.show();
					} catch (RuntimeException e) {
						if (ComboLockService.debugMode == false)
							e.printStackTrace();
					} catch (Exception e) {
						if (ComboLockService.debugMode == false)
							e.printStackTrace();
					}
				}
			});

		} catch (RuntimeException e) {
			if (ComboLockService.debugMode == false)
				e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void showToastForDuration(Handler uiHandler,
			String message, boolean showOnce, final int duration) {

		try {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					try {

						currentToast = null;

						try {
							if (showOnce == false)
								currentToast = Toast
										.makeText(
												ComboLockService.appContext,
												message,
												Toast.LENGTH_LONG);
							else
								currentToast = Toast
										.makeText(
												ComboLockService.appContext,
												message,
												Toast.LENGTH_SHORT);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						currentToast.show();

						// Only long toasts are repeated. With a duration of 6000 and a 1000 ms
						// tick, the captured toast is re-shown roughly every second and once more
						// in onFinish.
						if (showOnce == false) {
							// Set the countdown to display the toast
							CountDownTimer toastCountDown;
							// the timer shows its own toast, not a newer one
							final Toast toast = currentToast;
							toastCountDown = new CountDownTimer(duration,
									1000 /* Tick duration */) {
								@Override
								public void onTick(
										long millisUntilFinished) {
									try {
										toast.show();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}

								@Override
								public void onFinish() {
									try {
										toast.show();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							};
							toastCountDown.start();
						}

					} catch (RuntimeException e) {
						if (ComboLockService.debugMode == false)
							e.printStackTrace();
					} catch (Exception e) {
						if (ComboLockService.debugMode == false)
							e.printStackTrace();
					}
				}
			});

		} catch (RuntimeException e) {
			if (ComboLockService.debugMode == false)
				e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

}
