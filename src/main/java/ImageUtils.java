/*
 * Loads images from storage connections, scales and rotates them, and stores them in a cache
 * format. That format is an 8-byte timestamp, a 4-byte width, a 4-byte height, then width times
 * height ARGB ints. encodeImage writes this layout for saveImageToFile, and loadCachedImage reads
 * it back. loadCachedImage rejects a cache file whose stored timestamp differs from the source's
 * timestamp, which getFileTimestamp can supply. getFileTimestamp tries the JPEG capture time, then
 * the file's last-modified time, and on platform 2 falls back to a thumbnail file. Most loaders
 * return null instead of throwing and close their connections in finally blocks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtils {

	/**
	 * Returns -1 when every source fails. Only names ending in lowercase or uppercase "jpg" try
	 * the EXIF time, and a result of zero or less falls back to lastModified.
	 */
	static public final long getFileTimestamp(String fileName) {

		long timestamp = -1;

		StorageFileConnection sfc = null;
		try {
			sfc = (StorageFileConnection) MediaPaths.openConnection(fileName, MediaPaths.READ_MODE);
			if (fileName.endsWith("jpg") || fileName.endsWith("JPG")) {
				timestamp = ExifReader.readCaptureTime(sfc);
			}
			if (timestamp <= 0) {
				timestamp = sfc.lastModified();
			}
		} catch (Exception e) {
			if (SyncService.getPlatformId() == 2) {
				// fall back to the timestamp stored in the thumbnail file
				final int lastSlashIndex = fileName.lastIndexOf('/');

				// For "/a/b/pic.jpg" the last slash is at index 4, so this reads
				// "/a/b/thumb/pic.cpg".
				timestamp = readTimestamp(fileName.substring(0, lastSlashIndex + 1) + "thumb/"
						+ fileName.substring(lastSlashIndex + 1, fileName.lastIndexOf('.')) + ".cpg");
			}
		} finally {
			if (sfc != null) {
				try {
					sfc.close();
				} catch (Exception e2) {
				}
				sfc = null;
			}
		}
		return timestamp;
	}

	/**
	 * Nearest-neighbour scaling in 16.16 fixed point, drawing each output pixel as a 1x1 region of
	 * the source. When the sizes already match, the same source object is returned.
	 */
	public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
		if (source == null)
			return null;

		int outXPos, inXPos, outYPos, inYPos;

		int sourceHeight = source.getHeight();
		int sourceWidth = source.getWidth();

		if (sourceWidth == targetWidth && sourceHeight == targetHeight)
			return source;

		Image image = Image.createImage(targetWidth, targetHeight);
		Graphics g = image.getGraphics();
		
		// For a source width of 100 and a target of 50, dX is 2<<16, so the columns read are 1, 3,
		// 5 and so on.
		int dX = (sourceWidth << 16) / targetWidth;
		int dY = (sourceHeight << 16) / targetHeight;
		// Starting half a step in samples near the centre of each source span rather than its left
		// edge.
		int inixpos = dX / 2;
		outYPos = 0;
		inYPos = dY / 2;
		inXPos = inixpos;
		while (outYPos < targetHeight) {
			outXPos = 0;
			int ypos = inYPos >> 16;
			while (outXPos < targetWidth) {
				int xpos = inXPos >> 16;
					g.drawRegion(source, xpos, ypos, 1, 1,
							Sprite.TRANS_NONE, outXPos, outYPos, Graphics.TOP
									| Graphics.LEFT);
				inXPos += dX;
				outXPos++;
			}
			// The x position is reset for every output row, while y keeps advancing.
			inXPos = inixpos;
			inYPos += dY;
			outYPos++;
		}
		g = null;
		source = null;
		System.gc();
		return image;
	}

	/**
	 * Uses only the platform decoder and returns null on any exception.
	 */
	public static Image loadImageStream(String url) {

		if (SyncService.getPlatformId() == 1) {
		}

		Image image = null;
		StorageFileConnection sfc = null;
		InputStream is = null;
		try {
			sfc = (StorageFileConnection) MediaPaths.openConnection(url, 1);
			is = sfc.openInputStream();
			image = Image.createImage(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
			if (sfc != null) {
				try {
					sfc.close();
				} catch (IOException e2) {
				}
				sfc = null;
			}
		}

		return image;
	}

	public static Image loadImage(String url) {

		if (SyncService.getPlatformId() == 1) {
		}

		return loadImageSized(url, 0, 0);
	}

	/**
	 * Decodes an image with the JPEG decoder, falling back to the platform decoder.
	 * 
	 * @param url The name to get the input stream from.
	 * @param requestedWidth The requested width.
	 * @param requestedHeight The requested height.
	 */
	public synchronized static Image loadImageSized(String url, int requestedWidth, int requestedHeight) {
		// Synchronized on the class, so only one thread uses the shared JpegDecoder here at a
		// time. After a failure, IllegalStateException and UnsupportedEncodingException return
		// null. OutOfMemoryError retries the JPEG decode once. Any other error falls back to the
		// platform decoder on the same connection.
		Image image = null;
		StorageFileConnection sfc = null;
		InputStream is = null;
		try {
			sfc = (StorageFileConnection) MediaPaths.openConnection(url, 1);

			image = JpegDecoder.decode(sfc, requestedWidth, requestedHeight, true);

		} catch (Throwable e) {
			// The decoder is released before any branch, so a retry or fallback starts with its
			// memory freed.
			JpegDecoder.release();

			if (e instanceof IllegalStateException) {
				// Jumping out....
				return null;
			}
			if (e instanceof OutOfMemoryError) {
				// retry once after releasing the decoder's memory
				try {
					return JpegDecoder.decode(sfc, requestedWidth, requestedHeight, true);
				} catch (Throwable e2) {
					JpegDecoder.release();
					return null;
				}
			}

			if (e instanceof UnsupportedEncodingException) {
				return null;
			}
			
			try {
				is = sfc.openInputStream();
				image = Image.createImage(is);
			} catch (Exception ex) {
				return null;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
			if (sfc != null) {
				try {
					sfc.close();
				} catch (IOException e2) {
				}
				sfc = null;
			}
			System.gc();
		}
		return image;
	}

	/**
	 * With srcTimestamp -1 the checks are skipped. Otherwise, a stale timestamp or a wrong length
	 * makes FileStore.verifyRecord run and the method return null. Any Throwable also yields null.
	 */
	public static Image loadCachedImage(String path, long srcTimestamp,
			int requestedWidth, int requestedHeight) {

		DataInputStream iis = null;
		ByteArrayInputStream bis = null;
		byte[] buffer = null;
		try {
			buffer = FileStore.readAll(path);
			if (buffer != null) {
				bis = new ByteArrayInputStream(buffer);
				iis = new DataInputStream(bis);

				long timestamp = iis.readLong();
				int width = iis.readInt();
				int height = iis.readInt();

				if (srcTimestamp != -1) {
					if (timestamp != srcTimestamp
							|| buffer.length != (width * height << 2) + 16) {
						bis.close();
						iis.close();
						bis = null;
						iis = null;
						FileStore.verifyRecord(path);
						return null;
					}
				}
				int rgba[] = new int[width * height];
				for (int i = 0; i < rgba.length; i++) {
					rgba[i] = iis.readInt();
				}
				iis.close();
				iis = null;
				bis = null;
				Image img = Image.createRGBImage(rgba, width, height, false);
				rgba = null;
				return img;
			}
		} catch (Throwable t) {
		} finally {
			iis = null;
			bis = null;
		}
		return null;
	}
	
	/**
	 * Returns the first 8 bytes of the file as a big-endian long, or -1 on any failure.
	 */
	public static long readTimestamp(String imageUrl) {
		DataInputStream dis = null;
		StorageFileConnection sf = null;
		try {

			sf = (StorageFileConnection) MediaPaths.openConnection(imageUrl, 1);
			dis = sf.openDataInputStream();
			long timestamp = dis.readLong();
			dis.close();
			dis = null;
			sf.close();
			sf = null;
			return timestamp;
		} catch (Exception e) {
		} finally {
			if (sf != null) {
				try {
					sf.close();
				} catch (Exception e2) {
				}
				sf = null;
			}
			dis = null;
		}
		return -1;
	}

	public static void releaseMemory() {
		JpegDecoder.release();
	}

	public static Image resizeImage(Image image, int newWidth, int newHeight) {
		if (image == null)
			return null;
		image = scaleImage(image, newWidth, newHeight);
		return image;
	}

	/**
	 * The angle is a Sprite transform constant; the 90 and 270 degree rotations swap width and
	 * height.
	 */
	public static Image rotateImage(Image image, int angle) {
		if (image == null)
			return null;
		Image img2 = null;
		if (angle == Sprite.TRANS_ROT90
				|| angle == Sprite.TRANS_ROT270) {
			img2 = Image.createImage(image.getHeight(), image.getWidth());
		} else {
			img2 = Image.createImage(image.getWidth(), image.getHeight());
		}
		img2.getGraphics().drawRegion(image, 0, 0, image.getWidth(),
				image.getHeight(), angle, 0, 0,
				Graphics.TOP | Graphics.LEFT);
		return img2;
	}

	/**
	 * Encodes the image and writes it to a file.
	 * 
	 * @param image
	 *            Image to be saved.
	 * @param file
	 *            File name to write.
	 */
	public static void saveImageToFile(Image image, String file, long timestamp)
			throws IOException {
		// A null result from FileStore.writeRecord is reported as an IOException.
		byte[] dat = encodeImage(image, timestamp);
		byte[] rec = FileStore.writeRecord(dat, file);
		dat = null;
		if (rec == null)
			throw new IOException("Couldn't save file");
		rec = null;
	}

	/**
	 * Maps each target pixel to a source index with integer division and keeps alpha. For width
	 * 100 and subWidth 40, x=39 reads column 39*100/40 = 97.
	 */
	public static Image scaleImageNearest(Image image, int subWidth,
			int subHeight) {
		if (image == null)
			return null;

		final int height = image.getHeight();
		final int width = image.getWidth();

		if (width == subWidth && height == subHeight)
			return image;

		int[] dat = new int[subHeight * subWidth];
		int[] rawdat = new int[height * width];

		image.getRGB(rawdat, 0, width, 0, 0, width, height);
		int x, y, sx, sy;
		for (y = 0; y < subHeight; y++) {
			for (x = 0; x < subWidth; x++) {
				sx = x * width / subWidth;
				sy = y * height / subHeight;
				dat[y * subWidth + x] = rawdat[sy * width + sx];
			}
		}
		rawdat = null;
		image = null;
		Image newImg = Image.createRGBImage(dat, subWidth, subHeight, true);
		dat = null;
		return newImg;
	}

	/**
	 * The output is 16 + 4*w*h bytes, written big-endian by DataOutputStream in the layout
	 * loadCachedImage expects.
	 */
	public static byte[] encodeImage(Image imgIn, long timestamp)
			throws IOException {

		int totalPixels;
		ByteArrayOutputStream bos = null;
		DataOutputStream bio = null;
		bos = null;
		bio = null;
		int w = imgIn.getWidth();
		int h = imgIn.getHeight();

		bos = new ByteArrayOutputStream();
		bio = new DataOutputStream(bos);

		bio.writeLong(timestamp);
		bio.writeInt(w);
		bio.writeInt(h);

		totalPixels = w * h;
		int[] argb = new int[totalPixels];
		imgIn.getRGB(argb, 0, w, 0, 0, w, h);

		for (int i = 0; i < argb.length; i++) {
			bio.writeInt(argb[i]);
		}
		argb = null;
		imgIn = null;
		bio.flush();
		byte[] dat = bos.toByteArray();
		bio.close();
		bos.close();
		bos = null;
		bio = null;
		return dat;

	}

}
