/*
 * Bitmap drawable that ties an ImageView to the BitmapWorkerTask loading into it. The task is held
 * weakly, so getBitmapWorkerTask may return null once the task is collected.
 */
package com.ralrolor.mobihelp.e.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
	private final WeakReference taskRef;

	public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
		super(res, bitmap);
		taskRef = new WeakReference(task);
	}

	public BitmapWorkerTask getBitmapWorkerTask() {
		return (BitmapWorkerTask) taskRef.get();
	}

}
