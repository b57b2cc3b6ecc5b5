import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Thread used for updating the post status of individual photos.
 * Provides a generic interface for comment viewing window or
 * main photo listing window
 *
 */
public class PostStatusThread extends Thread {

	/** contains the message queue */
	SyncQueue messageQueue = new SyncQueue();
	
	/** contains the records used to look up comment icons for each photo */
	Vector commentList;
	/** contains the photo records that we're post status about */
	Vector photoList;
	
	/** uploaded to trip comment tracker(s) */
	private boolean hasUploaded=false;
	/** posting is in process */
	private boolean hasWaiting=false;
	/** contains a comment tracker whose status has not been updated yet */
	private boolean hasSendTo=false;
	
	/** connect to the trip store */
	private SyncService dataSource;
	
	/** gives access to the viewable list entries and insertion point */
	ItemListCanvas listView=null;
	
	/** maximum height for a displayed thumbnail */
	private int maxHeight;
	/** maximum width for a displayed thumbnail */
	private int maxWidth;
	
	/** caches the loaded visual thumbnail for repeated comment thumbnail reuse */
	private Image thumbnail;

	
	/** thumbnails are uploaded */
	private static Image uploadedImage = SnapMIDlet.createImage("/resources/uploaded.png");
	/** thumbnail comment is sending to some server */
	private static Image postingImage;
	/** thumbnail comment is waiting to send to some server */
	private static Image uploadWaitingImage = SnapMIDlet.createImage("/resources/uploadwaiting.png");
	/** thumbnail comment has just started to send to some server */
	private static Image sendToImage;
	/** thumbnail comment is sent, and directed to some number of comment servers */
	private static Image postedImage;
	/** thumbnail comment is empty, but should be drawn anyway */
	private static Image commentImage;


	/**
	 * Create a dynamic post status UI thread for keeping these updated
	 * @param listView the visual list of photos
	 * @param dataSource the trip store accessed though a syncservice
	 */		
	public PostStatusThread(ItemListCanvas listView, SyncService dataSource) {
		this.listView = listView;
		this.dataSource = dataSource;
		maxHeight = listView.computeRowCount(5);
		maxWidth = listView.computeIconWidth(5);
		itemWidth = listView.computeRowCount(5); 
		itemHeight = itemWidth; //status icons are square
		uploadedImage = ImageUtils.scaleImageNearest(uploadedImage, itemHeight, itemWidth);
		uploadWaitingImage = ImageUtils.scaleImageNearest(uploadWaitingImage, itemHeight, itemWidth);
		commentImage = ImageUtils.scaleImageNearest(commentImage, itemHeight, itemWidth);
		sendToImage = ImageUtils.scaleImageNearest(sendToImage, itemHeight, itemWidth);
		postingImage = ImageUtils.scaleImageNearest(postingImage, itemHeight, itemWidth);
		postedImage = ImageUtils.scaleImageNearest(postedImage, itemHeight, itemWidth);
		photoList = dataSource.listEntries(113L);
		commentList = dataSource.listEntries(115L);
	}
		
	/**
	 * Notify that a particular row should be checked, and in some cases,
	 * show that it has attached thumbnails, comments or posting actions
	 * @param id the locator for the affected photo entry
	 */
	public void addMessage(ItemKey id) {
		this.messageQueue.put(id);
	}
	
	/**
	 * Put a row check at the front of the message queue
	 * @param id the locator for the affected photo entry
	 */
	public void removeMessage(ItemKey id) {
		this.messageQueue.putFront(id);
	}

	/**
	 * A search routine to determine what type of thread posting activity
	 * is available for a particular photo - and update the visual model
	 * @param photo the photo whose relationship to comments is being determined
	 */
	private void updateFlags(PhotoMetadata photo) {
        ShareRecord record = null;
		for (int i=0;i<commentList.size();i++) {
        	record = new ShareRecord((RecordSet)commentList.elementAt(i));
            if (record.getItemIds()[0].equals(Long.toString(photo.getId()))) {
            	if ((ByteCodec.extractShort(record.getTargetId(),false) == 0) && (record.getTargetId() > 0L)) {
            		if (dataSource.indexOfRecord(record.getId()) == 3) {
            			hasWaiting = true;
            		}  else {
            			hasUploaded = true;
            		}
            	} else if (dataSource.indexOfRecord(record.getId()) == 3){
            		hasSendTo = true;
            	}
            }
        }
	}

	/**
	 * Drop all pending messages from the queue
	 */    
    public void clearQueue() {
        messageQueue.clear();
    }

    /** number of pixels wide of one status icon */    
    public int itemWidth=22;
    /** number of pixels high of one status icon */
    public int itemHeight=28;
    
    
	/**
	 * Decide precisely what glyph or icon should be used for
	 * the post status of a particular photo
         * @param index which position in the visual list
	 */        
    private void drawStatus(int index) {
    	if (hasUploaded && (!hasSendTo)) {
       		listView.setItemSideImage(index, uploadedImage);
           } else if ((hasWaiting) && (!hasSendTo)) {
           	listView.setItemSideImage(index, uploadWaitingImage);
           } else if ((hasSendTo) && (!hasUploaded) && (!hasWaiting)) {
       		listView.setItemSideImage(index, sendToImage);
           } else if ((hasSendTo) && (hasUploaded)) {
       		listView.setItemSideImage(index, postedImage);
           } else if ((hasSendTo) && (!hasUploaded) && (hasWaiting)) {
       		listView.setItemSideImage(index, postingImage);
           } else {
           	listView.setItemSideImage(index, null);
           }
	}

    /** 
     * Show the loaded thumbnail for a photo
     * @param index which position in the visual list
     * @param range the full filesystem path for where the picture is displayed
     * @param filename the name of the relative file for reference
     */
    private void drawThumbnail(int index, String range, String filename) {
        if ((listView!=null) && (thumbnail!=null)) {
            listView.setItemImage2(index, thumbnail);
        }

    }

    /**
     * Discard the locally cached photo and comment lists
     */
    private void clearLists() {
        photoList = null;
        commentList = null;
    }

    /**
     * Try to load a predicted file name for a downsampled image given
     * the original very large photo. Make the thumbnail version if not
     * already existing
     * @param root the basic media store location
     * @param relative the relative file name of the photo
     * @param date the reference date to detect stale thumbnails
     */
    private void loadThumbnail(String root, String relative, long date) {
        String path;
        String filename=relative.substring(0, relative.indexOf("."));
        StorageFileConnection file=null;

        path = root+"thumb/";

        thumbnail = ImageUtils.loadCachedImage(path+filename+".cpg", date, maxWidth, maxHeight);

        if (thumbnail == null) {
           try {
            FileStore.delete(path);
            thumbnail = ImageUtils.loadImageSized(root+relative, maxWidth, maxHeight);
            if (thumbnail!=null) {
                scaleThumbnail();
                ImageUtils.saveImageToFile(thumbnail, path+filename+".cpg", date);
            }
           } catch (Throwable t) {
            ImageUtils.releaseMemory();
           }
        }
    }

    /**
     * Load the photo log and comment log lists from the trip store
     */
    public void reloadLists() {
        photoList = dataSource.listEntries(113L);
        commentList = dataSource.listEntries(115L);
    }

    /**
     * Shrink a very large photo down to the best currently available
     * 'icon' size
     */
    private void scaleThumbnail() {
        if (thumbnail.getHeight() > thumbnail.getWidth()) {
            thumbnail = ImageUtils.scaleImage(thumbnail, maxHeight*thumbnail.getWidth()/thumbnail.getHeight(), maxHeight);
        } else {
            thumbnail = ImageUtils.scaleImage(thumbnail, maxWidth, maxHeight);
        }
    }

    /**
     * Load the image, rotate it, downsample it to the actual maximum
     * viewable icon size, and get ready to show the newly edited photo in
     * a grid cell
     * @param currentPhoto the data reference for the full size photo
     * @param rootLocation the directory of the photo
     * @param filename the known unrotated filename
     * @param date the timestamp related to the file if it is recent/newest
     */
    private void loadEditedThumbnail(PhotoMetadata currentPhoto, String rootLocation, String filename, long date) throws NumberFormatException {

            PhotoMetadata record = new PhotoMetadata(dataSource.findEntry(113L, currentPhoto.getId()));
            int rotation=-1;

            String[] uploads = TextUtils.split(record.getUploads(), ',');
            for (int s=0;s<uploads.length;s++) {
                if ((uploads[s]).startsWith("r=")) {
                        rotation = Integer.parseInt(uploads[s].substring(2));
                        break;
                }
            }

            if (rotation == -1) return;

            loadThumbnail(rootLocation, filename, date);

            if (rotation == 1) {
                    thumbnail = ImageUtils.rotateImage(thumbnail, Sprite.TRANS_ROT90);
                    scaleThumbnail();
            } else if (rotation == 2) {
                   thumbnail = ImageUtils.rotateImage(thumbnail, Sprite.TRANS_ROT180);
            } else if (rotation == 3) {
                    thumbnail = ImageUtils.rotateImage(thumbnail, Sprite.TRANS_ROT270);
                    scaleThumbnail();
            }
    }

	/**
	 * Background processor for keeping track of the processing state
	 * for a photo in the trip store.
	 * Typically this means that notification has been set for one photo,
	 * and its comment thumbnail, comment threads and active comment send
	 * state are all of interest.
	 */        
	public void run() {

            PhotoMetadata currentPhoto=null;
            String rootLocation=null;
            String filename=null;
            long date=0;

            ItemKey id;
            int index;

            while(true) {
                try{
               	    Object message = messageQueue.take();
                    
                    if (message instanceof QueueTerminator) break;

                    id = (ItemKey)message;
                    index = id.getType();
                    if (index == -9) {
                        //reload the cached lists
                        reloadLists();
                        continue;
                    } else if (index == -99) {
                        //drop the cached lists
                        clearLists();
                        continue;
                    }

                    //only grab these the first time around, if they've been cleared by a close command
                    if ((commentList==null) || (photoList==null)) reloadLists();

                    rootLocation = id.getPath();
                    filename = id.getName();
                    date = id.getTimeStamp();
                    boolean hasStamp = id.hasStamp();

                    if ((hasStamp) && (index!=-1)) {
                        if (listView instanceof CommentScreen) {

                           thumbnail = ImageUtils.loadImageStream(rootLocation);
                           thumbnail = ImageUtils.resizeImage(thumbnail, maxWidth, maxHeight);
                           listView.setItemImage2(index, thumbnail);
                           thumbnail = null;
                           continue;

                        } else if ((listView instanceof SendScreen)) {
                           if ((date == -2L) && (index == listView.selectedIndex)) {
                              thumbnail = ImageUtils.loadImage(rootLocation+filename);
                              if (thumbnail.getHeight() > thumbnail.getWidth()) {
                                 thumbnail = ImageUtils.resizeImage(thumbnail, (ThumbnailGridScreen.thumbAreaWidth*thumbnail.getWidth()/thumbnail.getHeight()), ThumbnailGridScreen.thumbAreaWidth);
                              } else {
                                 thumbnail = ImageUtils.resizeImage(thumbnail, ThumbnailGridScreen.thumbAreaHeight, ThumbnailGridScreen.thumbAreaWidth);
                              }
                              listView.setItemSideImage(index, thumbnail);
                              thumbnail=null;
                              System.gc();
                              continue;
                           }
                        }
                    }

                    currentPhoto = null;
                    RecordSet item = null;

                    photos:
                    for (int i=0;i<photoList.size();i++) {

                        item = (RecordSet)photoList.elementAt(i);
                        currentPhoto = new PhotoMetadata(item);
                        ThumbnailItem conn = (ThumbnailItem)currentPhoto.toDescriptor().getRecord(1L);

                        if (conn.getFileItem().getName().equalsIgnoreCase(filename) && conn.getFileItem().getPath().equalsIgnoreCase(rootLocation)) {

                            if (index == -1) {

                                //find the list row showing this photo
                                for (int c=0;c<listView.getCount();c++) {
                                    if (filename.equalsIgnoreCase((listView.getItemValue(c))) && rootLocation.equalsIgnoreCase((listView.getItemDetail(c)))) {

                                        updateFlags(currentPhoto);
                                        drawStatus(c);
                                        listView.setItemData(c, new Long(currentPhoto.getId()));

                                        if (currentPhoto.getCaption().length()>0) {
                              			listView.setItemImage(c, commentImage);
                                        }

                                        listView.setItemText(c, currentPhoto.getTitle(), false);
                                        if (hasUploaded || hasWaiting) listView.getItem(c).setChecked(true);

                                        hasUploaded = hasWaiting = hasSendTo = false;
                                        break photos;
                                    }
                                }
                                continue;

                            } else {
                                if (filename.equalsIgnoreCase(listView.getItemValue(index))) {
                                    updateFlags(currentPhoto);
                                    drawStatus(index);
                                    if (hasUploaded || hasWaiting) listView.getItem(index).setChecked(true);
                                    if (hasStamp) {
                                    	loadEditedThumbnail(currentPhoto, rootLocation, filename, date);
                                    }
                                    listView.setItemText(index, currentPhoto.getTitle(), false);
                                    listView.setItemData(index, new Long(currentPhoto.getId()));

                                }
                                hasUploaded = hasWaiting = hasSendTo = false;
                                break;
                            }
                        }
                    }

                    if (hasStamp && (index != -1)) {
                        if (thumbnail == null) {
                            loadThumbnail(rootLocation, filename, date);
                        }
                        drawThumbnail(index, rootLocation, filename);
                    }
                    thumbnail=null;

                } catch (Throwable t) {
                    //keep the thread running
                }
            }
	}

	/**
	 * Terminate the background thread
	 */
	public void shutdown() {
		messageQueue.clear();
		messageQueue.addTerminator();
	}

	static {
		sendToImage = SnapMIDlet.createImage("/resources/sendto.png");
		postingImage= SnapMIDlet.createImage("/resources/postinguploading.png");
		postedImage= SnapMIDlet.createImage("/resources/postinguploaded.png");
		commentImage= SnapMIDlet.createImage("/resources/comment.png");
	}
		
}
