/*
 * Loads an image from a URL on a background thread and hands the result through a Handler to set
 * it as an ImageView's background. The Handler is created by the calling thread, so that thread
 * needs a Looper and runs usePicture. A failed download delivers a null drawable.
 */
package com.elledor.tb234;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

	private ImageView imageView;
	
	private static final String TAG = "Taxi-eng";

	public Drawable fetchDrawable(String urlString) {
		BitmapDrawable pic = null;
		try {
			InputStream is = this.fetch(urlString);
			pic = (BitmapDrawable) BitmapDrawable.createFromStream(is, "src");
		} catch (MalformedURLException e) {
			Log.d(TAG, "fetchDrawable failed", e);
		} catch (IOException e) {
			Log.d(TAG, "fetchDrawable failed", e);
		}
		return pic;
	}
	
	public void usePicture(Drawable pic)
	{
        imageView.setBackgroundDrawable(pic);
	}

	/**
	 * The target view is kept in a field, so usePicture applies to the view passed by the most
	 * recent call.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView _imageView)
	{
		imageView = _imageView;
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message message){
				Drawable pic = (Drawable) message.obj;
				usePicture(pic);
			}
		};
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				Drawable pic = fetchDrawable(urlString);
				Message message = handler.obtainMessage(1, pic);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
};
