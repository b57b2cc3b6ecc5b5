import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static synchronized methods share one class lock, so loadImageCached can call loadImage on
 * the same thread because the lock is reentrant.
 */
public class ImageLoader {
	
	private static ImageDecoder decoder = new ImageDecoder();

	/**
	 * Rotates an image by the given sprite transform
	 */
	public static Image rotateImage(Image img, int rotation){
		if(img == null) return null;
		Image i = null;
		// A quarter turn needs a target with width and height swapped; device type 1 skips this
		// because it builds the rotated image in one call below.
		if(((rotation == Sprite.TRANS_ROT90) || (rotation ==
			Sprite.TRANS_ROT270)) && CogSyncService.getDeviceType() != 1) {
			i = Image.createImage(img.getHeight(), img.getWidth());
        } else {
        	i = Image.createImage(img.getWidth(), img.getHeight());
        }
		if(((rotation == Sprite.TRANS_ROT90) || (rotation ==
			Sprite.TRANS_ROT270)) && CogSyncService.getDeviceType() == 1) {
			// This replaces the blank image made above; createImage with a transform returns an
			// immutable image instead of drawing into one.
			i = (Image.createImage(img, 0,0, img.getWidth(), img.getHeight(), rotation));
		} else {
			i.getGraphics().drawRegion(img, 0,0, img.getWidth(), img.getHeight(), rotation, 0,0, Graphics.TOP | Graphics.LEFT);
		}
		return i;
	}

	/**
	 * converts an image to a format that can be cached
	 * @param image
	 * @param stamp timestamp
	 * @throws IOException
	 */
	public static byte[] encodeImage(Image image, long stamp) throws IOException {
		// Cache layout: 8-byte stamp, 4-byte width, 4-byte height, then one 4-byte ARGB int per
		// pixel in row order. A 10x10 image gives 16 + 400 = 416 bytes, the exact length
		// loadCachedImage checks.
		byte[] data =null;
        int w = image.getWidth();
        int h = image.getHeight();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(stamp);
        dos.writeInt(w);
        dos.writeInt(h);

        // The whole image is held as ints at once, so a 640x480 image needs about 1.2 MB here,
        // plus a second copy in the output buffer.
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        
        for(int i = 0; i < pixels.length; i++) {
            dos.writeInt(pixels[i]);
        }
        pixels = null;
        dos.flush();
        data = baos.toByteArray();
        dos.close();
        baos.close();
        baos = null;
        dos = null;
        return data;
	}
	
	public static Image scaleImage(Image image, int w, int h) {
		return resizeImage(image, w, h, true);
	}
	
	public static Image scaleDownToHeight(Image image, int w, int h) {
		if(image.getHeight() <= h) {
			return image;
		}
		return resizeImage(image, w, h, true);
	}

	    /**
	     * Resize an RGB image. The highQuality flag indicates whether a slow,
	     * high-quality sampling should take place.
	     *
	     * @param im - the image to scale
	     * @param dest_width - new image width
	     * @param dest_height - new image height
	     * @param highQuality - if true, then perform averaging
	     */
	    public static Image resizeImage(Image im, final int dest_width, final int dest_height, final boolean highQuality) {
	        if (im == null) return null;
	        final int src_height = im.getHeight();
	        final int src_width = im.getWidth();

	        // Nothing to do if the size is unchanged
	        if (src_width == dest_width && src_height == dest_height) {
	            return im;
	        }

	        // Prepare arrays
	        
	        int[] src_image = new int[src_width * src_height];
	        int[] dest_image = new int[dest_width * dest_height];

	        im.getRGB(src_image, 0, src_width, 0, 0, src_width, src_height);

	        int index = 0;
	        int dest_index = 0;
	        int curr_y = 0;

	        // Nearest neighbour with integer steps: curr_x grows by src_width per output column,
	        // so curr_x / dest_width is the source column. Scaling 200 to 100 wide, x = 3 gives
	        // 600 / 100 = column 6.
	        if (!highQuality) {

	            int src_y = 0;

	            // Create new pixel array
	            for (int y = 0; y < dest_height; ++y) {

	                int curr_x = 0;
	                index = src_y * src_width;
	                for (int x = 0; x < dest_width; ++x) {
	                    dest_image[dest_index++] =
	                            src_image[index + curr_x / dest_width];
	                    curr_x += src_width;
	                }

	                curr_y += src_height;
	                src_y = curr_y / dest_height;
	            }

	        }
	        // Much slower, high-quality sampling
	        else {

	            for (int y = 0; y < dest_height; ++y) {

	                // Same stepping as above, but each output pixel is the mean of the pixels
	                // above, below, right and left of the sampled one; the sampled pixel itself is
	                // not included.
	                final int y0 = curr_y / dest_height;
	                int curr_x = 0;

	                for (int x = 0; x < dest_width; ++x) {

	                    final int x0 = curr_x / dest_width;
	                    // Calculate index into src pixels for current x and y
	                    index = y0 * src_width;

	                    // Use one pixel of source array
	                    final int pixel_center = src_image[index + x0];

	                    // Fully transparent pixels are copied unchanged
	                    if ((pixel_center >> 24) != 0) {
	                        int red = 0;
	                        int green = 0;
	                        int blue = 0;

	                        // On the image border the centre pixel stands in for the missing neighbour
	                        int down = y0 < src_height - 1 ? 1 : 0;
	                        int right = x0 < src_width - 1 ? 1 : 0;
	                        int top = y0 > 0 ? 1 : 0;
	                        int left = x0 > 0 ? 1 : 0;

	                        // Pixel just above current
	                        int c = src_image[(y0 - top) * src_width + x0];
	                        red += (c >>> 16) & 0xFF;
	                        green += (c >>> 8) & 0xFF;
	                        blue += c & 0xFF;
	                        // Pixel just below current
	                        c = src_image[(y0 + down) * src_width + x0];
	                        red += (c >>> 16) & 0xFF;
	                        green += (c >>> 8) & 0xFF;
	                        blue += c & 0xFF;
	                        // Pixel immediately to the right
	                        c = src_image[index + x0 + right];
	                        red += (c >>> 16) & 0xFF;
	                        green += (c >>> 8) & 0xFF;
	                        blue += (c >>> 0) & 0xFF;
	                        // Pixel immediately to the left
	                        c = src_image[index + x0 - left];
	                        red += (c >>> 16) & 0xFF;
	                        green += (c >>> 8) & 0xFF;
	                        blue += (c >>> 0) & 0xFF;

	                        // Each sum of four channel values is at most 1020, so dividing by 4
	                        // keeps it within 0..255.
	                        red >>= 2;
	                        green >>= 2;
	                        blue >>= 2;

	                        // An averaged pixel is always written fully opaque, whatever the
	                        // source alpha.
	                        dest_image[dest_index++] =
	                                0xFF000000 | ((red) << 16) | ((green) << 8) | ((blue) << 0);
	                    } else {
	                        dest_image[dest_index++] = pixel_center;
	                    }

	                    curr_x += src_width;
	                }

	                curr_y += src_height;
	            }
	        }

	        src_image = null;

	        return Image.createRGBImage(dest_image, dest_width, dest_height, true);
	    }
	    
	    public static final synchronized Image resizeImageSafe(Image im, final int maxw, final int maxh) {
	    	if (im == null) return null;
	        final int src_height = im.getHeight();
	        final int src_width = im.getWidth();
	        final int dest_width = maxw;
	    	final int dest_height = maxh;
	    	
	    	if (src_width == dest_width && src_height == dest_height) {
	            return im;
	        }
	    	
	    	// Still, for smaller images, where the full size won't blow up memory ...
	    	if((src_width*src_height) <= 320 * 240) {
	    		// Throwable is caught so an OutOfMemoryError from the array falls through to the
	    		// drawing path below instead of failing.
	    		try {
	    			int[]src_image = new int[src_width * src_height];
		    		im.getRGB(src_image, 0, src_width, 0, 0, src_width, src_height);
		    		return resizePixels(src_image, src_width, src_height, dest_width, dest_height);
	    		} catch (Throwable e) {
	    			
	    			// If things go wrong we give it one more shot the cheap and dirty ...
	    			// In case we try to allocate to much memory ...
					System.gc();
	    		}
	    	}
	    	
	    	// Cheap and dirty scaling for larger images
	    	Image result = Image.createImage(dest_width, dest_height);
	    	Graphics gr = result.getGraphics();
	    	int x, y, i, accxinit, accx2, accy2, accy;
	    	// 16.16 fixed point: xinc is source pixels per output pixel times 65536, so source
	    	// sizes must stay below 32768 for the shift to fit an int. Scaling 640 to 320 gives
	    	// xinc = 131072.
	    	int xinc = (src_width << 16) / dest_width;
	    	int yinc = (src_height << 16) / dest_height;
	    	
	    	// Starting half a step in samples pixel centres: with xinc = 131072 the columns read
	    	// are 1, 3, 5 and so on.
	    	accy2 = yinc / 2; 
	    	accxinit = accx2 = xinc / 2; 
	    	
	    	for(y = 0; y < dest_height; y++, 
	    			accy2 += yinc, accx2 = accxinit) { 

	    		// Current tile y of the source
	    		i = accy2 >> 16; 
	    		accy = i << 16;
	    		accx2 = accxinit;
	    		for(x = 0; x < dest_width; x++) { 
	    			// Current tile x of the source
	    			gr.drawRegion(im, accx2 >> 16, accy >> 16, 1, 1, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

	    			accx2 += xinc; 
	    			
	    		} 
	    	}
	    	
	    	im = null;
	    	
	    	gr = null;
	    	
	    	System.gc();
	    	
	    	return result;
	    }
	    
	    public static final synchronized Image 
	    resizePixels(	int[] src_image, 
	    				int src_width, 
	    				int src_height, 
	    				int dest_width, 
	    				int dest_height) {
	    	
	    	if (src_image == null) return null;
	    	
	    	if (src_width == dest_width && src_height == dest_height) {
	            // processAlpha is false here and below, so the returned images are always opaque.
	            return Image.createRGBImage(src_image, dest_width, dest_height, false);
	        }
	    	
	    	int x, y, i, j, accxinit, accx2, accy2, accy;
	    	// Same 16.16 stepping as resizeImageSafe; dest_width and dest_height must be positive.
	    	final int xinc = (src_width << 16) / dest_width;
	    	final int yinc = (src_height << 16) / dest_height;
	    	
	    	accy2 = yinc / 2; 
	    	accxinit = accx2 = xinc / 2; 
	    	
	    	int[] result = null; 
	    	
	    	// We can safely overwrite the orignal when downsampling
	    	if(dest_width < src_width && dest_height < src_height) {
	    		// Working in place holds because each read index is at or past the write index:
	    		// the source row is at least y, the column at least x, and src_width exceeds
	    		// dest_width. The caller's array is overwritten.
	    		result = src_image;
	    	} else {
	    		 result = new int[dest_width*dest_height];
	    	}
	    	
	    	try {

		    	for(j = 0, y = 0; y < dest_height; y++, j += dest_width, 
		    			accy2 += yinc, accx2 = accxinit) { 
	
		    		// Current tile y of the source
		    		i = accy2 >> 16; 
		    		accy = i << 16;
		    		accx2 = accxinit;
		    		for(x = 0; x < dest_width; x++) { 
		    			// Current tile x of the source
		    			int pindex = (accx2 >> 16);
		    			result[x + j] = src_image[pindex + ((accy >> 16) * src_width)];   					
	
		    			accx2 += xinc; 
		    			
		    		} 
		    	}
	    	} catch (Throwable e) {
	    		
	    	}
	    	
	    	Image img = Image.createRGBImage(result, dest_width, dest_height, false);
	    	
	    	src_image = null;
	    	
	    	result = null;
	    	
	    	return img;
	    }
	    
	

	/** 
	 * Reads the timestamp of an image, from its exif data for jpeg files,
	 * otherwise the last modified date of the file.
	 * @param pathname
	 * @return The timestamp of the original picture
	 */
	public static final long readImageStamp(String pathname){
		StorageConnection c = null;
		long stamp = -1;
		// Only names ending in "jpg" or "JPG" are searched for an EXIF date; an EXIF date of 0
		// falls back to the modification time.
		boolean jpeg = pathname.endsWith("jpg") || pathname.endsWith("JPG");
		try {
			c = (StorageConnection)
				StorageLocations.openConnection(pathname, StorageLocations.defaultMode);
			if(jpeg){
				stamp = ExifReader.readDateTime(c);
				if(stamp == 0) stamp = c.lastModified();
			}else{
				stamp = c.lastModified();
			}
		} catch(Exception e){
			// try to find the cpg thumbnail file instead on some devices
			if(CogSyncService.getDeviceType() == 2 ||
				CogSyncService.getDeviceType() == 17){
				if(jpeg){
					// For "/a/b/pic.jpg" this reads "/a/b/thumb/pic.cpg", whose first long is a
					// stamp in the encodeImage layout.
					int slash = pathname.lastIndexOf('/');
					String cpgname = pathname.substring(0, slash+1) + "thumb/"
						+ pathname.substring(slash+1,pathname.lastIndexOf('.')) + ".cpg";
					stamp = readStamp(cpgname);
				}
			}
		}finally{
			if(c!=null){
				try{ c.close(); }catch(Exception e){}
				c = null;
			}
		}
		// -1 when no source yields a stamp.
		return stamp;
	}
	
	/**
	 * Read the timestamp from an image that has been cached since last
	 * modified date didn't work well
	 * @param file
	 */
	public static long readStamp(String file){
		DataInputStream dis = null;
		StorageConnection sc = null;
		long stamp = -1;
		try {
			sc = (StorageConnection)StorageLocations.openConnection(file, Connector.READ);
			dis = sc.openDataInputStream();
			// Only the leading 8-byte stamp is read, as written first by encodeImage.
			stamp = dis.readLong();
			dis.close();
			dis = null;
			sc.close();
			sc = null;
		} catch (Exception e) {
			try {
				if (sc != null) {
					sc.close();
					sc = null;
				}
			} catch (Exception e2) {}
			return -1;
		}
		return stamp;
	}
	
	/**
	 * Loads a cache image if it exists
	 * @param pathname
	 * @param stamp timestamp used to check if file has been altered,
	 * -1 means that we should just load whatever is in the cache
	 * @param w
	 * @param h
	 * @return cached version of the file
	 */
	public static Image loadCachedImage(String pathname, long stamp, int w, int h) {
		DataInputStream dis = null;
		InputStream is = null;
		try {
			byte[] data = FileStore.readBytes(pathname);
			// Load and manipulate thumbnail if available
			if (data != null) {
		        is = new ByteArrayInputStream(data);
		        dis = new DataInputStream(is);
		        
		        long cachedStamp = dis.readLong();
		       
		        
		        int w2 = dis.readInt();
		        int h2 = dis.readInt();
		        
		        // With stamp -1 neither stamp nor length is checked. Otherwise the length must be
		        // 16 header bytes plus 4 per pixel: a 120x90 entry must be 43,216 bytes.
		        if(stamp != -1 && (cachedStamp != stamp || 
		        	(data.length != ((w2*h2)<<2)+16))){
		        	// If we were give a stamp and the cached version has a different
		        	// stamp we know that we should delete the file.
		        	is.close();
		        	dis.close();
		        	is = null;
		        	dis = null;
		        	// A stale or wrongly sized entry is deleted so later loads do not hit it
		        	// again.
		        	FileStore.deleteFile(pathname);
		        	return null;
		        }

		         //create 2d array of pixels to be used to create new image
		        
		        int pix[] = new int[w2 * h2];

		        
		        //read in pixel data from stream
		        for (int z = 0; z < pix.length; z++) {
		            pix[z] = dis.readInt();
		        }
		      data = null;
		       //create new image from pixel data and return it
		      
		        dis.close();
		        dis = null;
		        is = null;
			    return Image.createRGBImage(pix, w2, h2, false);
			} else {
				return null;
			}
		} catch (Exception e) {
			// A truncated entry ends in an EOFException and yields null without deleting the file.
			return null;
		} finally {
			dis = null;
		    is = null;
	    }
		
	}
	
	/**
	 * load image from the storage system or internalstorekeeper
	 * @param pathname
	 * @param w
	 * @param h
	 */
	public synchronized static Image loadImage(String pathname, int w, int h) {
		StorageConnection c = null;
		InputStream is = null;
		try {
			c = (StorageConnection)
					StorageLocations.openConnection(pathname, Connector.READ);
			
			if(CogSyncService.getDeviceType() == 10 || 
				CogSyncService.getDeviceType() == 10) {
				return decoder.loadImage(c, w,h,null);
			} else {
				return JpegDecoder.decode(c, w,h,true);
			}

		} catch (Throwable e) {
			// These two failures return null at once; any other failure retries with a plain
			// decode from a new stream on the same connection.
			if(e instanceof IllegalStateException) {
				return null;
			} else if(e instanceof UnsupportedEncodingException) {
				return null;
			}
			
			// If openConnection itself failed, c is null and this retry ends in the inner catch
			// with null.
			try {
				is = c.openInputStream();
				return Image.createImage(is);
			} catch (Throwable e1) {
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
			 if(c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
				c = null;
			}
		}
	}

	/**
	 * The caller's stream is always closed here, whether or not decoding succeeds; failures return
	 * null.
	 */
	public final synchronized static Image loadImageFromStream(InputStream is, int w, int h){
		Image i = null;
		try {
    		if(CogSyncService.getDeviceType() == 10) {
    			i = ScaledImage.load(is, w, h).getImage();
    		} else {
    			i = Image.createImage(is);
    		}
        } catch (Exception e) {
        } finally {
        	if(is != null) {
        		try {
	    			is.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		is = null;
        	}
        }
		return i;
	}
	
	public final synchronized static Image loadRemoteImage(String pathname, int w, int h){
		StorageConnection c = null;
		InputStream is = null;
		Image img = null;
		// Only device type 10 takes this path; if it throws, control falls through to the plain
		// decode below on a new connection.
		if(CogSyncService.getDeviceType() != 1 &&
				CogSyncService.getDeviceType() == 10) {
			
			try {
				c = (StorageConnection)
				StorageLocations.openConnection(pathname, Connector.READ);
				is = c.openInputStream();
				ScaledImage cimg = null;
	    		
	    			cimg = ScaledImage.load(is, w, h);
	    		
	    		img = cimg.getImage();
	    		
	    		return img;
	    		
	        } catch (Exception e) {
	        	
	        } finally {
	        	if(is != null){
					try{is.close();is=null;}catch(IOException e){}
				}
				if(c != null){
					try{c.close();}catch(IOException e){}
					c = null;
				}
	        }
		}
		
		try {
			c = (StorageConnection)
				StorageLocations.openConnection(pathname, Connector.READ);
			is = c.openInputStream();
			
			img = Image.createImage(is);
			
			return img;
		} catch (Exception e) {

		} finally {
			if(is != null){
				try{is.close();is=null;}catch(IOException e){}
			}
			if(c != null){
				try{c.close();}catch(IOException e){}
				c = null;
			}
		}
		return null;
	}
	
	public synchronized static Image loadScaledImage(String pathname, int w, int h){
		return loadImageCached(pathname,w,h,true);
	}

	/**
	 * Used to load the image from memory or from storage, uses the exif
	 * thumbnail if there is one.
	 * @param pathname the filename to load from storage
	 * @param thumbW
	 * @param thumbH
	 * @param updateCache if false the exif thumbnail is tried first
	 */
	public synchronized static Image loadImageCached(String pathname, int thumbW, int thumbH, boolean updateCache){
		
		
		if(CogSyncService.getDeviceType() == 1) {
			// Device type 1 gets the path without its first 8 characters.
			return FileImageLoader.loadImage(pathname.substring(8), thumbW, thumbH);
		}
		
		// These device types never read EXIF data and always decode the full file.
		if(CogSyncService.getDeviceType() == 13 || CogSyncService.getDeviceType() == 6 
			|| CogSyncService.getDeviceType() == 8) {
			return loadImage(pathname, thumbW, thumbH);
		}
		
		StorageConnection c = null;
		InputStream is = null;
		ExifReader exif = null;
		try {
			c = 
			(StorageConnection)
				StorageLocations.openConnection(pathname, Connector.READ);
			
			// The EXIF thumbnail is tried only when updateCache is false; loadScaledImage passes
			// true, so it always decodes the full file.
			if(!updateCache){
				is = c.openInputStream();
				exif = ExifReader.open(is);
				if(exif!=null){
					Image thumb = null;
					if((thumb = exif.getThumbnail(thumbW, thumbH)) != null) {
						// file has a thumbnail, use it
						exif.release();
						exif = null;
						return thumb;
					}
					// file doesnt have a thumbnail so we have to load whole image
					exif.release();
				}
				exif = null;
				is.close();
				is = null;
			}
			
			// The connection opened above stays open while loadImage opens its own on the same
			// path.
			if(CogSyncService.getDeviceType() == 10 || CogSyncService.getDeviceType() == 5) {
				return loadImage(pathname, thumbW, thumbH);
			} else {
				return loadImage(pathname, thumbW, thumbH);
			}
		
		} catch (Exception e) {
			return null;
		}finally {
			if(exif!=null) { 
				exif.release();
				exif = null;
			}
			if(is != null){
				try{is.close();is=null;}catch(IOException e){}
			}
			if(c != null){
				try{c.close();}catch(IOException e){}
				c = null;
			}
			// Runs on every exit, early returns included, to reclaim decode buffers.
			System.gc();
		}
	}
	
	/**	
	 * Saves an image and it's timestamp as a raw format
	 * @param image
	 * @param filepath
	 * @param stamp
	 * @throws IOException
	 */
	public static void saveImage(Image image, String filepath, long stamp) throws IOException{
		// A null result from writeBytes is the only failure signal checked.
		if(FileStore.writeBytes(encodeImage(image, stamp), filepath) == null){
			throw new IOException("Couldn't save file");
		}
	}

}
