/*
 * Resolves device-specific storage paths and opens connections and record stores on them. Each
 * media directory getter first reads an application descriptor property, then, for the internal
 * dirs, a platform system property, then a table keyed by CogSyncService.getDeviceType(). The
 * result is cached in a public static field so later calls skip the lookup. isOutsideMediaRoots
 * compares paths against the photo and video dirs, getAppRoot and getDbDir fall back to
 * getPhotoDir, and the openStore overloads pick RmsStore or FileRecordStore.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class StorageLocations {
	/**
	 * Mode constants taken from Connector; defaultMode is what the one-argument openConnection
	 * passes to FileHandle.
	 */
	public static int readMode = Connector.READ;
	public static int writeMode = Connector.WRITE;
	public static int defaultMode = Connector.READ_WRITE;

	/**
	 * Each cache stays null until its getter runs, then keeps the first computed value; nothing in
	 * this class resets them.
	 */
	public static String photoDirCache = null;
	public static String appRootCache = null;
	public static String videoDirCache = null;
	public static String extPhotoDirCache = null;
	public static String extVideoDirCache = null;
	
	public static synchronized Connection openConnection(final String path) throws IOException {
		if ((path == null) || !(path.length() >= 5)) {
			throw new IllegalArgumentException("Invalid Address");
		}
		
		if (path.startsWith("file://")) {
			final String fileVer = System.getProperty("microedition.io.file.FileConnection.version");
			if (fileVer != null) {
				return new FileHandle(path, defaultMode);
			} else {
				throw new IOException("Couldn't open file system");
			}
		} else {
			return Connector.open(path);
		}		
	}
	/**
	 * Same checks and routing as the one-argument overload, but the caller's mode is passed to
	 * both FileHandle and Connector.open.
	 */
	public static synchronized Connection openConnection(final String path, final int mode) throws Exception {
		if ((path == null) || !(path.length() >= 5)) {
			throw new IllegalArgumentException("Invalid Address");
		}
		
		if (path.startsWith("file://")) {
			final String fileVer = System.getProperty("microedition.io.file.FileConnection.version");
			if (fileVer != null) {
				return new FileHandle(path, mode);
			} else {
				throw new IOException("Couldn't open file system");
			}
		} else {
			return Connector.open(path, mode);
		}		
	}

	/**
	 * Returns true when the path lies under neither the photo dir nor the video dir, comparing
	 * case-insensitively by lowercasing all three strings.
	 */
	public static boolean isOutsideMediaRoots(String path) {
		String rootPath = "" + path.toLowerCase();
		String photoRoot = ("" + StorageLocations.getPhotoDir()).toLowerCase();
		String videoRoot = ("" + StorageLocations.getVideoDir()).toLowerCase();
		// decode escaped spaces before comparing against the media roots
		int spc = rootPath.indexOf("%20");
		while (spc>=0) {
			rootPath = rootPath.substring(0, spc)+" "+rootPath.substring(spc+3);
			spc = rootPath.indexOf("%20");			
		}

		// Plain prefix test: a path under either root counts as inside.
		if (!rootPath.startsWith(photoRoot) &&
			!rootPath.startsWith(videoRoot))
			return true;

		return false;
	}

	/**
	 * Device types 6 and 18 have a fixed application folder; any other type reuses the photo
	 * directory, so calling this also fills photoDirCache.
	 */
	public static String getAppRoot() {
		if (appRootCache == null) {
			if (CogSyncService.getDeviceType() == 6) {
				appRootCache = "file:///C:/Shozu/";
			} else
			if (CogSyncService.getDeviceType() == 18) {
				appRootCache = "file:///filesystem/ShoZu/";
			} else {
				appRootCache = getPhotoDir();
			}			
		}
		return appRootCache;
	}
	
	/**
	 * Lookup order: the Dev-InitDir app property, then the fileconn.dir.photos system property,
	 * then the device table below. Whichever is chosen first is cached.
	 */
	public static String getPhotoDir() {
		if (photoDirCache == null) {
			photoDirCache = ((MIDlet) ShoZu.instance).getAppProperty("Dev-InitDir");
			// An app property or system property value is returned as given, with no check that
			// the folder exists.
			if (photoDirCache != null)
				return photoDirCache;
			
			photoDirCache = System.getProperty("fileconn.dir.photos");
			if (photoDirCache != null)
				return photoDirCache;
	
			photoDirCache = (photoDirCache == null) ? "file:///c:/" : photoDirCache;
	
			// isSemcDevice is tested before the later device types, so those types never reach the
			// branches after it.
			if (CogSyncService.getDeviceType() == 1) {
				photoDirCache = "file:///0:/Pictures/";
			} else if (StorageLocations.isSemcDevice()) {
				photoDirCache = "file:///c:/pictures/camera_semc/100MSDCF/";
				// Prefers the camera folder when it exists; isUsingCameraDir compares against
				// exactly this string.
				if (FileStore.fileExists("file:///c:/camera/"))
					photoDirCache = "file:///c:/camera/100MSDCF/";
			} else if (CogSyncService.getDeviceType() == 4) {
				photoDirCache = "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
			} else if (CogSyncService.getDeviceType() == 5) {
				photoDirCache = "file:///e/mobile/picture/";
			} else if (CogSyncService.getDeviceType() == 10) {
				photoDirCache = "file:///c/mobile/picture/";
			} else if (CogSyncService.getDeviceType() == 13) {
				photoDirCache = "file:///phone/Pictures/";
			} else if (CogSyncService.getDeviceType() == 6) {
				photoDirCache = "file:///images/photos/";
			} else if (CogSyncService.getDeviceType() == 18) {
				photoDirCache = "file:///filesystem/Graphics/";
			} else if (CogSyncService.getDeviceType() == 19) {
				photoDirCache = "file:///C:/Photos/";
			} else if (CogSyncService.getDeviceType() == 11) {
				photoDirCache = "file:///A:/Photos/";
			} else if (CogSyncService.getDeviceType() == 8) {
				photoDirCache = "file:///Images/";
			} else if (CogSyncService.getDeviceType() == 9) {
				photoDirCache = "file:///efs-pictures/";
			} else if (CogSyncService.getDeviceType() == 12) {
				photoDirCache = "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
			}
		}
		return photoDirCache;		
	}
	
	public static String getExtPhotoDir() {
		if (extPhotoDirCache == null) {
			extPhotoDirCache = ((MIDlet) ShoZu.instance).getAppProperty("Dev-ExInitDir");
			if (extPhotoDirCache != null)
				return extPhotoDirCache;
			
			extPhotoDirCache = "file:///e:/";
			if (CogSyncService.getDeviceType() == 1) {
				extPhotoDirCache = "file:///4:/Pictures/";
			} else if (CogSyncService.getDeviceType() == 7) {
				extPhotoDirCache = "file:///e:/Images/";
			} else if (StorageLocations.isSemcDevice()) {
				extPhotoDirCache = "file:///e:/DCIM/100MSDCF/";
			} else if (CogSyncService.getDeviceType() == 4) {
			    extPhotoDirCache = "file:///MemoryStick/DCIM/100MSDCF/";
			} else if ((CogSyncService.getDeviceType() == 2) || (CogSyncService.getDeviceType() == 17)) {
			    extPhotoDirCache = null;
				String path = System.getProperty("fileconn.dir.photos.name");
				if (path != null) {
					String[] splits = StringUtil.split(path, '/');
					if (splits.length >= 2) {
						extPhotoDirCache = "file:///E:/" + splits[splits.length - 2] + "/";
						if(FileStore.fileExists(extPhotoDirCache) == false) {
							extPhotoDirCache = null;
						}
					}
					splits = null;
				}
				if(extPhotoDirCache == null && FileStore.fileExists("file:///E:/Images/") == true) {
					extPhotoDirCache = "file:///E:/Images/";
				}
				if(extPhotoDirCache == null) {
					extPhotoDirCache = "file:///E:/";
				}
			} else if (CogSyncService.getDeviceType() == 5) {
				extPhotoDirCache = "file:///b/mobile/picture/";
			} else if (CogSyncService.getDeviceType() == 10) {
				extPhotoDirCache = "file:///b/mobile/picture/";
			} else if (CogSyncService.getDeviceType() == 13) {
				extPhotoDirCache = "file:///SD/MyPhoto/";
			} else if (CogSyncService.getDeviceType() == 6) {
				// An empty string for types 6 and 11 means no external photo folder; being
				// non-null, it is cached and not recomputed.
				extPhotoDirCache = "";
			} else if (CogSyncService.getDeviceType() == 18) {
				extPhotoDirCache = "file:///Mmc/Graphics/";
			} else if (CogSyncService.getDeviceType() == 19) {
				extPhotoDirCache = "file:///E:/Photos/";
			} else if (CogSyncService.getDeviceType() == 11) {
				extPhotoDirCache = "";
			} else if (CogSyncService.getDeviceType() == 8) {
				extPhotoDirCache = "file:///TFlash/Graphics/";
			} else if (CogSyncService.getDeviceType() == 9) {
				extPhotoDirCache = "file:///mmc-pictures/";
			}
		}
		return extPhotoDirCache;		
	}

	/**
	 * Mirrors getPhotoDir: the Dev-VidInitDir app property, then fileconn.dir.videos, then the
	 * device table, cached in videoDirCache.
	 */
	public static String getVideoDir() {
		if (videoDirCache == null) {
			videoDirCache= ((MIDlet) ShoZu.instance).getAppProperty("Dev-VidInitDir");
			if (videoDirCache != null)
				return videoDirCache;
			
			videoDirCache= System.getProperty("fileconn.dir.videos");
			if (videoDirCache != null)
				return videoDirCache;
	
			// Starting value for device types with no branch below.
			videoDirCache = (videoDirCache == null) ? "file:///c:/" : videoDirCache;
			if (CogSyncService.getDeviceType() == 1) {
				videoDirCache = "file:///0:/Videos/";
			} else if (StorageLocations.isSemcDevice()) {
				videoDirCache = "file:///c:/videos/camera/";
			} else if (CogSyncService.getDeviceType() == 4) {
				videoDirCache = "file:///MemoryStick/MSSEMC/Media files/video/camera/";
			} else if (CogSyncService.getDeviceType() == 5) {
				videoDirCache = "file:///e/mobile/video/";
			} else if (CogSyncService.getDeviceType() == 10) {
				videoDirCache = "file:///c/mobile/video/";
			} else if (CogSyncService.getDeviceType() == 13) {
				videoDirCache = "file:///phone/Video/";
			} else if (CogSyncService.getDeviceType() == 6) {
				videoDirCache = "file:///videos/video clips/";
			} else if (CogSyncService.getDeviceType() == 11) {
				videoDirCache = "file:///A:/Video clips/";
			} else if (CogSyncService.getDeviceType() == 19) {
				videoDirCache = "file:///C:/Video clips/";
			} else if (CogSyncService.getDeviceType() == 8) {
				videoDirCache = "file:///Videos/";
			} else if (CogSyncService.getDeviceType() == 9) {
				videoDirCache = "file:///efs-videos/";
			}
		}
		return videoDirCache;		
	}
	
	public static String getExtVideoDir() {
		if (extVideoDirCache == null) {
			extVideoDirCache= ((MIDlet) ShoZu.instance).getAppProperty("Dev-VidExInitDir");
			if (extVideoDirCache != null)
				return extVideoDirCache;
			
			extVideoDirCache = "file:///e:/";
			if (CogSyncService.getDeviceType() == 1) {
				extVideoDirCache = "file:///4:/Videos/";
			} else if (CogSyncService.getDeviceType() == 7) {
				extVideoDirCache = "file:///e:/Videos/";

			} else if (StorageLocations.isSemcDevice()) {
				extVideoDirCache = "file:///e:/MSSEMC/Media files/video/camera/";
			} else if ((CogSyncService.getDeviceType() == 2) || (CogSyncService.getDeviceType() == 17)) {
				extVideoDirCache = null;
			    String path = System.getProperty("fileconn.dir.videos.name");
			    if (path != null) {
					String[] splits = StringUtil.split(path, '/');
					if (splits.length >= 2) {
						extVideoDirCache = "file:///E:/" + splits[splits.length - 2] + "/";
						if(FileStore.fileExists(extVideoDirCache) == false) {
							extVideoDirCache = null;
						}
					}
					splits = null;
			    }
			    if(extVideoDirCache == null && FileStore.fileExists("file:///E:/Video clips/") == true) {
			    	extVideoDirCache = "file:///E:/Video clips/";
			    }
			    if(extVideoDirCache == null) {
			    	extVideoDirCache = "file:///E:/";
			    }
			} else if (CogSyncService.getDeviceType() == 5) {
				extVideoDirCache = "file:///b/mobile/video/";
			} else if (CogSyncService.getDeviceType() == 10) {
				extVideoDirCache = "file:///b/mobile/video/";
			} else if (CogSyncService.getDeviceType() == 13) {
				extVideoDirCache = "file:///SD/MyVideo/";
			} else if (CogSyncService.getDeviceType() == 4) {
				extVideoDirCache = "file:///MemoryStick/MSSEMC/Media files/video/camera/";
			} else if (CogSyncService.getDeviceType() == 6) {
				// An empty string for types 6 and 11 marks no external video folder, and it is
				// cached like any other value.
				extVideoDirCache = "";
			} else if (CogSyncService.getDeviceType() == 11) {
				extVideoDirCache = "";
			} else if (CogSyncService.getDeviceType() == 19) {
				extVideoDirCache = "file:///E:/Video clips/";
			} else if (CogSyncService.getDeviceType() == 8) {
				extVideoDirCache = "file:///TFlash/videos/";
			} else if (CogSyncService.getDeviceType() == 9) {
				extVideoDirCache = "file:///mmc-videos/";
			}
		}
		return extVideoDirCache;
	}
	
	/**
	 * Not cached: the property and the device table are read on every call. Unlisted types fall
	 * back to getPhotoDir.
	 */
	public static String getDbDir() {
		String path = ((MIDlet) ShoZu.instance).getAppProperty("Dev-DBInitDir");
		if (path != null)
			return path;
		
		if (CogSyncService.getDeviceType() == 9) {
			return "file:///fs/MyStuff/Pictures/";
		} else if (CogSyncService.getDeviceType() == 5) {
			return "file:///a/mobile/picture/";
		} else if (CogSyncService.getDeviceType() == 10) {
			return "file:///a/mobile/picture/";
		} else if (CogSyncService.getDeviceType() == 13) {
			return "file:///phone/Shozu/";
		} else if (CogSyncService.getDeviceType() == 6) {
			return "file:///C:/Shozu/";
		} else if (CogSyncService.getDeviceType() == 18) {
			return "file:///filesystem/ShoZu/";
		} else if (CogSyncService.getDeviceType() == 19) {
			return "file:///C:/Shozu/";
		} else if (CogSyncService.getDeviceType() == 8) {
			return "file:///Others/ShoZu/";
		} else if (CogSyncService.getDeviceType() == 12) {
			return "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
		} else {
			return getPhotoDir();
		}		
	}
	
	/**
	 * Exact, case-sensitive match against the camera path chosen in getPhotoDir; a
	 * property-supplied path spelled the same also matches.
	 */
	public static boolean isUsingCameraDir() {
		if (getPhotoDir().equals("file:///c:/camera/100MSDCF/"))
			return true;
		else
			return false;
	}
	
	/**
	 * Reads the device type once and returns true only for types 3, 14, 15, 16 and 20.
	 */
	public static boolean isSemcDevice() {
		int lastDeviceType = CogSyncService.getDeviceType();
		
		if (lastDeviceType == 3)
			return true;

		if (lastDeviceType == 14)
			return true;

		if (lastDeviceType == 15)
			return true;

		if (lastDeviceType == 16)
			return true;

		if (lastDeviceType == 20)
			return true;

		return false;
	}
	
	public static boolean usesNameField() {
		// true when the contact field NAME is supported but FORMATTED_NAME is not
		return ContactLists.supportsDefaultField(Contact.NAME) && !ContactLists.supportsDefaultField(Contact.FORMATTED_NAME);
	}

	/**
	 * The caller chooses the backend: RmsStore when rms is true, FileRecordStore otherwise. Open
	 * exceptions propagate unchanged.
	 */
	public static RecordStorage openStore(String fileName, boolean create, boolean rms) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		RecordStorage store;
		if (rms) {
			store = RmsStore.open(fileName, create);
		} else {
			store = FileRecordStore.open(fileName, create);
		}
		return store;
	}
	
	/**
	 * Same device test that the two-argument openStore uses to choose RmsStore.
	 */
	public static boolean isLegacyStorageDevice() {
		return (CogSyncService.getDeviceType() == 4) ||
			(CogSyncService.getDeviceType() == 6) ||
			(CogSyncService.getDeviceType() == 11) || 
			(CogSyncService.getDeviceType() == 18) ||
			StorageLocations.isSemcDevice();
	}
	/**
	 * Chooses the backend from the device type: RmsStore for types 4, 6, 11 and 18 and the
	 * isSemcDevice types, and FileRecordStore for all others. Keep this condition in step with
	 * isLegacyStorageDevice.
	 */
	public static RecordStorage openStore(String fileName, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		RecordStorage store;
		if ((CogSyncService.getDeviceType() == 4) ||
			(CogSyncService.getDeviceType() == 6) ||
			(CogSyncService.getDeviceType() == 11) || 
			(CogSyncService.getDeviceType() == 18) ||
			StorageLocations.isSemcDevice()) {
			store = RmsStore.open(fileName, create);
		} else {
			store = FileRecordStore.open(fileName, create);
		}
		return store;
	}
}
