/*
 * Turns a picked picture into a file path, decodes it within a size bound, and writes or encodes
 * it as JPEG at quality 90. The file helpers resolve names against
 * SystemTools.getImagesSDDir(SystemTools.bs), so that activity must be set first.
 */
package fenratra.bramka.sms;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The pictures sent with messages: kept as JPEG files named by their md5 key in the folder
 * that SystemTools.getImagesSDDir names.
 */
public class imageCamera {

	/**
	 * The file path of a picked picture: a file: uri gives its path, a content: uri is looked up
	 * in the MediaStore.
	 */
	public static String getImagePickerDataPath(Intent data, ContentResolver resolver) {
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = "";
		// The DATA column holds the file path; no cursor or no row leaves the path empty.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	public static long fileSize(String path) {
		return new File(path).length();
	}

	public static String imageToBase64(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the Base64 text on one line, without newlines.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static void saveImageToDirSD(Bitmap image, String fileName) throws IOException {
		// isImagePath finds only files named key plus ".jpg", so fileName must carry that form to
		// be found later.
		FileOutputStream out = new FileOutputStream(new File(SystemTools.getImagesSDDir(SystemTools.bs), fileName));
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * The path of the picture with the md5 key, or "" when there is none.
	 */
	public static String isImagePath(String md) {
		File file = new File(SystemTools.getImagesSDDir(SystemTools.bs), md + ".jpg");
		return file.exists() ? file.getAbsolutePath() : "";
	}

	/**
	 * Decodes the picture at the requested size or smaller.
	 */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height without allocating pixels; an unreadable
		// file leaves outWidth not positive.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0) {
			throw new IOException("no picture: " + path);
		}
		options.inSampleSize = 1;
		// Doubles the sample size while halving once more would still keep either side at or above
		// the request. Example: 1600x1200 with a 500x500 request: 800 >= 500 gives 2, then 400 and
		// 300 are both below, so it stays 2 and decodes 800x600.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				|| options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// The smaller ratio keeps the aspect. Continuing the example, min(500/800, 500/600) =
		// 0.625 gives 500x375, while a picture already inside the bounds keeps scale 1 and is
		// returned as decoded.
		float scale = Math.min(1f, Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight()));
		return scale < 1f ? Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
				(int) (bitmap.getHeight() * scale), true) : bitmap;
	}
}
