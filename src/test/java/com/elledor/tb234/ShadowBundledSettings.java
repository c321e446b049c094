/*
 * Takes the place of DataManager.readRawTextFile in tests that configure this shadow. The raw
 * resource is read as UTF-8, and each key of REPLACE is replaced by its value, in insertion order,
 * before the text is returned.
 */
package com.elledor.tb234;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for another build of the app: res/raw/appdata (the bundled settings) as shipped, with
 * the text replacements a test puts into {@link #REPLACE}.
 */
@Implements(DataManager.class)
public class ShadowBundledSettings {
	/**
	 * Static, so entries stay across tests until removed; insertion order matters when one
	 * replacement produces text matching a later key.
	 */
	static final Map<String, String> REPLACE = new LinkedHashMap<String, String>();

	@Implementation
	public static String readRawTextFile(Context ctx, int resId) throws IOException {
		try (InputStream in = ctx.getResources().openRawResource(resId)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (Map.Entry<String, String> e : REPLACE.entrySet()) text = text.replace(e.getKey(), e.getValue());
			return text;
		}
	}
}
