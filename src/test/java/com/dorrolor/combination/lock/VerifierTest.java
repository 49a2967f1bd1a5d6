package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {

	@Test
	public void licenceTierIsLiteWithEveryFeatureOffAndStoredObfuscated() {
		Application app = RuntimeEnvironment.getApplication();
		Verifier verifier = ComboLockService.verifier;
		assertNotNull("the app builds its verifier at start", verifier);

		assertEquals("Lite", verifier.resolveLicenseTier(app));
		for (String flag : new String[] {"allow_ad_free", "allow_apps_access", "allow_customize_and_themes", "allow_extra_security"}) {
			assertTrue(flag, verifier.preferenceObfuscator.contains(flag));
			assertFalse(flag, verifier.preferenceObfuscator.getBoolean(flag, true));
			String stored = AppHelper.prefs.getString(flag, "");
			assertFalse(flag + " is kept obfuscated", stored.contains("false"));
		}
		assertFalse(DebugUtils.isDebugAccountActive());
	}
}
