package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;

/**
 * Told by UriBitmapTask whether the picked image could be loaded and saved.
 */
public interface ImageCallback {

  void onImageLoaded(Bitmap bitmap, String filePath);

  void onImageLoadFailed();
}
