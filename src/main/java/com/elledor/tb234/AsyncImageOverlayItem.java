/*
 * Map overlay item whose marker is replaced by a small thumbnail downloaded over HTTP.
 * fetchDrawableOnThread starts a worker thread that runs fetchDrawable, which opens the URL
 * through fetch, decodes the body, scales it so its longer side is 25 pixels and caches it by URL.
 * The result is posted to a Handler, whose handleMessage calls usePicture on the handler's thread
 * to make it half transparent and set it as the marker. A failed download yields null, and
 * usePicture then leaves the marker unchanged.
 */
package com.elledor.tb234;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class AsyncImageOverlayItem extends OverlayItem {

    /**
     * Longitude comes before latitude in this signature, but GeoPoint takes latitude first, so the
     * two are swapped when passed on.
     */
    public AsyncImageOverlayItem(String aTitle, String aDescription, double longitude, double latitude) {
        super(aTitle, aDescription, new GeoPoint(latitude, longitude));
    }

    private static final String TAG = "Taxi-eng";

    public Drawable fetchDrawable(String urlString) {
        BitmapDrawable thumb;
        try {

            // A null decoded result is handled by the else branch below, and network failures
            // thrown by fetch land in the catch blocks, so callers get null in either case.
            thumb = (BitmapDrawable) BitmapDrawable.createFromStream(this.fetch(urlString), "src");
            if (thumb != null) {
                Log.d(TAG, "got a thumbnail drawable: " + thumb.getBounds() + ", "
                        + thumb.getIntrinsicHeight() + "," + thumb.getIntrinsicWidth() + ", "
                        + thumb.getMinimumHeight() + "," + thumb.getMinimumWidth());
                Bitmap bitmap = thumb.getBitmap();
                int bitmapWidth = thumb.getIntrinsicWidth();
                int bitmapHeight = thumb.getIntrinsicHeight();

                // Scale the longer side to 25 pixels, keeping the aspect ratio
                float destsize=25;
                int newwidth,newheight;
                // Example: a 100x50 image takes this branch with scaleFactor 4, giving 25x12 (12.5
                // truncated by the int cast); a square image takes the else branch and becomes
                // 25x25.
                if (bitmapHeight < bitmapWidth) {
                    float scaleFactor = bitmapWidth / destsize;
                    newwidth = (int) (destsize);
                    newheight = (int) (bitmapHeight / scaleFactor);

                }else {
                    float scaleFactor = bitmapHeight / destsize;
                    newwidth = (int) (bitmapWidth / scaleFactor);
                    newheight = (int) (destsize);
                }

                thumb = new BitmapDrawable(Bitmap
                        .createScaledBitmap(bitmap, newwidth, newheight, true));
                // Only successfully scaled thumbnails are cached, keyed by the URL string.
                DataManager.mapDrawable.put(urlString, thumb);
            } else {
                Log.d(TAG, "could not get thumbnail");
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "fetchDrawable failed", e);
            return (null);
        } catch (IOException e) {
            Log.d(TAG, "fetchDrawable failed", e);
            return (null);
        }
        return thumb;
    }

    public void usePicture(Drawable pic) {
        if (pic == null) {
            return;
        }
        // An alpha of 128 out of 255 makes the marker about half transparent.
        pic.setAlpha(128);

        this.setMarker(pic);
    }

    // Async version: downloads on a worker thread and applies the marker on the handler's thread
    public void fetchDrawableOnThread(final String urlString) {
        // The no-argument Handler binds to the Looper of the calling thread, so this method must
        // be called from a thread with a Looper, typically the UI thread, which is where
        // usePicture then runs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Drawable pic = (Drawable) message.obj;
                usePicture(pic);
            }
        };
        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString);
                // The what value 1 is never read by handleMessage; obj carries the drawable, or
                // null after a failed fetch.
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Exceptions from building or executing the request propagate to fetchDrawable, which logs
     * them and returns null.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
}
