import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * ThumbnailLoader runs on its own thread. Whenever it receives an upload 
 * status event containing a thumbnail path and a file name, it loads in 
 * the appropriate thumbnail image for the corresponding PagedListCanvas
 * entry and sets the entry's status icons. This is done on a separate
 * thread so the main application thread never pauses while thumbnails
 * are being loaded.
 */
public class ThumbnailLoader extends Thread {
    PagedListCanvas itemList = null;
    BlockingQueue messageQueue = null;
	
	// Hard coded icons as PNGs 
    private Image uploadedIcon = ShoZu.loadImage("/resources/Uploaded.png"); 
    private Image uploadingIcon = ShoZu.loadImage("/resources/UploadedWaiting.png");
    private Image failedIcon = ShoZu.loadImage("/resources/DestFailedAuthen.png");
    private Image authenticatingIcon = ShoZu.loadImage("/resources/DestAuthenticating.png");
    private Image oneClickIcon = ShoZu.loadImage("/resources/OneClick.png");
    private Image oneClickImageIcon = ShoZu.loadImage("/resources/OneClickImage.png");
    private Image oneClickVideoIcon = ShoZu.loadImage("/resources/OneClickVideo.png");
    
    private CogSyncService session;
    
    // Local storage for the media items (113) and descriptors (115)
    Vector mediaItems;
    Vector descriptors;
    private boolean waitingFlag = false;
    private boolean authenticatingFlag = false;
    
    private int thumbWidth;
    private int thumbHeight;
	private Image currentThumb;
	
    public int iconHeight = 22;
	public int iconWidth = 28;
    
    /**
     * Gets pointer to the FileBrowser PagedListCanvas, sets size of
     * thumbnails that it will provide.
     * @param itemList list whose entries receive thumbnails and icons
     * @param t session used to look up the cached objects
     */
    public ThumbnailLoader(PagedListCanvas itemList, CogSyncService t) {
        this.itemList = itemList;
        session = t;
		
        // Set the size of thumbnail images
		messageQueue = new BlockingQueue();

		thumbHeight = itemList.computeRowHeight(5);

		thumbWidth = itemList.computeImageWidth(5);
		
		//Scale the icons to the same size that they would be drawn in the PLC
		iconHeight = itemList.computeRowHeight(5);
		iconWidth = iconHeight;
		uploadedIcon = ImageLoader.scaleDownToHeight(uploadedIcon,
			iconWidth,
			iconHeight);
		uploadingIcon = ImageLoader.scaleDownToHeight(uploadingIcon,
			iconWidth,
			iconHeight);
		//Make Icons smaller again for destination results
		iconWidth = (int)(iconHeight * 0.75);
		// iconWidth was computed from iconHeight just above, so iconHeight must shrink after it.
		// For example, a row height of 40 gives 30x30 destination icons.
		iconHeight = (int)(iconHeight * 0.75);
		failedIcon = ImageLoader.scaleDownToHeight(failedIcon, 
			iconWidth, 
			iconHeight);
		authenticatingIcon = ImageLoader.scaleDownToHeight(authenticatingIcon,
			iconWidth,
			iconHeight);
		oneClickIcon = ImageLoader.scaleDownToHeight(oneClickIcon,
			iconWidth,
			iconHeight);
		oneClickImageIcon = ImageLoader.scaleDownToHeight(oneClickImageIcon,
			iconWidth,
			iconHeight);
		oneClickVideoIcon = ImageLoader.scaleDownToHeight(oneClickVideoIcon,
			iconWidth,
			iconHeight);
		
		//Reset icon measurements to final scaled result
		iconWidth = uploadedIcon.getWidth();
		iconHeight = uploadedIcon.getHeight();
		
		// Cache all of the MediaItem and Descriptor objects
		mediaItems = session.getObjectsOfType(113L);
		descriptors = session.getObjectsOfType(115L);
    }
    
    /**
     * Loops until an EmptyMarker is taken from the queue. The NamedValue type selects the action:
     * -9 reloads the cached lists, -99 releases them, -1 checks every row, and any other value is
     * a row index. Any Throwable is swallowed, so one bad message drops only that message and the
     * thread keeps running.
     */
    public void run() {
    	Object o = null;
        NamedValue nv = null;

        // Variables that we create once to avoid consing.
        String filePath = null;
        String fileName = null;
        DestinationRecord destRec2 = null;
        PropertyRecord desc = null;
        FileAttachment fa = null;
        ItemRecord ti = null; // Media Item (transaction) record
        CogObject entry = null; // ClientObjectEntry
        int row = 0;
        Object titleIcon = null;
        Object thumbIcon = null;
        long id = 0;
        
        while(true) {
            try {
                // Get the next message from the queue
                o = messageQueue.takeFirst();               
                // Taking an EmptyMarker is the only way out of this loop.
                if (o instanceof EmptyMarker) break;
                    
                nv = (NamedValue) o;
                row = nv.getType();
                // Reload the cached lists
                if (row == -9) {
                    reloadLists();
                    continue;
                }
                // Release the cached lists
                if (row == -99) {
                    clearCaches();
                    continue;
                }
                
                // Make sure our Caches of Descriptor and Transaction lists are current
                if (descriptors == null || mediaItems == null) {
                    reloadLists();
                } 
                
                // Determine UI Icon(s) to be attached to this list entry
                // complicated by the fact that we have data structure for
                // 1. Destinations, and 
                // 2. Waiting media items. 

                // setItemIcon for Destination status
                if (itemList instanceof DestinationScreen) {
                	destRec2 = (DestinationRecord)nv.getPayload(); 
                    // -1 means check all items
                    if (row == -1) {
                        // Rows on a destination screen hold Long entry ids as item data. The first
                        // row whose id matches gets the icon. If no row matches, nothing changes.
                        for (int i=0; i<itemList.countItems(); i++) {
                            id = ((Long)itemList.getItemData(i)).longValue();
                            if (id == destRec2.getObjectId()) {
                                setItemIcon(destRec2, i);
                                break;
                            }
                        }
                    } else { // assume type is position in list display...
                        // Any other type is used directly as the row index.
                        setItemIcon(destRec2, row);
                    }
                    
                    continue; // Go back and wait for more Messages in Queue
                }

                // 2. Waiting media items. Take apart message from an upload 
                // status change event and find the Entry record that goes with it.
                filePath = nv.getName();
                fileName = nv.getValue();
                boolean timedItemFlag = nv.isTimed();
                long mediaItemId = nv.getTime();
                
                // On a comments screen the thumbnail is loaded directly from its path
                if (timedItemFlag && row != -1 && itemList instanceof CommentsScreen) {
                    currentThumb = ImageLoader.loadRemoteImage(filePath, thumbWidth, thumbHeight);
                    currentThumb = ImageLoader.resizeImageSafe(currentThumb, thumbWidth, thumbHeight);
                    itemList.setItemImage(row, currentThumb);
                    // This is cleared here because the continue skips the reset at the end of the
                    // loop, and the next message tests currentThumb for null.
                    currentThumb = null;
                    continue;
                }

                // Match this upload request with an existing Media Item record
                mediaLoop:
                for (int i = 0; i < mediaItems.size(); i++) {
                    entry = (CogObject)mediaItems.elementAt(i);
                    if (entry == null) continue;
                    ti = new ItemRecord(entry);

                    fa = (FileAttachment)ti.getRecord().getProperty(1L);
                    // Name and path are both compared ignoring case, and the first matching media
                    // item wins.
                    if (fa.getName().equalsIgnoreCase(fileName) && 
                    	fa.getPath().equalsIgnoreCase(filePath)) {
                        // If we got a check all items message, match the list
                        // entry with this record and update its data and label;
                        // with no matching entry keep searching the media items
                        if (row == -1) {
                            // For -1, the row is found by label equal to the file name and text
                            // equal to the path. If no row matches, the search moves on to later
                            // media items.
                            for (int j = 0; j<itemList.countItems(); j++) {
                            	if (fileName.equalsIgnoreCase(itemList.getItemLabel(j)) &&
                            		filePath.equalsIgnoreCase(itemList.getItemPath(j))) {
									
                            		// If item is waiting to be uploaded, put up one of our icons
                            		updateStatusFlags(ti); 
                            		// The icon is chosen from the flags that updateStatusFlags has
                            		// just set. Both flags are then reset, because they are fields
                            		// that persist across messages.
                            		setPendingIcon(j);
                            		
                            		itemList.setItemData(j, new Long(ti.getObjectId()));
                            		itemList.setItemLabel(j, ti.getTitle(), false);
                            		
                            		waitingFlag = false;
                            		authenticatingFlag = false;

                            		break mediaLoop;
                            	}
                            }
                            continue;
                            
                        }
                        // If item is waiting to be uploaded or is authenticating, put up one of our icons
                        if (fileName.equalsIgnoreCase(itemList.getItemLabel(row))) {
                        	updateStatusFlags(ti);
                            setPendingIcon(row);
                            if (timedItemFlag) {
                                // This may fill currentThumb, and the step below then reuses it
                                // instead of loading the thumbnail again.
                                applyThumbRotation(ti, filePath, fileName, mediaItemId);
                            }
                            itemList.setItemLabel(row, ti.getTitle(), false);
                            itemList.setItemData(row, new Long(ti.getObjectId()));
                    	}
                    	waitingFlag = false;
                    	authenticatingFlag = false;

                        break;
                    }
                }
                
                // Set new thumbnail image associated with this entry, once
                // it loads in
                if (timedItemFlag && row != -1) {
                	//May have been set above by applyThumbRotation
                	if (currentThumb == null) {
                		loadThumbnail(filePath, fileName, mediaItemId);
                	}               	
                    // If no thumbnail could be loaded, nothing is pushed and the row keeps its
                    // previous image.
                    pushThumbnail(row, filePath, fileName);
                }
                o = null;
                nv = null;
                currentThumb = null;
                
            } catch (Throwable ex) {
            }
        } // end while
    }

    /**
     * The record's status selects the icon: 0 picks a one-click variant from the flags, 1 means
     * authenticating and 2 means failed. Any other value leaves the row's icon unchanged.
     */
    private void setItemIcon(DestinationRecord destRec2, int altRow) {
        // If item failed to authenticate or has arrived on destination, put up one of our icons
        switch((int)destRec2.getStatus()) {
            case 0: {
                if (destRec2.hasFlags()) {
                    if (destRec2.isOneClickPhotos() && destRec2.isOneClickVideos()) {
                        itemList.setItemSelectedIcon(altRow, oneClickIcon);
                    } else if (destRec2.isOneClickPhotos()) {
                        itemList.setItemSelectedIcon(altRow, oneClickImageIcon);
                    } else {
                        itemList.setItemSelectedIcon(altRow, oneClickVideoIcon);
                    }
                } else {
                    // No flags: clear the icon
                    itemList.setItemSelectedIcon(altRow, null);
                }

                break;
            }
            case 1: {
                itemList.setItemSelectedIcon(altRow, authenticatingIcon);

                break;
            }
            case 2: {
                itemList.setItemSelectedIcon(altRow, failedIcon);

                break;
            }
            default:
                break;
        }

    }

	private void loadThumbnail(String filePath, String fileName, long mediaItemId) {
		// fileName must contain a dot, and name is the part before the first one, e.g. "a.b.jpg"
		// gives "a". Without a dot substring throws, and run drops the message.
		String name = fileName.substring(0, fileName.indexOf("."));
		String thumbName = null;
		
		//Look in the thumbnails directory, or in the application root on some devices.
		if (CogSyncService.getDeviceType() == 6 || 
			CogSyncService.getDeviceType() == 18) {
			thumbName = StorageLocations.getAppRoot();
		} else {
			// filePath is concatenated as is, so it must end with a separator, e.g. "/photos/"
			// gives "/photos/thumb/".
			thumbName = filePath+"thumb/";
		}
		
		// Example: path "/p/" and file "x.jpg" read the cached thumbnail "/p/thumb/x.cpg".
		currentThumb = ImageLoader.loadCachedImage(thumbName+name+".cpg", mediaItemId, thumbWidth, thumbHeight);
				
		if (currentThumb == null) {
			try {
				// createFolder makes the folder when it is missing (hidden for "thumb/") and deletes
				// nothing; loadCachedImage already deleted a stale cached file. Then rebuild the
				// thumbnail from the original file.
				FileStore.createFolder(thumbName);
				StringBuffer thumbURL = new StringBuffer(50);
				thumbURL.append(filePath);
				thumbURL.append(fileName);
				// The thumbnail is rebuilt from the original file at filePath plus fileName.
				currentThumb = ImageLoader.loadScaledImage(thumbURL.toString(), thumbWidth, thumbHeight);
				if (currentThumb != null) {
	                scaleThumbnail();
	                
	                if (CogSyncService.getDeviceType() == 6) {
	                	ImageLoader.saveImage(currentThumb, StorageLocations.getAppRoot()+name+".cpg", mediaItemId);
	                } else {
	                	ImageLoader.saveImage(currentThumb, thumbName+name+".cpg", mediaItemId);
	                }
				}
				return;
			} catch (Throwable ex) {
			}
		}
	}
			
	private void scaleThumbnail() {
		// Portrait images are fitted by height with the width kept proportional, e.g. 60x120 with
		// thumbHeight 40 becomes 20x40. Landscape and square images fill the whole thumbnail box.
		if ((currentThumb.getHeight() > currentThumb.getWidth())) {
			//Force image to best fit with a height of thumbHeight
			currentThumb = ImageLoader.resizeImageSafe(currentThumb,
				(thumbHeight * currentThumb.getWidth())/(currentThumb.getHeight()),
				thumbHeight);
		} else {
			currentThumb = ImageLoader.resizeImageSafe(currentThumb, 
				thumbWidth,
				thumbHeight);
		}
	}
	
    private void setPendingIcon(int row) {
    	// Authenticating takes precedence when both flags are set.
    	if (!authenticatingFlag && (waitingFlag)) {     		
    		//Waiting to upload 
			itemList.setItemSelectedIcon(row, uploadedIcon);
    	} else if (authenticatingFlag) {
    		//Waiting for Authentication
			itemList.setItemSelectedIcon(row, uploadingIcon);
    	} else {
    		//Clear current Icon.
			itemList.setItemSelectedIcon(row, null);
    	}
	}

	private void applyThumbRotation(ItemRecord ti, String filePath,
									String fileName,
									long mediaItemId) throws NumberFormatException {
		// The record is looked up again by entry id. Its uploads hold comma-separated options, and
		// "r=<n>" gives the rotation, e.g. "x=1,r=3" gives 3. A non-numeric value throws
		// NumberFormatException.
		ItemRecord stored = new ItemRecord( session.findObject(
			113L, ti.getObjectId()));
		int amount = -1;
		
		String label = stored.getUploads();
		String[] clientItems = StringUtil.split(label, ',');

		// Find the rotation amount
		for (int c = 0; c < clientItems.length; c++) {

			if (clientItems[c].startsWith("r=")) {
				amount = Integer.parseInt(clientItems[c].substring(2));
				break;
			}
		}

		// If no ops to perform, just return.
		if (amount == -1)
			return;

		// Load thumbnail 
		loadThumbnail(filePath, fileName, mediaItemId);
		
		// Only amounts 1, 2 and 3 rotate the image, and only 1 and 3 are rescaled afterwards. Any
		// other amount leaves the thumbnail as loaded.
		if (amount == 1L) {
			currentThumb = ImageLoader.rotateImage(currentThumb, Sprite.TRANS_ROT90);
			
			//Force image to best fit with a height of thumbHeight
			scaleThumbnail();
		} else if (amount == 2L) {
			currentThumb = ImageLoader.rotateImage(currentThumb, Sprite.TRANS_ROT180);
		} else if (amount == 3L) {
			currentThumb = ImageLoader.rotateImage(currentThumb, Sprite.TRANS_ROT270);
			
			//Force image to best fit with a height of thumbHeight
			scaleThumbnail();
		}
	}

	private void pushThumbnail(int row, String filePath, String fileName) {
		if (itemList != null) {
			if (currentThumb != null) {
				itemList.setItemImage(row, currentThumb);
			}
		}
	}

    /**
     * Sets a flag for each descriptor whose first item id is the item's entry id as a decimal string.
     * Flags are only ever set here, so callers must reset them after use.
     */
    private void updateStatusFlags(ItemRecord ti) {
    	for (int i=0; i<descriptors.size(); i++) {
    		PropertyRecord desc = new PropertyRecord((CogObject)descriptors.elementAt(i));
			if (desc.getItemIds()[0].equals(Long.toString(ti.getObjectId()))) {
				if (session.getQueuedType(desc.getObjectId()) == 3) { 
					authenticatingFlag = true;
				} else {
		    		waitingFlag = true;
		    	}
    		}
		}
	}

    /**
     * Queues an event for the loader thread.
     * @param nv event to queue
     */
    public void enqueue(NamedValue nv) {
        // Null events are ignored, as are all events when no queue exists.
        if (nv != null && null != messageQueue) {
           messageQueue.enqueue(nv);
        }
    }
    void reloadLists() {
        // Cache all of the MediaItem and Descriptor objects
        mediaItems = session.getObjectsOfType(113L);
        descriptors = session.getObjectsOfType(115L);
    }
    public void pollQueue(int nValue) {        
        try {
            // An interrupt ends the wait silently.
            messageQueue.waitForItems(nValue);
        } catch (InterruptedException ex) {
        }
    }
    public void flushQueue() {
        // Flush the queued requests
        messageQueue.clear(); 
    }

	private void clearCaches() {
		//Release Descriptors and Media Items
		mediaItems = null;
		descriptors = null;
		System.gc();
	}
    
    public void shutdown() {
        if (null != messageQueue) {
            messageQueue.clear();
            // Pending messages are dropped before the signal is pushed.
            messageQueue.pushSignal();
        }
    }
}
