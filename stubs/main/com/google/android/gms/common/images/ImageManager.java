/*
 * Stand-in for Google Play services' ImageManager (part of the Play Games stand-in): called members
 * only. It loads the snapshot cover images that PlayGamesServer keeps, on the main looper.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesServer;

public class ImageManager {
	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;

	private ImageManager(Context context) {
		this.context = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		final Bitmap bitmap = PlayGamesServer.getCoverImage(uri);
		new Handler(Looper.getMainLooper()).post(() ->
				listener.onImageLoaded(uri, bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap), true));
	}
}
