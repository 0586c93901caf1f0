/*
 * Loads an image picked by uri in the background. It saves a scaled JPEG copy through
 * ImageUtils.saveScaledImage, decodes a display-sized bitmap, and then reports both to an
 * ImageCallback on the UI thread. The callback is held weakly, so nothing is reported once it has
 * been collected.
 */
package com.ralrolor.mobihelp.e.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrolor.mobihelp.config.MobihelpUtils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class UriBitmapTask extends AsyncTask<String, Integer, Bitmap> {
	private final Context appContext;
	private final WeakReference callbackRef;
	private String filePath;

	public UriBitmapTask(Context context, ImageCallback callback) {
		appContext = context.getApplicationContext();
		callbackRef = new WeakReference(callback);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		filePath = null;
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		Bitmap bitmap = null;
		Uri uri = Uri.parse(paths[0]);
		try {
			// Save the scaled image to file
			filePath = ImageUtils.saveScaledImage(appContext,uri);
			
			// Decode and scale bitmap
			int height = MobihelpUtils.getDisplayHeight(appContext) - MobihelpUtils.dpToPx(appContext,100); // Deduct 100dp for buffer
			int width = MobihelpUtils.getDisplayWidth(appContext);
			// Decoded from the original uri independently of the saved copy, so its size can
			// differ from the file at filePath.
			bitmap = ImageUtils.decodeSampledUri(appContext,uri,width,height);
			return bitmap;
		} catch (FileNotFoundException e) {
			// filePath is still null here if saveScaledImage threw. If decodeSampledUri throws
			// after a successful save, the bitmap stays null, so onPostExecute reports failure
			// either way.
			Log.e("MOBIHELP_WARNING","FileNotFoundException at "+filePath,e);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (callbackRef != null) {
			ImageCallback callback =  (ImageCallback) callbackRef.get();
			if (callback == null)
				return;
			if (result != null && filePath != null)
				callback.onImageLoaded(result, filePath);
			else
				callback.onImageLoadFailed();
		}
	}

}
