/*
 * Maps a camera ID and a photo or video ID to files under the public Pictures and Movies
 * directories, laid out as applicationID/cameraID/ID plus an extension. It also creates and
 * deletes those files, and decodes photos into bitmaps with status badges drawn on top. Full-size
 * photos are decoded with subsampling through loadPhotoScaled and calculateInSampleSize. A smaller
 * JPEG copy is written into the TINY_FOLDER subfolder by createTinyPhoto, and loadPhotoScaledTiny
 * builds that copy on first use. Shared state lives in FPTApplication's static fields: the
 * application ID, the app context and the storage-error flags. The screen-fit methods read the
 * default display's size on every call.
 */
package com.fpt.mywirelesscamera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class StorageAccess  {

	/**
	 * The leading dot keeps this folder out of getPhotoList, because its name does not end in
	 * .jpg. renameTinyFolder moves an older "tiny" folder to this name.
	 */
	public final static String TINY_FOLDER = ".tiny";

	/**
	 * Only MEDIA_MOUNTED counts as writable, so a read-only mount or a missing card returns false.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the unencrypted .jpg path only; unlike the subfolder overload, it creates no
	 * directories.
	 */
	public static String getPhotoFileName(int cameraID, int photoID) {
		return StorageAccess.getPhotoFileName(cameraID, photoID, false);
	}

	/**
	 * Creates the camera's TINY_FOLDER directory as a side effect, through the String overload of
	 * getPhotoFileName.
	 */
	public static String getTinyPhotoFileName(int cameraID, int photoID) {
		return StorageAccess.getPhotoFileName(cameraID, photoID, TINY_FOLDER);
	}

	/**
	 * Reports the bytes free on the volume that holds the public Pictures directory, whether or
	 * not the app's own folder exists yet.
	 */
	public static long getFreeSpaceForPhotos() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getFreeSpace();
	}

	public static String getFreeSpaceString() {

		String sfs = "";
		long fs = getFreeSpaceForPhotos();
		double d = 0d;
		// Bands are chosen by raw byte count. For example, 2048 gives "2.00K" and 5,120,000 gives
		// 5120000 / 1024000 = "5.00MB". String.format uses the default locale, so the decimal
		// separator can differ between devices.
		if (fs < 1024) {
			sfs = String.valueOf(fs) + " bytes";
		}
		else if (fs < 1024000) {
			d = fs / 1024d;
			sfs = String.format("%.2f", d) + "K";
		}
		else if (fs < 1024000000) {
			d = fs / 1024000d;
			sfs = String.format("%.2f", d) + "MB";
		}
		else {
			d = fs / 1024000000d;
			sfs = String.format("%.2f", d) + "GB";
		}

		return sfs;
	}

	/**
	 * Only assembles a string. For camera 3 and photo 17 it yields
	 * <Pictures>/<applicationID>/3/17.jpg, or 17.enc when encrypted is true.
	 */
	public static String getPhotoFileName(int cameraID, int photoID, boolean encrypted) {
		String ext = "";
		if (encrypted) {
			ext = ".enc"; 
		}
		else {
			ext = ".jpg";
		}

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID) + "/" +
				String.valueOf(photoID) + ext;

		return path;

	}

	/**
	 * Always names a .jpg inside the given subfolder. With TINY_FOLDER, camera 3 and photo 17 give
	 * <Pictures>/<applicationID>/3/.tiny/17.jpg.
	 */
	public static String getPhotoFileName(int cameraID, int photoID, String subFolder) {

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID) + "/" + subFolder + "/";

		File folder = new File(path);
		if (!folder.exists()) {
			// The result of mkdirs is ignored, so the path is returned even when the folder could
			// not be made.
			folder.mkdirs();
		}
		return path + String.valueOf(photoID) + ".jpg";
	}
	
	/**
	 * Returns a freshly created, empty file for the photo, or null when an old file can't be
	 * deleted or createNewFile reports false. An exception is only logged, and the File built so
	 * far is returned.
	 */
	public static File createPhotoFile(int cameraID, int photoID, boolean encrypted) {

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID);
		File folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {

				// Raises the application-wide fatal flags so other code can show the title and
				// message set here.
				FPTApplication.fatalException = true;
				FPTApplication.fatalTitle = "SD Card Error";
				FPTApplication.fatalLastError = "Error 502: Unable to write to external storage. \n" +
						"Unable to create directory: " + 
						path;
				
				FPTLog.error("StorageAccess.createPhotoFile: Unable to create directory: " + path);

				// Only the first failure while hasShownAccessError is false broadcasts a dialog.
				// Later failures are logged and flagged without a dialog, because nothing in this
				// class resets the flag.
				if (!FPTApplication.hasShownAccessError) {
					FPTApplication.hasShownAccessError = true;

					Utilities.broadcastDialogMessage(FPTApplication.getAppContext(),
										   		 "SD Card Error",
						                         "Error 502: Unable to write to external storage. \n" +
								                 "Unable to create directory: " + 
						                         path
								);
					
				}
			}
		}
		
		String ext = "";
		if (encrypted) {
			ext = ".enc"; 
		}
		else {
			ext = ".jpg";
		}

		// This step is reached even when the folder could not be made; the create step below then
		// fails or throws.
		File photoFile = new File(folder, String.valueOf(photoID) + ext);
		try {
			// An existing file is deleted first, so the caller never receives old content under
			// the same ID.
			if (photoFile.exists()) {
				boolean deleted = photoFile.delete();
				if (!deleted) {
					photoFile = null;
				}
			}
			if (photoFile != null) {
				if (!photoFile.exists()) {
					boolean created = photoFile.createNewFile();
					if (!created) {
						photoFile = null;
					}
				}
			}
		} catch (java.lang.Exception e) {
			FPTLog.error("StorageAccess.createPhotoFile: " + e.getMessage());
		}

		return photoFile;

	}

	/**
	 * Video paths mirror the photo layout but sit under the public Movies directory and use .mp4
	 * when not encrypted.
	 */
	public static String getVideoFileName(int cameraID, int photoID, boolean encrypted) {
		String ext = "";
		if (encrypted) {
			ext = ".enc"; 
		}
		else {
			ext = ".mp4";
		}

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID) + "/" +
				String.valueOf(photoID) + ext;

		return path;

	}

	/**
	 * Follows the same steps, flags and null rules as createPhotoFile, under Movies with the video
	 * extensions.
	 */
	public static File createVideoFile(int cameraID, int photoID, boolean encrypted) {

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID);
		File folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {

				FPTApplication.fatalException = true;
				FPTApplication.fatalTitle = "SD Card Error";
				FPTApplication.fatalLastError = "Error 502: Unable to write to external storage. \n" +
						"Unable to create directory: " + 
						path;
				
				FPTLog.error("StorageAccess.createPhotoFile: Unable to create directory: " + path);

				if (!FPTApplication.hasShownAccessError) {
					FPTApplication.hasShownAccessError = true;

					Utilities.broadcastDialogMessage(FPTApplication.getAppContext(),
										   		 "SD Card Error",
						                         "Error 502: Unable to write to external storage. \n" +
								                 "Unable to create directory: " + 
						                         path
								);
					
				}
			}
		}
		
		String ext = "";
		if (encrypted) {
			ext = ".enc"; 
		}
		else {
			ext = ".mp4";
		}

		File photoFile = new File(folder, String.valueOf(photoID) + ext);
		try {
			if (photoFile.exists()) {
				boolean deleted = photoFile.delete();
				if (!deleted) {
					photoFile = null;
				}
			}
			if (photoFile != null) {
				if (!photoFile.exists()) {
					boolean created = photoFile.createNewFile();
					if (!created) {
						photoFile = null;
					}
				}
			}
		} catch (java.lang.Exception e) {
			FPTLog.error("StorageAccess.createPhotoFile: " + e.getMessage());
		}

		return photoFile;

	}

	/**
	 * Lists only .jpg files directly in the camera folder, so .enc files and the tiny folder are
	 * left out. File.listFiles returns null when the folder is missing.
	 */
	public static File[] getPhotoList(int cameraID) {

		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID);

		File folder = new File(path);
		File[] fileList = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return (filename.endsWith(".jpg"));
			}
		});

		return fileList;

	}


	/**
	 * Decodes the full-size .jpg at full resolution as ARGB_8888. It returns null when the file is
	 * absent, and BitmapFactory also returns null for data it cannot decode.
	 */
	public static Bitmap loadPhoto(int cameraID, int photoID) {
		Bitmap bitmap;
		String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID);
		File file = new File(photoFileName);
		if (!file.exists()) {
			bitmap = null;
		}
		else {
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(photoFileName, options);
		}

		return bitmap;
	}
	
	/**
	 * Decodes the photo subsampled against the display size, then draws it into a new bitmap that
	 * fills the display in one dimension while keeping the aspect ratio. The flags add the HD, new
	 * and saved badges. It returns null when there is no photo.
	 */
	public static Bitmap loadPhotoScaledToScreenSize(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean isLocked) {

		Context context = FPTApplication.getAppContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		Bitmap bfrom = StorageAccess.loadPhotoScaled(cameraID, photoID, size.x, size.y);

		Bitmap bto;
		if (bfrom == null) {
			bto = null;
		}
		else {
			try {
				int targetWidth;
				int targetHeight;
				// The dimension with the smaller shortfall is set to the screen size. On a
				// 1080x1920 display, a 4000x3000 photo decodes at inSampleSize 2 to 2000x1500. The
				// shortfalls are -920 and 420, so the width becomes 1080 and the height is
				// round(1080 / 1.333) = 810.
				int shortfallWidth = size.x - bfrom.getWidth();
				int shortfallHeight = size.y - bfrom.getHeight();
				if (shortfallWidth <= shortfallHeight) {
					targetWidth = size.x;
					float ratio = (float) bfrom.getWidth() / (float) bfrom.getHeight();
					targetHeight = Math.round((float) targetWidth / ratio);
				}
				else {
					targetHeight = size.y;
					float ratio = (float) bfrom.getHeight() / (float) bfrom.getWidth();
					targetWidth = Math.round((float) targetHeight / ratio);
				}

				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				bto = Bitmap.createBitmap(targetWidth, targetHeight, conf);
				if (bto == null) {
					bto = null;
				}
				else {
					Resources resources = FPTApplication.getAppContext().getResources();
					Canvas canvas = new Canvas(bto);
					Rect rectFrom = new Rect();
					Rect rectTo = new Rect();
					rectFrom.left = 0;
					rectFrom.top = 0;
					rectFrom.right = bfrom.getWidth();
					rectFrom.bottom = bfrom.getHeight();
					rectTo.left = 0;
					rectTo.top = 0;
					rectTo.right = targetWidth;
					rectTo.bottom = targetHeight;
					// Draws the whole source into the whole target, scaling down or up as needed.
					canvas.drawBitmap(bfrom, rectFrom, rectTo, null);

					// Badge sizes here are fixed pixel values: 40x32 at the top left, a 100 square
					// at the top right and a 64 square at the bottom right.
					if (hiRes) {
						Drawable d = resources.getDrawable(R.drawable.hd);
						d.setBounds(0, 0, 40, 32);
						d.draw(canvas);
					}

					if (newImage) {
						Drawable d = resources.getDrawable(R.drawable.new_banner);
						d.setBounds(targetWidth - 100, 0, targetWidth, 100);
						d.draw(canvas);
					}

					if (isLocked) {
						Drawable d = resources.getDrawable(R.drawable.saved);
						d.setBounds(targetWidth - 64, targetHeight - 64, targetWidth, targetHeight);
						d.draw(canvas);
					}
					// The decoded source is recycled only once the composed bitmap is complete.
					bfrom.recycle();
				}
			}
			catch (java.lang.Exception e) {
				// If anything above throws, the plain decoded bitmap is returned without badges.
				bto = bfrom;
			}
		}

		return bto;
	}

	/**
	 * Reads an existing thumbnail only; it returns null rather than generating one, unlike
	 * loadPhotoScaledTiny.
	 */
	public static Bitmap loadTinyPhoto(int cameraID, int photoID) {
		Bitmap bitmap;
		String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID, TINY_FOLDER);
		File file = new File(photoFileName);
		if (!file.exists()) {
			bitmap = null;
		}
		else {
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(photoFileName, options);
		}

		return bitmap;
	}
	
	/**
	 * Loads the thumbnail, generating it first if needed, and fits it to maxWidth by maxHeight
	 * with the same shortfall rule as the screen version. It uses smaller tiny badges. Unlike the
	 * screen version, it has no catch, so failures reach the caller.
	 */
	public static Bitmap loadPhotoScaledTiny(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean isLocked, int maxWidth, int maxHeight) {

		String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID, TINY_FOLDER);
		File file = new File(photoFileName);
		if (!file.exists()) {
			// Thumbnails are made lazily on first request.
			createTinyPhoto(cameraID, photoID);
		}
		
		Bitmap bfrom;
		// Existence is checked again because createTinyPhoto writes nothing when the full-size
		// photo is missing or unreadable.
		if (file.exists()) {
			bfrom = BitmapFactory.decodeFile(photoFileName);
		}
		else {
			bfrom = null;
		}

		Bitmap bto;
		if (bfrom == null) {
			bto = null;
		}
		else {
			int targetWidth;
			int targetHeight;
			int shortfallWidth = maxWidth - bfrom.getWidth();
			int shortfallHeight = maxHeight - bfrom.getHeight();
			if (shortfallWidth <= shortfallHeight) {
				targetWidth = maxWidth;
				float ratio = (float) bfrom.getWidth() / (float) bfrom.getHeight();
				targetHeight = Math.round((float) targetWidth / ratio);
			}
			else {
				targetHeight = maxHeight;
				float ratio = (float) bfrom.getHeight() / (float) bfrom.getWidth();
				targetWidth = Math.round((float) targetHeight / ratio);
			}

			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			bto = Bitmap.createBitmap(targetWidth, targetHeight, conf);
			if (bto == null) {
				bto = null;
			}
			else {
				Resources resources = FPTApplication.getAppContext().getResources();
				Canvas canvas = new Canvas(bto);
				Rect rectFrom = new Rect();
				Rect rectTo = new Rect();
				rectFrom.left = 0;
				rectFrom.top = 0;
				rectFrom.right = bfrom.getWidth();
				rectFrom.bottom = bfrom.getHeight();
				rectTo.left = 0;
				rectTo.top = 0;
				rectTo.right = targetWidth;
				rectTo.bottom = targetHeight;
				canvas.drawBitmap(bfrom, rectFrom, rectTo, null);

				if (hiRes) {
					Drawable d = resources.getDrawable(R.drawable.hd);
					d.setBounds(0, 0, 40, 32);
					d.draw(canvas);
				}

				if (newImage) {
					Drawable d = resources.getDrawable(R.drawable.new_banner_tiny);
					d.setBounds(targetWidth - 70, 0, targetWidth, 70);
					d.draw(canvas);
				}

				if (isLocked) {
					Drawable d = resources.getDrawable(R.drawable.saved_tiny);
					d.setBounds(targetWidth - 32, targetHeight - 32, targetWidth, targetHeight);
					d.draw(canvas);
				}
				bfrom.recycle();
			}
		}

		return bto;
	}
	
	/**
	 * Writes a JPEG thumbnail of the full-size photo, 180 dip wide, into the tiny folder. It does
	 * nothing when the full-size photo is absent.
	 */
	public static void createTinyPhoto(int cameraID, int photoID) {

		String filename = getPhotoFileName(cameraID, photoID);
		
		File file = new File(filename);
		if (file.exists()) {
			String tinyFileName = StorageAccess.getTinyPhotoFileName(cameraID, photoID);
			Bitmap bitmap = loadFitWidthPhoto(cameraID, photoID, Utilities.DIPtoPixels(180));

			if (bitmap == null) {
				FPTLog.error("Error reading photo: " + filename);
			}
			else {
				try {
					FileOutputStream fStream = new FileOutputStream(tinyFileName);
					// Quality 60 trades detail for a small file, since only the small previews use
					// this copy.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fStream);
					fStream.close();
				}
				catch (FileNotFoundException e) {
					FPTLog.error("StorageAccess.createTinyPhoto: File not found: " + e.getMessage());
				}
				catch (IOException e) {
					FPTLog.error("StorageAccess.createTinyPhoto: Error accessing file: " + e.getMessage());
				}

			}
		}
	}
	
	/**
	 * Returns a bitmap exactly maxWidth wide, with the height kept in proportion. It decodes with
	 * subsampling first so the full image is never held in memory.
	 */
	public static Bitmap loadFitWidthPhoto(int cameraID, int photoID, int maxWidth) {

		Bitmap bitmap;
		// The decode bound is twice the target, so subsampling never leaves fewer pixels than the
		// final scale needs in either direction.
		Bitmap bactual = StorageAccess.loadPhotoScaled(cameraID, photoID, maxWidth * 2, maxWidth * 2);
		if (bactual == null) {
			bitmap = null;
		}
		else {
			// Worked case with maxWidth 360: a 4000x3000 photo decodes at sample 4 to 1000x750.
			// The ratio is 1000 / 360 = 2.78, so the height is round(750 / 2.78) = 270, giving
			// 360x270. A decoded image narrower than maxWidth is scaled up.
			float ratio = (float) bactual.getWidth() / (float) maxWidth;
			int height = Math.round((float) bactual.getHeight() / ratio);
			bitmap = Bitmap.createScaledBitmap(bactual, maxWidth, height, true);
		}
		return bitmap;
	}

	/**
	 * Uses two decode passes. The first reads only the dimensions, and the second decodes pixels
	 * at the sample size computed from them.
	 */
	public static Bitmap loadPhotoScaled(int cameraID, int photoID, int maxWidth, int maxHeight) {
		Bitmap bitmap;
		String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID);
		File file = new File(photoFileName);
		if (!file.exists()) {
			bitmap = null;
		}
		else {
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// Reads only the image bounds into options
			BitmapFactory.decodeFile(photoFileName, options);

			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// The bounds pass must run first, because calculateInSampleSize reads outWidth and
			// outHeight from the same options object.
			options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(photoFileName, options);

		}
		return bitmap;
	}

	/**
	 * Returns a power of two that keeps the decoded image close to reqWidth by reqHeight.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// The count starts from half the size, so the result can leave the image up to about
			// twice the request. With 4000x3000 and a 720 square, the halves are 2000x1500 and the
			// loop gives 1, 2, then 4 (500x375), so it returns 4. An 800x600 image returns 1,
			// because 400 and 300 already fit.
			int currentHeight = height / 2;
			int currentWidth  = width /2;
			while ((currentHeight / inSampleSize) > reqHeight ||
					(currentWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Removes both the full-size .jpg and its thumbnail; missing files are skipped, and delete
	 * results are not checked.
	 */
	public static void deletePhoto(int cameraID, int photoID) {

		String fileName = StorageAccess.getPhotoFileName(cameraID, photoID);
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

		fileName = StorageAccess.getPhotoFileName(cameraID, photoID, TINY_FOLDER);
		file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

	}
	
	/**
	 * Removes the unencrypted .mp4 under Movies and the thumbnail with the same ID in the Pictures
	 * tiny folder.
	 */
	public static void deleteVideo(int cameraID, int videoID) {

		String fileName = StorageAccess.getVideoFileName(cameraID, videoID, false);
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

		fileName = StorageAccess.getPhotoFileName(cameraID, videoID, TINY_FOLDER);
		file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

	}

	/**
	 * Moves the camera's "tiny" folder to TINY_FOLDER and returns the renameTo result. It returns
	 * true when there is nothing to move.
	 */
	public static boolean renameTinyFolder(int cameraID) {
		
		boolean success = false;
		
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
				FPTApplication.applicationID +
				"/" + String.valueOf(cameraID) + "/tiny";
		File folder = new File(path);
		if (folder.exists()) {
			String newPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
					FPTApplication.applicationID +
					"/" + String.valueOf(cameraID) + "/" + TINY_FOLDER;
			File newFolder = new File(newPath);
			success = folder.renameTo(newFolder);
		}
		else {
			success = true; 
		}
		
		return success;

	}

	/**
	 * Scales a bitmap the caller already holds to fit the display, using the same shortfall rule.
	 * It draws badges sized with DeviceUtils.dip2px, plus a centred video icon when isVideo is
	 * set. It returns null for null input.
	 */
	public static Bitmap loadPhotoWithMark(final Bitmap bitmap, final boolean hiRes, final boolean newImage, final boolean isLocked, final boolean isVideo) {
		if (null == bitmap) {
			return null;
		}
		Context context = FPTApplication.getAppContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		Bitmap oldBitmap = Bitmap.createBitmap(bitmap);

		int targetWidth;
		int targetHeight;
		// Same choice as the screen-fit loader: the dimension with the smaller or equal shortfall
		// is set to the display size.
		int shortfallWidth = size.x - oldBitmap.getWidth();
		int shortfallHeight = size.y - oldBitmap.getHeight();
		if (shortfallWidth <= shortfallHeight) {
			targetWidth = size.x;
			float ratio = (float) oldBitmap.getWidth() / (float) oldBitmap.getHeight();
			targetHeight = Math.round((float) targetWidth / ratio);
		}
		else {
			targetHeight = size.y;
			float ratio = (float) oldBitmap.getHeight() / (float) oldBitmap.getWidth();
			targetWidth = Math.round((float) targetHeight / ratio);
		}

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, conf);
		if  (null == newBitmap) {
			return null;
		}

		Resources resources = FPTApplication.getAppContext().getResources();
		Canvas canvas = new Canvas(newBitmap);
		Rect rectFrom = new Rect();
		Rect rectTo = new Rect();
		rectFrom.left = 0;
		rectFrom.top = 0;
		rectFrom.right = oldBitmap.getWidth();
		rectFrom.bottom = oldBitmap.getHeight();
		rectTo.left = 0;
		rectTo.top = 0;
		rectTo.right = targetWidth;
		rectTo.bottom = targetHeight;
		canvas.drawBitmap(oldBitmap, rectFrom, rectTo, null);

		if (hiRes) {
			Drawable d = resources.getDrawable(R.drawable.hd);
			d.setBounds(0, 0, DeviceUtils.dip2px(40), DeviceUtils.dip2px(32));
			d.draw(canvas);
		}

		if (newImage) {
			Drawable d = resources.getDrawable(R.drawable.new_banner_tiny);
			d.setBounds(targetWidth - DeviceUtils.dip2px(60), 0, targetWidth, DeviceUtils.dip2px(60));
			d.draw(canvas);
		}

		if (isLocked) {
			Drawable d = resources.getDrawable(R.drawable.saved_tiny);
			d.setBounds(targetWidth - DeviceUtils.dip2px(50),
					targetHeight - DeviceUtils.dip2px(50),
					targetWidth, targetHeight);
			d.draw(canvas);
		}
		
		// The video icon is a square 100 dip-based units wide, centred on the target.
		if (isVideo) {
			Drawable d = resources.getDrawable(R.drawable.video_img_icon);
			d.setBounds(targetWidth/2 - DeviceUtils.dip2px(50),
					targetHeight/2 - DeviceUtils.dip2px(50),
					targetWidth/2 + DeviceUtils.dip2px(50),
					targetHeight/2 + DeviceUtils.dip2px(50));
			d.draw(canvas);
		}
		// createBitmap hands back the caller's own bitmap when it is immutable; that one stays.
		if (oldBitmap != bitmap) {
			oldBitmap.recycle();
		}

		return newBitmap;
	}

	/**
	 * Leaves the size unchanged and draws the badges onto a mutable ARGB_8888 copy, so the
	 * caller's bitmap is never drawn on. Badge sizes here are larger than in loadPhotoWithMark.
	 */
	public static Bitmap loadScreenPhotoWithMark(final Bitmap bitmap, final boolean hiRes, final boolean newImage, final boolean isLocked, final boolean isVideo) {
		if (null == bitmap) {
			return null;
		}
		Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		// Bitmap.copy can return null when the conversion is not possible, so null is passed on.
		if  (null == newBitmap) {
			return null;
		}

		Resources resources = FPTApplication.getAppContext().getResources();
		Canvas canvas = new Canvas(newBitmap);

		if (hiRes) {
			Drawable d = resources.getDrawable(R.drawable.hd);
			d.setBounds(0, 0, DeviceUtils.dip2px(40), DeviceUtils.dip2px(32));
			d.draw(canvas);
		}

		if (newImage) {
			Drawable d = resources.getDrawable(R.drawable.new_banner);
			// The original's width and height are used for placement; they equal the copy's,
			// because copy does not resize.
			d.setBounds(bitmap.getWidth() - DeviceUtils.dip2px(80), 0, bitmap.getWidth(), DeviceUtils.dip2px(80));
			d.draw(canvas);
		}

		if (isLocked) {
			Drawable d = resources.getDrawable(R.drawable.saved);
			d.setBounds(bitmap.getWidth() - DeviceUtils.dip2px(60),
					bitmap.getHeight() - DeviceUtils.dip2px(60), 
					bitmap.getWidth(), bitmap.getHeight());
			d.draw(canvas);
		}
		
		if (isVideo) {
			Drawable d = resources.getDrawable(R.drawable.video_img_icon);
			d.setBounds(bitmap.getWidth()/2 - DeviceUtils.dip2px(60),
					bitmap.getHeight()/2 - DeviceUtils.dip2px(60),
					bitmap.getWidth()/2 + DeviceUtils.dip2px(60),
					bitmap.getHeight()/2 + DeviceUtils.dip2px(60));
			d.draw(canvas);
		}

		return newBitmap;
	}

	/**
	 * Fits a caller-held bitmap to the layout size of the ImageView's parent, then draws the tiny
	 * badges with fixed pixel sizes and a 200-pixel square video icon.
	 */
	public static Bitmap loadTinyPhoto(final Bitmap bitmap, final boolean hiRes, final boolean newImage, final boolean isLocked, final boolean isVideo, ImageView ivPhoto) {
		Bitmap oldBitmap = Bitmap.createBitmap(bitmap);
		int maxWidth = 0;
		int maxHeight = 0;
		// The bounds come from the parent view's layout params, not the ImageView's own. Without
		// params, both limits stay 0.
		ViewGroup.LayoutParams viewLayout = ((ViewGroup) ivPhoto.getParent()).getLayoutParams();
		if (viewLayout != null) {
			maxWidth = viewLayout.width;
			maxHeight = viewLayout.height;
		}
		Bitmap newBitmap;
		if (oldBitmap == null) {
			newBitmap = null;
		}
		else {
			int targetWidth;
			int targetHeight;
			int shortfallWidth = maxWidth - oldBitmap.getWidth();
			int shortfallHeight = maxHeight - oldBitmap.getHeight();
			// Example: a 300x200 parent with a 360x270 bitmap gives shortfalls of -60 and -70.
			// Since -60 > -70, the height becomes 200 and the width becomes round(200 / 0.75) =
			// 267.
			if (shortfallWidth <= shortfallHeight) {
				targetWidth = maxWidth;
				float ratio = (float) oldBitmap.getWidth() / (float) oldBitmap.getHeight();
				targetHeight = Math.round((float) targetWidth / ratio);
			}
			else {
				targetHeight = maxHeight;
				float ratio = (float) oldBitmap.getHeight() / (float) oldBitmap.getWidth();
				targetWidth = Math.round((float) targetHeight / ratio);
			}

			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, conf);
			if (newBitmap == null) {
				newBitmap = null;
			}
			else {
				Resources resources = FPTApplication.getAppContext().getResources();
				Canvas canvas = new Canvas(newBitmap);
				Rect rectFrom = new Rect();
				Rect rectTo = new Rect();
				rectFrom.left = 0;
				rectFrom.top = 0;
				rectFrom.right = oldBitmap.getWidth();
				rectFrom.bottom = oldBitmap.getHeight();
				rectTo.left = 0;
				rectTo.top = 0;
				rectTo.right = targetWidth;
				rectTo.bottom = targetHeight;
				canvas.drawBitmap(oldBitmap, rectFrom, rectTo, null);

				if (hiRes) {
					Drawable d = resources.getDrawable(R.drawable.hd);
					d.setBounds(0, 0, 40, 32);
					d.draw(canvas);
				}

				if (newImage) {
					Drawable d = resources.getDrawable(R.drawable.new_banner_tiny);
					d.setBounds(targetWidth - 70, 0, targetWidth, 70);
					d.draw(canvas);
				}

				if (isLocked) {
					Drawable d = resources.getDrawable(R.drawable.saved_tiny);
					d.setBounds(targetWidth - 32, targetHeight - 32, targetWidth, targetHeight);
					d.draw(canvas);
				}
				
				if (isVideo) {
					Drawable d = resources.getDrawable(R.drawable.video_img_icon);
					d.setBounds(targetWidth/2 - 100, targetHeight/2 - 100,
							targetWidth/2 + 100, targetHeight/2 + 100);
					d.draw(canvas);
				}

				// The caller's own bitmap, returned by createBitmap when immutable, is not recycled.
				if (oldBitmap != bitmap) {
					oldBitmap.recycle();
				}
			}
		}
		return newBitmap;
	}
}
