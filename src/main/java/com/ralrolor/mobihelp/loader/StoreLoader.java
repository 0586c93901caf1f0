package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads from the cache stores in the background and loads again when one of the given store URIs is
 * notified. A Cursor result is closed once it has been replaced or the loader is reset.
 */
abstract class StoreLoader<D> extends AsyncTaskLoader<D> {

	private final Uri[] uris;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private boolean observing;
	private D data;

	StoreLoader(Context context, Uri... uris) {
		super(context);
		this.uris = uris;
	}

	@Override
	public void deliverResult(D result) {
		if (isReset()) {
			release(result);
			return;
		}
		D previous = data;
		data = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
		if (previous != null && previous != result) {
			release(previous);
		}
	}

	@Override
	protected void onStartLoading() {
		if (!observing) {
			for (Uri uri : uris) {
				getContext().getContentResolver().registerContentObserver(uri, true, observer);
			}
			observing = true;
		}
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(D result) {
		release(result);
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (observing) {
			getContext().getContentResolver().unregisterContentObserver(observer);
			observing = false;
		}
		release(data);
		data = null;
	}

	private static void release(Object result) {
		if (result instanceof Cursor && !((Cursor) result).isClosed()) {
			((Cursor) result).close();
		}
	}
}
