/*
 * Runs under Robolectric, so the app's real resources and the engine built by the application
 * answer the lookups.
 */
package com.alrizo.tmt.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.alrizo.tmt.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the library's images, durations and the completion's signed address rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Test
	public void fileNamesBecomeResourceNamesAndUnknownOnesHaveNoDrawable() {
		assertEquals("returntocheckpoint", AppUtils.normalizeResourceName("ReturnToCheckpoint.png"));
		// Mixed case and an extension reduce to the drawable's name, "greybg".
		assertEquals(R.drawable.greybg, AppUtils.getDrawableId(AppUtils.normalizeResourceName("GreyBG.jpg")));
		assertEquals(0, AppUtils.getDrawableId("nosuchimage"));
		assertTrue(AppUtils.isInteger("2"));
		// Parsing decides, so a decimal string does not count as an integer.
		assertFalse(AppUtils.isInteger("1.5"));
	}

	@Test
	public void theSignedUrlCarriesTheParametersAndASignatureThatChangesWithThem() {
		HashMap parameters = new HashMap();
		parameters.put("udid", "abc");
		parameters.put("tests_completed", "{'1.5':'0.0'}");
		Uri url = Uri.parse(AppUtils.buildSignedUrl(parameters));
		// The host comes from the signed_url_base string of the build under test.
		assertEquals("localhost", url.getHost());
		// The quotes, braces and dot survive encoding and come back unchanged.
		assertEquals("{'1.5':'0.0'}", url.getQueryParameter("tests_completed"));
		assertEquals(64, url.getQueryParameter("sig").length());
		// The same parameters give the same address, since the keys are sorted and HMAC is
		// deterministic.
		assertEquals(url.toString(), AppUtils.buildSignedUrl(parameters));

		parameters.put("udid", "abd");
		// Changing a single value changes the signature.
		assertNotEquals(url.getQueryParameter("sig"), Uri.parse(AppUtils.buildSignedUrl(parameters)).getQueryParameter("sig"));
	}
}
