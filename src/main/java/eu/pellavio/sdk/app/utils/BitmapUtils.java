package eu.pellavio.sdk.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * BitmapUtils are a couple of utility functions used to resize bitmaps,
 * rotate them, convert them to and from Base64.
 *
 */
public class BitmapUtils {
	
	/**
	 * Rotate a Bitmap
	 * @param source the bitmap
	 * @param angle angle of rotation
	 * @return the new rotated Bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    // Builds a new bitmap from the whole source, with filtering to smooth the rotated pixels.
	    // For 90 or 270 degrees width and height swap, e.g. 640x480 becomes 480x640.
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * Rotate a Bitmap using the exif informations
	 * @param imagePath path of the image in the sdcard
	 * @param source the bitmap to perform the rotate
	 * @return the rotated bitmap, or the source bitmap if no rotation is needed
	 * @throws IOException
	 */
	public static Bitmap autoRotateBitmap(String imagePath, Bitmap source) throws IOException { 
		ExifInterface ei = new ExifInterface(imagePath);
		// A missing orientation tag reads as normal, so the source comes back unchanged.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	            ExifInterface.ORIENTATION_NORMAL);

		// Only the three pure rotations are handled. Every other orientation falls through and
		// returns the source as is.
		switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	        	source = BitmapUtils.rotateBitmap(source, 90);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	        	source = BitmapUtils.rotateBitmap(source, 180);
	            break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				source = BitmapUtils.rotateBitmap(source, 270);
			    break;
	    }		
		
		return source;
	}
	
	/**
	 * Resize a Bitmap
	 * @param input the bitmap to resize
	 * @param reqWidth the maximun width
	 * @param reqHeight the maximun height
	 * @return the new bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap input, int reqWidth, int reqHeight) {
		// Defaults are no filtering and the exact requested size, ignoring the aspect ratio.
		return resizeBitmap(input, reqWidth, reqHeight, false, true);
	}
	
	/**
	 * Resize a Bitmap
	 * @param input the bitmap to resize
	 * @param reqWidth the maximun width
	 * @param reqHeight the maximun height
	 * @param filter true if the source should be filtered
	 * @param dependsOn true to use reqWidth and reqHeight as given, false to keep the aspect ratio
	 * @return the new bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap input, int reqWidth, int reqHeight, boolean filter, boolean dependsOn) {
		if(!dependsOn) {
			// Scales the shorter side to keep the ratio. E.g. 800x600 with reqWidth 400 gives
			// reqHeight 600*400/800 = 300. Integer division rounds down, and a square input keeps
			// both requested sizes.
			int bWidth = input.getWidth(), bHeight = input.getHeight();
			
			if(bWidth > bHeight)
				reqHeight = (bHeight * reqWidth) / bWidth;
			else if(bHeight > bWidth)
				reqWidth = (bWidth * reqHeight) / bHeight;
		}

		return Bitmap.createScaledBitmap(input, reqWidth, reqHeight, filter);
	}
	
	public static String bitmapToBase64String(Bitmap bitmap) {
		// Defaults to JPEG, which drops any transparency.
		return bitmapToBase64String(bitmap, Bitmap.CompressFormat.JPEG);
	}
	
	/**
	 * Transform a Bitmap into a String file (using Base64)
	 * @param bitmap the bitmap
	 * @param format two possible values: Bitmap.CompressFormat.PNG or Bitmap.CompressFormat.JPEG
	 * @return the encoded bitmap as a string
	 */
	public static String bitmapToBase64String(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		// Quality 100 is the highest. PNG is lossless and ignores it.
		bitmap.compress(format, 100, byteArrayBitmapStream);
		byte[] b = byteArrayBitmapStream.toByteArray();
		// Base64.DEFAULT wraps long output with line breaks.
		return Base64.encodeToString(b,Base64.DEFAULT);
	}
	
	/**
	 * 
	 * Transform a String (with a base64 string inside) into a Bitmap
	 *
	 * @param base64String the base64 string
	 * @return the decoded bitmap
	 */
	public static Bitmap base64StringToBitmap(String base64String) {
		byte[] byteArray =  Base64.decode(base64String,Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);
	}
}
