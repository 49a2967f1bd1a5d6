/*
 * Loads seven sound clips into a SoundPool under the keys 1 to 7. It plays a clip by key on a
 * short-lived thread, at a volume matched to the ring stream. loadSounds must run first, because
 * until then both fields are null and playSound's thread throws, with the exception caught and
 * printed.
 */
package com.dorrolor.combination.lock;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;
	
	
	public void loadSounds(Context context) {
		try {
			// Up to four streams can play at once, on the ring stream type.
			soundPool = new SoundPool(4, AudioManager.STREAM_RING, 100);
			soundIds = new HashMap<Integer, Integer>();
			// The map holds the sample ids that SoundPool returns, keyed by the small numbers
			// callers pass to playSound.
			soundIds.put(1, soundPool.load(context, R.raw.hud_energy_charging, 1));
			soundIds.put(2, soundPool.load(context, R.raw.warning_message_beep, 1));
			soundIds.put(3, soundPool.load(context, R.raw.close_2, 1));
			soundIds.put(4, soundPool.load(context, R.raw.nanovision_select, 1));
			soundIds.put(5, soundPool.load(context, R.raw.gui_postgame_click, 1));
			soundIds.put(6, soundPool.load(context, R.raw.hud_objective_updated, 1));
			soundIds.put(7, soundPool.load(context, R.raw.mpmarine_gui_powerjump_3p, 1));
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public void playSound(final int soundID, final Context context) {
		try {
			// Nothing plays when prefs is null or sound_enabled is false; the preference defaults
			// to on.
			if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("sound_enabled", true)) {
				new Thread() {
		            @Override
		            public void run() { 
		            	try {
							AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
							float volume = mgr.getStreamVolume(AudioManager.STREAM_RING);
							float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);
							// SoundPool expects a volume between 0 and 1
							float ratio = volume / maxVolume;
							// Plays at priority 1 with no loop and at normal rate. A ring volume
							// of 5 out of 7 gives about 0.71 on both channels. An unmapped soundID
							// yields null, and unboxing it throws, which is caught below.
							soundPool.play(soundIds.get(soundID), ratio, ratio, 1, 0, 1f);
						} catch (Exception err) {
							err.printStackTrace();
						}
		            }
		        }.start();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
