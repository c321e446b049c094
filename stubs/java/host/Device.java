/*
 * Drives the app under Robolectric as a phone and its user would: boot grants permissions, enables
 * the GPS and network providers and registers a notification sound, and every user action ends in
 * settle, which idles the main looper and lets follow take the activities and services the app
 * started. Activities live in stack as controllers moved through Android's lifecycle, stopped
 * holds those sent to the background, and reap destroys finished ones and resumes the one below.
 * Intents for other packages collect in external.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elledor.tb234.service.TaxiService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import taxibackend.TaxiBackend;

/**
 * Stand-in for the phone that runs the app under Robolectric: it does what Android and the user's
 * device would do. It grants the permissions a user grants, has a notification sound, starts the
 * activities and the service that the app starts (an activity stack with its lifecycle), lets
 * time pass on the main looper while the app's network threads answer, gives location fixes and
 * plays Google's C2DM part. Intents for other apps (browser, phone, home screen) are kept in
 * {@link #external}. Starts the backend stand-in (and prosody) on first use.
 */
public final class Device {

	public static final String[] PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE",
			"android.permission.GET_ACCOUNTS", "android.permission.WAKE_LOCK", "android.permission.ACCESS_NETWORK_STATE" };

	public final Application app;
	public final List<Intent> external = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<ActivityController<? extends Activity>>();
	private ServiceController<TaxiService> service;
	private int startId;

	private Device() {
		app = RuntimeEnvironment.getApplication();
	}

	/** A device with the backend running, permissions granted and a notification sound. */
	public static Device boot() throws Exception {
		TaxiBackend.ensureStarted();
		Device d = new Device();
		shadowOf(d.app).grantPermissions(PERMISSIONS);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		LocationManager lm = (LocationManager) d.app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return d;
	}

	/** Adds a (Google) account, which makes the app use C2DM instead of its XMPP client. */
	public void addAccount(String name) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	/** Taps the launcher icon. */
	public Activity launch() {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, "com.elledor.tb234.activities.MainActivity")));
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs what is due on the main looper and follows the activities and services the app started. */
	public void settle() {
		// At most 20 rounds: anything an app keeps starting after that is left unfollowed, where
		// Android would go on.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!follow()) return;
		}
	}

	/**
	 * Lets the given time pass in frames of 16 ms, drawing the screen each frame as the display
	 * does (scrolling views move while they are drawn), with real time for the app's network
	 * threads every 100 ms.
	 */
	public void pass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
			settle();
			frame();
			if (t % 96 == 0) Thread.sleep(10);
		}
		settle();
	}

	private void frame() {
		Activity a = top();
		if (a == null) return;
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) return;
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Waits (real time, the clock standing) until the condition holds, or fails after 15 s. */
	public void until(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen " + top() + ", dialog " + dialogMessage() + ", toast " + toast());
			Thread.sleep(20);
		}
	}

	public View view(int id) {
		View v = top().findViewById(id);
		if (v == null) throw new AssertionError("no view " + id + " on " + top().getLocalClassName());
		return v;
	}

	public void tap(int id) {
		view(id).performClick();
		settle();
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The dialog showing on top, or null; a dialog of an activity below the top one is hidden under it. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && (!(c instanceof Activity) || c == top())) return shown.get(i);
		}
		return null;
	}

	/** The message of the showing dialog with this title, or null. */
	public String dialogTitled(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return String.valueOf(shadowOf((AlertDialog) d).getMessage());
			}
		}
		return null;
	}

	/** Whether a dialog with this message shows. */
	public boolean showsDialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
		}
		return false;
	}

	public String dialogMessage() {
		Dialog d = dialog();
		return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage().toString() : null;
	}

	/** Presses a button of the dialog on top (DialogInterface.BUTTON_POSITIVE, ...). */
	public void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The web engine loads the page the WebView was last told to load, with its headers; returns its HTML. */
	public String loadPage(int webViewId) throws Exception {
		WebView web = (WebView) view(webViewId);
		String url = shadowOf(web).getLastLoadedUrl();
		URLConnection c = new URL(url).openConnection();
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
		String html;
		try (InputStream in = c.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Android's WebView also calls onPageStarted first and runs the page's scripts; here a
		// plain URLConnection fetches the page, only onPageFinished is called, and the HTML is
		// returned, not rendered.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		settle();
		return html;
	}

	/** Presses the Home key: the app goes to the background. */
	public void home() {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		// Android calls onSaveInstanceState on an activity that goes to the background; this pause
		// and stop never saves instance state, nor does open when it covers the previous activity.
		c.pause().windowFocusChanged(false).stop();
		stopped.add(c);
		external.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		settle();
	}

	/** The user comes back to the app in the background (its icon or the recent apps). */
	public void reopen() {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		stopped.remove(c);
		c.restart().resume().windowFocusChanged(true);
		settle();
	}

	/** Presses the Back key: a showing dialog gets it (cancelled if cancelable), else the top activity. */
	public void back() {
		android.view.Window.Callback a = dialog() != null ? dialog() : top();
		a.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		a.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		settle();
	}

	/** A location fix from GPS, as the phone's receiver would give it. */
	public void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// Accuracy is always 10 m here, where a real receiver reports a changing value.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	/** Google's C2DM service answering the app's registration request. */
	public void c2dmRegistered(String registrationId) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", registrationId));
		settle();
	}

	/** Google's C2DM service delivering a push message. */
	public void c2dmMessage(String payload) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("payload", payload));
		settle();
	}

	/** The intent of the last app outside this one that was opened (browser, phone, home screen). */
	public Intent lastExternal() {
		return external.isEmpty() ? null : external.get(external.size() - 1);
	}

	private boolean follow() {
		boolean changed = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName c = i.getComponent();
			if (c != null && c.getPackageName().equals(app.getPackageName())) {
				open(i);
			} else {
				external.add(i);
			}
			changed = true;
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			ComponentName c = i.getComponent();
			if (c != null && c.getClassName().equals(TaxiService.class.getName())) {
				if (service == null) service = Robolectric.buildService(TaxiService.class, i).create();
				service.withIntent(i).startCommand(0, ++startId);
			} else {
				external.add(i);
			}
			changed = true;
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (service != null && i.getComponent() != null && i.getComponent().getClassName().equals(TaxiService.class.getName())) {
				ServiceController<TaxiService> s = service;
				service = null;
				s.destroy();
				changed = true;
			}
		}
		return reap() || changed;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Of all intent flags and launch modes, only FLAG_ACTIVITY_CLEAR_TOP is honoured; Android
		// also applies others such as FLAG_ACTIVITY_SINGLE_TOP or a manifest launchMode, which
		// this always answers with a new instance.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int k = 0; k < stack.size(); k++) {
				if (stack.get(k).get().getClass() == cls) {
					for (int j = stack.size() - 1; j >= k; j--) stack.get(j).get().finish();
					break;
				}
			}
			reap();
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null && stopped.contains(previous)) previous = null;
		if (previous != null) previous.pause();
		ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
		stack.add(next);
		next.setup().windowFocusChanged(true);
		if (previous != null && stack.contains(previous)) {
			previous.windowFocusChanged(false);
			previous.stop();
			stopped.add(previous);
		}
	}

	/** Destroys finished activities; the one below a finished top activity comes back. */
	private boolean reap() {
		boolean changed = false;
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (!c.get().isFinishing()) continue;
			boolean wasTop = k == stack.size() - 1;
			stack.remove(k);
			if (wasTop && !stopped.contains(c)) {
				c.pause();
				if (!stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					stopped.remove(below);
					below.restart().resume().windowFocusChanged(true);
				}
			}
			if (!stopped.remove(c)) c.stop();
			c.destroy();
			changed = true;
		}
		return changed;
	}
}
