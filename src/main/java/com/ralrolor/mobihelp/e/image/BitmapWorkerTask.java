package com.ralrolor.mobihelp.e.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
	private final Context context;
	private final int reqSize;
	private final ImageCache imageCache;
	/**
	 * Weak, so a running task does not keep a discarded view alive.
	 */
	private final WeakReference imageViewRef;
	
	// to keep track of url for this task.
	// helps in testing processes like cancelPotentialWork.
	private String url;

	public BitmapWorkerTask(Context context, ImageCache imageCache, ImageView imageView, int reqSize) {
		this.context = context;
		this.reqSize = reqSize;
		this.imageCache = imageCache;
		this.imageViewRef = new WeakReference(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		if (paths.length < 1)
			return null;
		
		Bitmap bitmap = null;
		// Set only once the task starts. Until then getUrl() returns null, and cancelPotentialWork
		// cancels the task even if it is for the same path.
		url = paths[0];
		bitmap = ImageUtils.decodeSampledFile(context,url, reqSize);
		// Cached here, before onPostExecute, so the decoded bitmap is kept even if this task is
		// cancelled meanwhile. A file that could not be decoded gives null, which is not cached.
		if (bitmap != null)
			imageCache.put(url, bitmap);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task must not touch the view, because another task may now own it.
		if (isCancelled())
			bitmap = null;
		
        if (imageViewRef != null && bitmap != null) {
            final ImageView imageView = (ImageView)imageViewRef.get();
            final BitmapWorkerTask bitmapWorkerTask =
                    ImageUtils.getBitmapWorkerTask(imageView);
            // Change bitmap only if this process is still associated with it
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
	}
	
	public String getUrl() {
		return url;
	}
}
