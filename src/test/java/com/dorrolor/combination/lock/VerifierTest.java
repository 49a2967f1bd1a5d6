/*
 * Checks that the verifier built at app start resolves the "Lite" tier and that each of four
 * feature flags is stored and false.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VerifierTest extends AppTestBase {

	@Test
	public void licenceTierIsLiteWithEveryFeatureOff() {
		Verifier verifier = ComboLockService.verifier;
		assertNotNull("the app builds its verifier at start", verifier);

		assertEquals("Lite", verifier.resolveLicenseTier(app));
		for (String flag : new String[] {"allow_ad_free", "allow_apps_access", "allow_customize_and_themes", "allow_extra_security"}) {
			assertTrue(flag, verifier.preferenceObfuscator.contains(flag));
			// The default is true, so a flag that is present but fails to read back also fails
			// this check.
			assertFalse(flag, verifier.preferenceObfuscator.getBoolean(flag, true));
		}
	}
}
