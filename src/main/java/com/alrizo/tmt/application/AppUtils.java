/*
 * Turns file names into Android resource names, looks up drawables and strings by name in the
 * app's package, and builds a signed address from a parameter map. Every lookup goes through
 * GameEngine.getInstance(). The engine must therefore exist before any method other than
 * normalizeResourceName or isInteger is called, and the application's onCreate is where it is
 * built.
 */
package com.alrizo.tmt.application;

import android.net.Uri;

import com.game.level.parser.GameEngine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the engine and the screens. Resources are looked up through the engine's
 * application, so a lookup throws NullPointerException until the engine exists.
 */
public final class AppUtils {

	/** Asset path of the font that every screen and the engine's labels use. */
	public static final String fontPath = "fonts/DejaVuSans.ttf";

	// One id per test of the library, test 1 first.
	public static final String[] productIdsA = { "1070401", "1070402", "1070403", "1070404", "1070405", "1070406" };
	/**
	 * Each array keeps the order of productIdsA, so index n - 1 belongs to test n; test 6 maps to
	 * 2110106 here and to 2110206 in the next array.
	 */
	public static final String[] achievementIds = { "2110101", "2110102", "2110103", "2110104", "2110105", "2110106" };
	public static final String[] noContinueAchievementIds = { "2110201", "2110202", "2110203", "2110204", "2110205", "2110206" };
	public static final String[] leaderboardIds = { "1070501", "1070502", "1070503", "1070504", "1070505", "1070506" };

	private static final String PACKAGE = "com.alrizo.tmt";

	/**
	 * A file name as a resource name: "ReturnToCheckpoint.png" gives "returntocheckpoint".
	 */
	public static String normalizeResourceName(String fileName) {
		// Only the last dot ends the name, so "a.b.png" gives "a.b" and a name with no dot is only
		// lowercased; Locale.US keeps the lowercasing the same whatever the device language.
		int dot = fileName.lastIndexOf('.');
		return (dot < 0 ? fileName : fileName.substring(0, dot)).toLowerCase(Locale.US);
	}

	/**
	 * Returns 0 when there is no drawable of that name.
	 */
	public static int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	private static int getId(String name, String type) {
		// getIdentifier answers 0 rather than throwing when the name is unknown.
		return GameEngine.getInstance().getResources().getIdentifier(name, type, PACKAGE);
	}

	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String getStringResource(String name) {
		// An unknown name gives id 0, and getString(0) throws Resources.NotFoundException.
		return GameEngine.getInstance().getResources().getString(getId(name, "string"));
	}

	/**
	 * The address of the signed_url_base setting with the parameters sorted by name, and a "sig"
	 * parameter holding the HMAC-SHA256 of that query under the signed_url_secret setting.
	 */
	public static String buildSignedUrl(HashMap parameters) {
		Uri.Builder url = Uri.parse(getStringResource("signed_url_base")).buildUpon();
		// The TreeMap sorts the keys, so the query and its signature are the same whatever order
		// the HashMap iterates in; the keys must be mutually comparable, and a null value is
		// written as "null".
		for (Object key : new TreeMap(parameters).keySet()) {
			url.appendQueryParameter(key.toString(), String.valueOf(parameters.get(key)));
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(getStringResource("signed_url_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The signature covers the encoded query as it is before "sig" is added, including any
			// query already present in the base address.
			byte[] signature = mac.doFinal(url.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
			// %064x pads to 64 hex digits for the 32-byte MAC: BigInteger drops leading zero
			// bytes, so a signature starting with 0x00 would otherwise print only 62 digits.
			return url.appendQueryParameter("sig", String.format("%064x", new BigInteger(1, signature)))
					.build().toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
