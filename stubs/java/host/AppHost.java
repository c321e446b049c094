package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.elledor.tb234.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app on the {@link Device} stand-in as a user would, following a script of
 * steps (-Dhost.script, stubs/tour.txt by default), and reports after each step what the screen
 * shows (its texts, a web page's text, the dialog with its title, a new toast); "shot NAME" saves
 * the screen as target/screens/NAME.png. Steps: launch; wait SECONDS; tap ID; type ID TEXT; done ID
 * (the keyboard's Done key); press ok|cancel|neutral (a dialog button); back; home; reopen (the app
 * from the background); fix LAT LON (a
 * location fix); c2dm-register ID; c2dm-message TEXT; account NAME; shot NAME. IDs are names in
 * R.id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLegacyServiceIntents.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		Device d = Device.boot();
		List<String> steps = Files.readAllLines(new File(System.getProperty("host.script", "stubs/tour.txt")).toPath(), StandardCharsets.UTF_8);
		int seen = 0, toasts = 0;
		Map<WebView, String> loaded = new HashMap<WebView, String>();
		for (String line : steps) {
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			switch (w[0]) {
			case "launch": d.launch(); break;
			case "wait": d.pass((long) (Double.parseDouble(w[1]) * 1000)); break;
			case "tap": d.tap(id(w[1])); break;
			case "type": d.type(id(w[1]), w.length > 2 ? w[2] : ""); break;
			case "done": ((android.widget.TextView) d.view(id(w[1]))).onEditorAction(EditorInfo.IME_ACTION_DONE); d.settle(); break;
			case "press": d.press(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE
					: w[1].equals("cancel") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL); break;
			case "back": d.back(); break;
			case "home": d.home(); break;
			case "reopen": d.reopen(); break;
			case "fix": d.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
			case "account": d.addAccount(w[1]); break;
			case "c2dm-register": d.c2dmRegistered(w[1]); break;
			case "c2dm-message": d.c2dmMessage(line.trim().substring("c2dm-message".length()).trim()); break;
			case "shot": shot(d, w[1]); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
			Activity a = d.top();
			System.out.println("  screen: " + (a == null ? "(none: the app has closed)" : a.getLocalClassName()));
			if (a != null) System.out.println("  shows:  " + texts(a.getWindow().getDecorView()).trim());
			WebView web = a == null ? null : web(a.getWindow().getDecorView());
			String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
			if (url != null && !url.equals(loaded.put(web, url))) {
				System.out.println("  page:   " + Html.fromHtml(d.loadPage(web.getId()).replaceAll("(?s)<head>.*</head>", "")).toString().replaceAll("\\s+", " ").trim());
			}
			Dialog dialog = d.dialog();
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				System.out.println("  dialog: " + (title != null && title.length() > 0 ? "[" + title + "] " : "") + d.dialogMessage());
			}
			if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast:  " + d.toast());
			toasts = ShadowToast.shownToastCount();
			for (; seen < d.external.size(); seen++) {
				Intent i = d.external.get(seen);
				System.out.println("  other app: " + i.getAction() + " " + (i.getData() != null ? i.getData() : ""));
			}
		}
	}

	static int id(String name) throws Exception {
		return R.id.class.getField(name).getInt(null);
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof android.widget.TextView) {
			CharSequence t = ((android.widget.TextView) v).getText();
			return t.length() > 0 ? "[" + t.toString().replace('\n', ' ') + "] " : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
		}
		return sb.toString();
	}

	static WebView web(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = web(g.getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	static void shot(Device d, String name) throws Exception {
		View root = d.top().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		Dialog dialog = d.dialog();
		if (dialog != null) {
			View dv = dialog.getWindow().getDecorView();
			Canvas c = new Canvas(bmp);
			c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved:  target/screens/" + name + ".png");
	}
}
