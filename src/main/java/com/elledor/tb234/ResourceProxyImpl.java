/*
 * Supplies osmdroid with this app's own strings, bitmaps and drawables for selected keys, and
 * passes every other key to DefaultResourceProxyImpl. Each getter switches on the osmdroid enum,
 * reads the matching R resource through the stored Context, and falls through to the superclass
 * when no case matches.
 */
package com.elledor.tb234;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	/**
	 * Kept beside the superclass so the overrides can resolve the app's R identifiers; it is the
	 * same Context handed to super.
	 */
	private final Context mContext;

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	/**
	 * Map source names come from the app's string table. A null key makes the enum switch throw
	 * NullPointerException instead of reaching super.
	 */
	@Override
	public String getString(final ResourceProxy.string pResId) {
		switch (pResId) {
		case mapnik: return mContext.getString(R.string.mapnik);
		case cyclemap: return mContext.getString(R.string.cyclemap);

		case base: return mContext.getString(R.string.base);
		case topo: return mContext.getString(R.string.topo);
		case hills: return mContext.getString(R.string.hills);

		case cloudmade_small: return mContext.getString(R.string.cloudmade_small);
		case cloudmade_standard: return mContext.getString(R.string.cloudmade_standard);
		}
		return super.getString(pResId);
	}

	/**
	 * Each call decodes a new Bitmap from the resource, so repeated requests for one key give
	 * separate objects.
	 */
	@Override
	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		switch (pResId) {
		case marker_default: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_default);
		case marker_default_focused_base: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_default_focused_base);
		case navto_small: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.navto_small);
		case next: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.next);
		case person: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.person);
		case previous: return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.previous);

		}
		return super.getBitmap(pResId);
	}

	/**
	 * Covers the same six keys as getBitmap, so both switches must change together for bitmaps and
	 * drawables to stay consistent.
	 */
	@Override
	public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
		switch (pResId) {
		case marker_default: return mContext.getResources().getDrawable(R.drawable.marker_default);
		case marker_default_focused_base: return mContext.getResources().getDrawable(R.drawable.marker_default_focused_base);
		case navto_small: return mContext.getResources().getDrawable(R.drawable.navto_small);
		case next: return mContext.getResources().getDrawable(R.drawable.next);
		case person: return mContext.getResources().getDrawable(R.drawable.person);
		case previous: return mContext.getResources().getDrawable(R.drawable.previous);
		}
		return super.getDrawable(pResId);
	}

}
