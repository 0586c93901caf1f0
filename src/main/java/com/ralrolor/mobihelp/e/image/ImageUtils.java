/*
 * Image helpers that load bitmaps into ImageViews off the UI thread, shrink large pictures, save
 * and download JPEG files into the app's private "notes" directory, and attach image files to
 * requests. display looks a path up in an ImageCache and otherwise starts a BitmapWorkerTask. It
 * marks the ImageView with an AsyncDrawable so that getBitmapWorkerTask and cancelPotentialWork
 * can find, keep or cancel the running task. Decoding takes two passes: bounds are read with
 * inJustDecodeBounds, a power-of-two inSampleSize is chosen, then the pixels are decoded.
 * saveScaledImage chains this with saveBitmap, and attachFile adds a saved image path to a
 * TicketRequest or FileAttachment.
 */
package com.ralrolor.mobihelp.e.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.CompatUtils;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class ImageUtils {
	/**
	 * Matched as lowercase suffixes of a file name or of a uri's last path segment by isImageFile
	 * and isImageUri.
	 */
	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp"};
	/**
	 * Millisecond resolution gives names of the form IMG_yyyyMMdd_HHmmss_SSS.jpg, so two images
	 * saved within the same second still get different names unless they fall in the same
	 * millisecond.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

	public static String createImageFileName() {
		Calendar cal = Calendar.getInstance();
		String timeStamp = DATE_FORMAT.format(cal.getTime());
		return "IMG_" + timeStamp + ".jpg";
	}
	
	/**
	 * Shows the image at path in imageView, with reqSize as the target width. Invalid input
	 * returns without touching the view. A cached bitmap is set at once; otherwise a new task
	 * starts unless one for the same path is already bound to the view.
	 */
	public static void display(Context context, ImageCache imageCache, ImageView imageView, String path, int reqSize) {
		if (context == null || imageCache == null || imageView == null || path == null || reqSize < 1)
			return;
		
		// Left null, so the view shows an empty AsyncDrawable until the task sets the decoded
		// bitmap.
		Bitmap mPlaceHolderBitmap = null;
		Bitmap bitmap = imageCache.get(path);
		if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(imageView, path)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(context,imageCache,imageView,reqSize);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
            // The drawable must be on the view before execute, because the task's onPostExecute
            // only sets its bitmap when getBitmapWorkerTask on this view returns that same task. A
            // later display call replaces the drawable, which keeps the older task's result off
            // the view.
            imageView.setImageDrawable(asyncDrawable);
            task.execute(path);
        }
	}
	
	/**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there is no such task.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
       if (imageView != null) {
           final Drawable drawable = imageView.getDrawable();
           // Any other drawable, such as a bitmap set by a finished task or by a cache hit, means
           // no task is bound.
           if (drawable instanceof AsyncDrawable) {
               final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
               return asyncDrawable.getBitmapWorkerTask();
           }
        }
        return null;
    }
    /**
     * Returns true when display may start a new task. A bound task's url is set only once
     * doInBackground begins, so a task still waiting to run reports null and is cancelled even if
     * it was started for the same path. A running task for a different path is cancelled as well.
     */
    public static boolean cancelPotentialWork(ImageView imageView, String path) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.getUrl();
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || bitmapData.isEmpty() || !bitmapData.equals(path)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
	
	/**
	 * Returns the size in kilobytes, the unit BitmapLruCache counts in. Integer division rounds
	 * down: a 100x100 ARGB_8888 bitmap is 40000 bytes, which gives 39, and a bitmap under 1024
	 * bytes gives 0.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap bitmap) {
		// Pre HC-MR1
		if (!CompatUtils.isHoneycombMr1OrLater()) {
			// Row bytes times height is the total that getByteCount reports on later versions.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
		// HC-MR1
		return bitmap.getByteCount() / 1024;
	}
	
	/**
	 * Writes a JPEG into the private "notes" directory, replacing any file with the same name.
	 * Returns null if the file could not be written.
	 */
	public static String saveBitmap(Context context, Bitmap bitmap, int quality, String imageName) {
		if (context == null || bitmap == null || imageName== null || imageName.isEmpty())
			return null;
		
		Context appContext = context.getApplicationContext();
		// getDir creates the private directory on first use, so the file can be opened directly.
		File notesDir = appContext.getDir("notes", Context.MODE_PRIVATE);
		File imageFile = new File(notesDir, imageName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			// compress reports a failed write by returning false.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos))
				throw new IOException("Could not write " + imageFile);
			// Closed inside the try, so a failed close also counts as a failed save and returns
			// null.
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// fos is still null here when opening the file threw.
			closeQuietly(fos);
			return null;
		}
		
		return imageFile.getAbsolutePath();
	}
	
	/**
	 * Fetches fileUrl into a timestamp-named file in the notes directory and returns its path. Any
	 * response code other than 200 gives null, and so does any exception.
	 */
	public static String downloadImage(Context context, String fileUrl) {
		if (context == null)
			return null;
		
		HttpsURLConnection urlCon = null;
		String filePath = null;
		InputStream input = null;
		FileOutputStream fos = null;
		try {
			URL imageUrl = new URL(fileUrl);
			// A non-HTTPS URL yields a connection of another type, so this cast throws and lands
			// in the catch. A null or malformed fileUrl fails one line earlier in the same way.
			urlCon = (HttpsURLConnection) imageUrl.openConnection();
			if (urlCon.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				input = urlCon.getInputStream();
				String fileName = createImageFileName();
				
				Context appContext = context.getApplicationContext();
				File notesDir = appContext.getDir("notes", Context.MODE_PRIVATE);
				File imageFile = new File(notesDir, fileName);

				fos = new FileOutputStream(imageFile);
				byte[] buffer = new byte[8 * 1024];
				int bytesRead;
				// Copies in 8 KB chunks until read returns -1 at end of stream, so the whole body
				// is never held in memory at once.
				while ((bytesRead = input.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}

				input.close();
				fos.close();
				
				// Set only after both streams have closed, so a failure while writing or closing
				// leaves the result null.
				filePath = imageFile.getAbsolutePath();
			}
			Log.d("MOBIHELP","filePath = "+filePath);
		} catch (Exception e) {
			Log.e("MOBIHELP","Exception occured",e);
		} finally {
			// Closes the streams and disconnects on every path, including errors.
			closeQuietly(input);
			closeQuietly(fos);
			if (urlCon != null)
				urlCon.disconnect();
		}
		return filePath;
	}
	
	/**
	 * @param fileName Any valid file name
	 * @return Whether the given file name is an image file
	 */
	public static boolean isImageFile(String fileName){
		for (String suffix : IMAGE_EXTENSIONS) {
			// Lowercased first, so PHOTO.JPG matches.
			if (fileName.toLowerCase(Locale.ENGLISH).endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isImageUri(String uri) {
		if (uri == null || uri.isEmpty())
			return false;
		// Only the last path segment is tested, so a query string after it is ignored: a path
		// ending in pic.png still matches when parameters follow it.
		String lastPathSegment = Uri.parse(uri).getLastPathSegment();
		// A uri with no path, such as only a scheme and host, names no file.
		if (lastPathSegment == null)
			return false;
		for (String suffix : IMAGE_EXTENSIONS) {
			if (lastPathSegment.toLowerCase(Locale.ENGLISH).endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies the image at uri into the notes directory as a JPEG at quality 30, first shrinking it
	 * when isLargeImage finds it beyond 1080x1920 in its orientation. Returns the saved path, or
	 * null if decoding or saving fails. A uri that can't be opened throws FileNotFoundException.
	 */
	public static String saveScaledImage(Context context, Uri uri) throws FileNotFoundException {
		if (context == null || uri == null)
			return null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream boundsStream = context.getContentResolver().openInputStream(uri);
		// This pass only fills outWidth and outHeight; no pixels are allocated.
		BitmapFactory.decodeStream(boundsStream, null, options);
		closeQuietly(boundsStream);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		Bitmap scaledBitmap = null;
		// Opened again because the bounds pass consumed and closed the first stream.
		InputStream bitmapStream = context.getContentResolver().openInputStream(uri);
		if (isLargeImage(imageHeight,imageWidth)) {
			// Example: 4000 wide by 3000 tall is landscape, so the limit is 1920x1080.
			// calculateSampleSize picks 2, and the image is decoded at 2000x1500.
			int sampleSize = calculateSampleSize(options);
			scaledBitmap = decodeStream(bitmapStream,sampleSize);
		} else {
			scaledBitmap = BitmapFactory.decodeStream(bitmapStream);
		}
		closeQuietly(bitmapStream);
		String fileName = createImageFileName();
		return saveBitmap(context, scaledBitmap, 30, fileName);
	}
	
	/**
	 * Decodes the file at path, scaled toward reqSize pixels wide. An unreadable file leaves the
	 * bounds at 0, which gives a sample size of 1, and the second decode then returns null.
	 */
	public static Bitmap decodeSampledFile(Context context, String path, int reqSize) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,options);
		
		// Calculate sample size for the requested width, keeping the aspect ratio
		int sampleSize = computeSampleSize(options,reqSize);
		
		// Decode the bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path,options);
	}

	/**
	 * Same two-pass decode for a uri, fitted to reqWidth by reqHeight. Returns null on invalid
	 * arguments and throws FileNotFoundException when the uri can't be opened.
	 */
	public static Bitmap decodeSampledUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		if (context == null || uri == null || reqHeight < 1 || reqWidth < 1)
			return null;
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream boundsStream = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(boundsStream, null, options);
		closeQuietly(boundsStream);
		
		// Calculate sample size for the requested bounds
		int sampleSize = computeSampleSizeForBounds(options,reqWidth,reqHeight);
		
		// Decode the bitmap with inSampleSize set
		InputStream bitmapStream = context.getContentResolver().openInputStream(uri);
		// Needs a fresh stream, since the bounds pass read the first one.
		Bitmap bitmap = decodeStream(bitmapStream,sampleSize);
		closeQuietly(bitmapStream);
		return bitmap;
	}
	
	private static void closeQuietly(Closeable closeable) {
		// Nothing more can be done with a stream that fails to close.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
	
	private static Bitmap decodeStream(InputStream stream, int inSampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeStream(stream, null, options);
	}
	
	/**
	 * The limits follow orientation: a portrait image is large above 1080 wide or 1920 tall, and
	 * any other image above 1920 wide or 1080 tall. Square images take the landscape limits.
	 * Example: 1200 wide by 1000 tall is within 1920x1080, so it is not large.
	 */
	private static boolean isLargeImage(int imageHeight, int imageWidth) {
		int largeImageHeight = 1920;
		int largeImageWidth = 1080;
		int smallImageHeight = 1080;
		int smallImageWidth = 1920;
		boolean isLargeImage;
		if (imageHeight > imageWidth) {
			isLargeImage = (imageHeight>largeImageHeight ||
					imageWidth>largeImageWidth);
		} else {
			isLargeImage = (imageHeight>smallImageHeight ||
					imageWidth>smallImageWidth);
		}
		return isLargeImage;
	}
	
	/**
	 * Uses the same orientation limits as isLargeImage and doubles from 1 while either halved
	 * side, divided by the sample, exceeds its limit. Example: 4000 wide by 6000 tall has halves
	 * 2000 and 3000; the sample goes from 1 to 2 because 3000 exceeds 1920, then stops at 1000 by
	 * 1500, so the result is 2.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options) {
		int largeImageHeight = 1920;
		int largeImageWidth = 1080;
		int smallImageHeight = 1080;
		int smallImageWidth = 1920;
		final int height = options.outHeight;
		final int width = options.outWidth;
		int reqHeight;
		int reqWidth;
		if (height > width) {
			reqHeight = largeImageHeight;
			reqWidth = largeImageWidth;
		} else {
			reqHeight = smallImageHeight;
			reqWidth = smallImageWidth;
		}
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					|| (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	private static int computeSampleSize(BitmapFactory.Options options, int reqSize) {
		// Keeps the aspect ratio: reqSize 300 for an image 4000 wide and 3000 tall gives reqHeight
		// 300 * 0.75 = 225. Float division means zero bounds don't throw here, and
		// computeSampleSizeForBounds then returns 1.
		int reqHeight = (int) (reqSize * ((float) options.outHeight / (float) options.outWidth));
		return computeSampleSizeForBounds(options,reqSize,reqHeight);
	}
	
	private static int computeSampleSizeForBounds(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Zero bounds mean the bounds pass could not read the image, and 1 decodes without
		// sampling.
		if (options.outHeight == 0 || options.outWidth == 0)
			return 1;
		
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: 2048x1536 bounded by 500x375 has halves 1024 and 768. The sample goes from 1 to
		// 2 to 4, since 384 still exceeds 375, then stops. The image decodes at 512x384, the
		// largest power-of-two reduction that is still at least the requested size.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					|| (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	/**
	 * Returns 60% of the shorter display side, such as 648 on a 1080x1920 display, or 0 for a null
	 * context.
	 */
	public static int getImageMaxDimension(Context context) {
		if (context == null)
			return 0;
		
		int width = MobihelpUtils.getDisplayWidth(context);
		int height = MobihelpUtils.getDisplayHeight(context);
		if (width > height)
			return (int) (height * 0.6);
		else
			return (int) (width * 0.6);
	}
	
	public static Intent createPickImageIntent(Context context) {
		if (context == null)
			return null;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Wraps ACTION_GET_CONTENT for any image type in a chooser titled from resources.
		return Intent.createChooser(intent,context.getString(R.string.mobihelp_dialog_select_picture_title));
	}
	
	/**
	 * Decides by the string prefix alone, so content and file uris count as local and anything
	 * else, including http, does not.
	 */
	public static boolean isLocalUri(Uri uri) {
		if (uri == null)
			return false;
		else if (uri.toString().startsWith("content://") ||
				uri.toString().startsWith("file://"))
			return true;
		else
			return false;
	}
	
	/**
	 * Adds filePath to request only when the name has an image extension and, if the cache limit
	 * is positive, the file is no larger than that many bytes; a larger file shows a toast
	 * instead. A null path, a non-image name or a request of neither type is ignored silently.
	 * File.length is 0 for a missing file, so such a path passes the size check.
	 */
	public static void attachFile(Context context, ServiceRequest request, String filePath) {
		if (context == null)
			return;
		
		if (filePath != null) {
			File attachmentFile = new File(filePath);
			long attachmentFileSize = attachmentFile.length();
			long cacheLimit = MobihelpUtils.getCacheLimit(context);
			if (ImageUtils.isImageFile(filePath)) {
				if (cacheLimit > 0 && attachmentFileSize > cacheLimit) {
					Log.d("MOBIHELP", "Attachment file size (bytes) => "
							+ attachmentFile.length());
					Toast.makeText(context,
							context.getString(R.string.mobihelp_error_attachment_too_large),
							Toast.LENGTH_LONG).show();
				} else {
					// TicketRequest is tested first, so a request of both types takes that branch.
					if (request instanceof TicketRequest)
						((TicketRequest)request).addAttachment(filePath);
					else if (request instanceof FileAttachment)
						((FileAttachment)request).addAttachment(filePath);
				}
			}
		}
	}
}
