package com.dorrolor.combination.lock;

import android.app.Activity;
import android.os.Bundle;

/**
 * A HOME activity that stays disabled; enabling it for a moment makes the system forget the default Home
 * application, so that its chooser shows again.
 */
public class LockScreen_Spoof extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
