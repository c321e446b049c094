/*
 * Starts the app with settings changed by entries put into ShadowBundledSettings.REPLACE, each
 * pairing the text to find with the text that replaces it. The map is static, so it is cleared
 * after each test and again before each case in a loop, or a change would leak into the next
 * launch.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;

import com.elledor.tb234.activities.SplashActivity;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts with other bundled settings than the shipped ones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBundledSettings.class, instrumentedPackages = "com.elledor.tb234.DataManager")
public class BundledSettingsTest {
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
	}

	@After
	public void shipped() {
		ShadowBundledSettings.REPLACE.clear();
	}

	@Test
	public void unreachableBackendOrAConfigThatIsNoJsonShowsNetworkErrorAndOkClosesTheApp() throws Exception {
		// Two cases: the backend host moved to port 9 so no connection succeeds, and the config
		// path pointed at the help page so the reply is no JSON.
		String[][] settings = { { "localhost:8234", "localhost:9" }, { "8234/config", "8234/help" } };
		for (String[] replace : settings) {
			ShadowBundledSettings.REPLACE.clear();
			ShadowBundledSettings.REPLACE.put(replace[0], replace[1]);
			d.launch();
			// The assertion message names the replacement, so a failure shows which of the two
			// cases broke.
			assertEquals(replace[1], d.app.getString(R.string.Alert_NetworkError_Message), d.dialogMessage());
			d.press(DialogInterface.BUTTON_POSITIVE);
			// No activity on top after OK means the whole app has closed.
			assertNull(d.top());
		}
	}

	@Test
	public void trackingOpensTheTrackingPageOnTheFirstStartOnly() throws Exception {
		ShadowBundledSettings.REPLACE.put("\"tracking\": \"false\"", "\"tracking\": \"true\"");
		d.launch();
		// On the first start no activity stays on top; instead the tracking page is opened outside
		// the app.
		assertNull(d.top());
		Intent page = d.lastExternal();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("http://tracking.example/t.php?product=com.elledor.tb234&add=1&deviceid="));
		// The second launch shows the splash screen, and assertSame proves that no new external
		// intent was sent.
		d.launch();
		assertTrue(d.top() instanceof SplashActivity);
		assertSame(page, d.lastExternal());
	}
}
