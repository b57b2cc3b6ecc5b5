/*
 * Draws a paged, optionally checkable list of ListItem rows inside a framed area of a Canvas, with
 * a scrollbar once the items exceed one page. layout() turns the bounds and page size into row
 * height, image width and text columns, and addItem() narrows the text columns when the scrollbar
 * first appears. paint() derives topIndex and highlightRow from selectedIndex, so navigation only
 * moves selectedIndex and repaints. Key presses become moveUp/moveDown or calls to commandAction.
 * When an imageLoader is set, thumbnails are cleared and requested in blocks of five items as the
 * selection crosses block boundaries.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PagedListCanvas extends Canvas implements CommandListener, ScreenListener {
	public int width;
	public int height;
	/**
	 * Absolute index into items. paint clamps it to the last item, so it becomes -1 once the list
	 * is empty.
	 */
	public int selectedIndex = 0;
	/**
	 * Row within the visible page, from 0 to pageSize-1, where the highlight is drawn; recomputed
	 * on each paint.
	 */
	int highlightRow = 0;
	/**
	 * Index of the first visible item. It is a multiple of pageSize unless fillPage shifts it.
	 */
	int topIndex = 0;
	boolean noItems;
	boolean checkable;
	boolean showImages;
	Vector items = new Vector();
	int checkX, checkY;
	int left = 0, top = 0, areaWidth = 0, areaHeight = 0;
	/**
	 * Animation frame counter. setAnimating sets it to 2, and paint ends the animation when it
	 * reaches 4.
	 */
	int paintPass = 1;
	int textWidth, rowHeight, rowOffset, textX;
	int contentX = 2;
	int fontHeight = 0;
	/**
	 * Item count after the last addItem, used to detect crossing pageSize. Because it starts at
	 * 10, with a pageSize below 10 the first add resets the widths to their no-scrollbar values.
	 */
	int previousCount = 10;
	public int extraFlag = 0;

	public static Image placeholderImage = ShoZu.loadImage("/resources/ThumbnailPlaceholder.png"), videoImage = ShoZu.loadImage("/resources/Video.png"), scaledTick = null;
	public static Image tickImage;
	public static Font smallPlainFont, smallBoldFont, plainFont, boldFont;
	protected Font font = ListItem.getTextFont();
	/**
	 * Empty-label commands passed to commandAction by handleKey for RIGHT, LEFT and the back key.
	 */
	public Command leftCommand = new Command("", Command.ITEM, 1);
	public Command rightCommand = new Command("", Command.ITEM, 1);
	public Command backCommand = new Command("", Command.ITEM, 1);
	public static final String fileSeparator;
	
	public String noItemsText = ShoZu.localizer.getString("noitems");
	public int itemHeight = 22;
    public int imageWidth = 28;
    public int thumbHeight = 22;
    public int labelWidth = 22;
    public static int scrollbarWidth;
    public int pageSize = 5;
    public int rowPadTop = 1;
    public int textInset = 2;
    private boolean animating = false;
    private boolean fillPage = false;
    protected int labelMaxX = 0;
    private int cursorWidth = 0, cursorHeight = 0;
    protected int textAlign = 0;
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it.
     */
    private static int animationDelay;
    protected ThumbnailLoader imageLoader = null;
    protected ScreenListener overlay = null;
    private static String emptyString;
    
    /**
     * Only the latest scheduled task is kept; each animated paint cancels the previous one before
     * scheduling a new one.
     */
    RepaintTask animationTask = null; 
    Timer animationTimer = new Timer();
    
    static {
    	tickImage = null;
		if (CogSyncService.getDeviceType() == 10)
			tickImage = ShoZu.loadImage("/resources/tick_moto.png");
		else
			tickImage = ShoZu.loadImage("/resources/tick.png");
    	
    	smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Falls back to "/" when the platform does not define the property.
        fileSeparator = System.getProperty("file.separator") != null? System.getProperty("file.separator") : "/";
        scrollbarWidth = 6;
        animationDelay = 25;
        emptyString = "";
    }
    
    public void setNoItems(boolean noitems)
    {
    	this.noItems = noitems;
    }
    
    /**
     * A value of -1 for x, y, width or height makes layout use the canvas default for that value.
     * The width and height fields hold the full canvas size, minus 40 px on device type 14, before
     * layout reads them.
     */
    public PagedListCanvas(String title, int x, int y, int width, int height, int pageSize, boolean checkable, boolean showImages) {        
    	this.setTitle(title);
		this.pageSize = pageSize;
        this.width = getWidth();
        this.height = getHeight();
        
        if (CogSyncService.getDeviceType() == 14)
        	this.height -= 40;
        
        this.checkable = checkable;
        this.showImages = showImages;
        this.layout(x, y, width, height, pageSize);
        this.noItems = false;
        this.animating = false;
        
        // The delay is in milliseconds, as Timer.schedule expects.
        if (CogSyncService.getDeviceType() != 2 
        	&& CogSyncService.getDeviceType() != 17)
        	animationDelay = 10;
        else
        	animationDelay = 1;
        this.overlay= null;
        this.textAlign = 0;
    }
    
    
    public PagedListCanvas(String title, int pageSize, boolean checkable, boolean showImages) {
        this(title, -1, -1, -1, -1, pageSize, checkable, showImages);
	}

	public PagedListCanvas(String title, int pageSize, int x, int y, boolean checkable, boolean showImages) {
		this(title, x,y,-1,-1,pageSize, checkable, showImages);
	}
    
	public void setOverlay(ScreenListener overlay) {
		this.overlay = overlay;
	}
	
	/**
	 * Example: an area 200 high with pageSize 5 gives rowHeight 40, itemHeight 36, imageWidth 48
	 * (4:3) and rowOffset 2, which centres the item in its row. On a 240-wide area, textX is
	 * 240-36-4 = 200, the left edge of the label column.
	 */
	public void layout(int x, int y, int width, int height, int pageSize) {
		this.pageSize = pageSize;
		
        this.left = x != -1 ? x : 0;
        this.top = y != -1 ? y : 0;
        this.areaWidth = width != -1 ? width : this.width - this.left;
        this.areaHeight = height != -1 ? height : this.height - this.top + 1;
        // Explicit bounds leave room for the frame and its shadow
        if (x != -1 || y != -1 || width != -1 || height != -1) {
        	this.top--;
        	this.areaWidth -= 4;
        	this.areaHeight -= 4;
        }
        this.textWidth = this.areaWidth - 4; 
		// Integer division; a pageSize of 0 throws ArithmeticException here.
		this.rowHeight = this.areaHeight / (this.pageSize);
		this.contentX = this.left + 2;
		this.itemHeight = this.rowHeight - 4;
		this.imageWidth = this.itemHeight * 4 / 3;
        this.thumbHeight = this.itemHeight;
        this.labelWidth = this.itemHeight;
        this.rowOffset = (this.rowHeight - this.itemHeight) >> 1;
        this.textX = this.areaWidth - this.labelWidth - 4;
        
        if (CogSyncService.getDeviceType() == 10) {
        	this.checkX = this.imageWidth * 2 / 3;
        	this.checkY = this.itemHeight >> 1;
        }
        else
        {
        	this.checkX = this.imageWidth >> 2;
        	// checkX becomes three times a quarter of imageWidth, e.g. 48 gives 12 and then 36,
        	// placing the tick in the right part of the icon.
        	this.checkX = (this.checkX << 1) + this.checkX;
        	this.checkY = this.itemHeight >> 1;
        	// scaledTick is static, so the last layout of any instance sets the tick size used by
        	// all of them.
        	scaledTick = ImageLoader.resizeImage(tickImage, this.imageWidth >> 1, this.itemHeight >> 1, false);
        }
        // The animation box grows in steps of one eighth of the area.
        this.cursorWidth = this.areaWidth >> 3;
        this.cursorHeight = this.areaHeight >> 3;
        
        // labelMaxX is the width left for names on rows with thumbnails. With images shown it ends
        // at the label column, and checkable lists also lose the icon column.
        this.labelMaxX = this.textWidth;
        if (this.showImages) 
        	this.labelMaxX = this.textX;
        if (this.checkable) 
        	this.labelMaxX -= this.imageWidth;
        
        if (CogSyncService.getDeviceType() == 1) {
        	this.textX += 4;
        }
	}
	   
	public void setFillPage(boolean fillPage) {
		this.fillPage = fillPage;
	}
	
    /**
     * Restarts the entry animation; the next two paints draw only the growing box.
     */
    public void setAnimating(boolean animating) {
    	this.animating = animating;
    	paintPass = 2;
    	this.cursorWidth = this.areaWidth >> 3;
        this.cursorHeight = this.areaHeight >> 3;
    }
    public int computeRowHeight(int pageSize) {
    	// Example: a canvas 320 high with pageSize 5 gives 64-5 = 59, and computeImageWidth gives
    	// 59*4/3 = 78.
    	return ((super.getHeight()) / pageSize) - 5;
	}
    public int computeImageWidth(int pageSize) {
    	int rowHeight = computeRowHeight(pageSize);
    	return ((rowHeight << 2) / 3);
    }
    public int computeOffsetY(int pageSize) {
    	// Returns a y position that would be an offset between pageSize*height and the actual screen height
    	int availableHeight = this.height - (this.width / 28) - 5;
    	if (pageSize < 6)
    		return ((availableHeight / 6) * pageSize) + 5;
    	else
    		return availableHeight + 5;
    }
    public int getRowHeight() {
    	return this.rowHeight;
    }
    public void setCheckX(int checkX) {
    	this.checkX = checkX;
    }
    public void setCheckY(int checkY) {
    	this.checkY = checkY;
    }
    public void setFont(Font font) {
    	this.font = font;
    }
    public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}
    public int getSelectedIndexOrMinusOne() {
    	if (countItems() == 0)
    		return -1;
    	else
    		return this.selectedIndex;
    }
    /**
     * selectedIndex is not adjusted here; the next paint clamps it into range.
     */
    public void removeItem(int index) {
    	if (isValidIndex(index))
    		this.items.removeElementAt(index);
    	
    	if (this.items.size() == 0)
    		this.noItems = true;
    }
    
    public Vector getItems() {
    	return this.items;
    }
    public int getSelectedIndex() {
		return this.selectedIndex;
	}
    public void setItemData(int index, Object data) {
    	if (this.isValidIndex(index))
    		((ListItem) this.items.elementAt(index)).setTag(data);
    }
    public void setItemLabel(int index, String label, boolean repaint) {
    	if (this.isValidIndex(index)) {
    		ListItem item = ((ListItem) this.items.elementAt(index));
    		item.setDisplayName(label);
    		if (repaint && isVisible(index))
    			repaint();
    	}
    }
    public Object getItemData(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).getTag() : null;
    }
    public String getItemPath(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).getPath() : null;
    }
    public void toggleItemSelected(int index) {
    	if (this.isValidIndex(index))
    		((ListItem) this.items.elementAt(index)).setSelected(!isItemSelected(index));
    }
    public int getItemCount() {
    	return this.items.size();
    }
    public int countSelected() {
    	int count = 0;
    	for(int i = 0; i < this.items.size(); i++) {
    		if (this.isItemSelected(i))
        		count++;
    	}
    	return count;
	}
    /**
     * The first pass counts the selected items so the array is sized exactly. The second pass
     * fills it in ascending index order.
     */
    public int[] getSelectedIndices() {
    	int count = 0, x = 0;
    	for(int i = 0; i < this.items.size(); i++) {
    		if (this.isItemSelected(i))
        		count++;
    	}
    	int[] selected = new int[count];
    	for(int i = 0; i < this.items.size(); i++) {
    		if (this.isItemSelected(i))
    			selected[x++] = i;
    	}
    	return selected;
	}
    public boolean isItemSelected(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).isSelected() : false;
    }
    
    public boolean containsMediaType(int mediaType, int[] indices) {
		// Any bad index or a null array ends the search as false rather than throwing.
		try {
			if (indices.length > 0) 
				for(int i = 0; i < indices.length; i++) {
					// Compares the item's mediaType field directly; a negative or too-large index
					// throws and is swallowed by the catch.
					if (((ListItem) items.elementAt(indices[i])).mediaType == mediaType)
						return true;
				}
		} catch (Throwable t) {}
		
		return false;
    }
    
    public int countItems() {
    	return this.items.size();
	}
    public String getItemLabel(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).getName() : PagedListCanvas.emptyString;  	
    }
    public String getItemDetail(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).getDisplayName() : PagedListCanvas.emptyString; 
    }
    /**
     * Example: with pageSize 5 and previousCount 5, adding the sixth item reserves scrollbarWidth
     * in textWidth and textX. Removing items back below the page and adding again restores the
     * widths. The return value is indexOf, the first position of that object, so an item added
     * twice reports its earlier index.
     */
    public int addItem(ListItem item) {
    	this.items.addElement(item);
    	
    	// Make room for the scrollbar once the list no longer fits on one page
    	if (this.items.size() > this.pageSize) {
    		if (previousCount <= this.pageSize) {
    			this.textWidth = areaWidth - scrollbarWidth - 4;
	    		this.textX = areaWidth - scrollbarWidth - 4  - labelWidth;
	    		if (this.showImages) 
	    			this.labelMaxX = this.textX;
	    		if (this.checkable) 
		        	this.labelMaxX -= this.imageWidth;
    		}
    	} else if (previousCount > this.pageSize) {
    		this.textWidth = this.areaWidth - 4; 
    		this.textX = areaWidth - 4  - labelWidth;
    		if (this.showImages) 
    			this.labelMaxX = this.textX;
    		if (this.checkable) 
	        	this.labelMaxX -= this.imageWidth;
    	}
    	this.noItems = false;
    	// A list painted while empty holds -1; its first item is selected at once, not only at
    	// the next paint, so a select before that opens it.
    	if (this.selectedIndex == -1)
    		this.selectedIndex = 0;
    	previousCount = this.items.size(); 
    	return this.items.indexOf(item);
    }
    
    public void setItemImage(int index, Image image) {
    	this.setItemImage(index, image, true);
    }
    public void setItemImage(int index, Image image, boolean repaint) {
    	if (this.isValidIndex(index)) {
            
    		((ListItem) this.items.elementAt(index)).setIcon(image);
            
            // Repaints only when the item is on the visible page and the caller asks for it.
            if (this.isVisible(index) && repaint) repaint();
    	}
    }
    
    public void setItemSelectedIcon(int index, Image image) {
    	if (this.isValidIndex(index)) {
    		((ListItem) this.items.elementAt(index)).setFirstImage(image);
    		if (this.isVisible(index)) repaint();
    	}
    }
    
    public ListItem getItem(int index) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)) : null;
    }
    
    public Image getItemThumbnail(int index, int thumb) {
    	return this.isValidIndex(index) ? ((ListItem) this.items.elementAt(index)).getImage(thumb) : null;
    }
    public final boolean isValidIndex(final int index) {
    	return (index >= 0 && index < this.items.size());
    }
    public void setItemSubtitle(int index, String subtitle) {
    	if (this.isValidIndex(index)) {
    		((ListItem) this.items.elementAt(index)).setSubtitle(subtitle);
    	
    	}
    }
    
    /**
     * Setting noItems makes paint show noItemsText instead of the loading message.
     */
    public void clearItems() {
        this.selectedIndex = 0;
        this.items.removeAllElements();
        this.noItems = true;
    }
    
    // Draws the growing box shown while the list is animating in
    private void drawCursor(Graphics g) {
    	// The box grows with paintPass, e.g. 2/8 and then 3/8 of the area, anchored at the
    	// bottom-right corner.
    	int cw = this.cursorWidth * this.paintPass;
    	int ch = this.cursorHeight * this.paintPass;
    	int cx = this.left + this.areaWidth - cw - 2;
    	int cy = this.top + this.areaHeight - ch - 2;
    	                           
    	// The overlay is drawn only on the first animation frame.
    	if (overlay != null && paintPass == 2)
    		overlay.paint2(g, this);

    	
	    g.setClip(cx, cy, cw + 1, ch + 1);
    	g.setColor(0xffffff);
    	g.fillRect(cx, cy, cw, ch);
    	
    	g.setColor(0);
    	g.drawRect(cx, cy, cw, ch);
    }
    
    /**
     * Lets this canvas act as a ScreenListener overlay drawn by another screen.
     */
    public void paint2(Graphics g, Displayable d) {
    	paint(g);
    }
    public void handleKey(int keyCode, boolean repeat, Displayable d) { }

	protected void paint(Graphics g) {
        // While animating, each paint draws one box frame and schedules a RepaintTask after
        // animationDelay, returning before the list is drawn. On pass 4 the animation ends and the
        // list paints normally.
        if (this.animating) {
        	if (paintPass != 4) {
        		if (this.animationTask != null) this.animationTask.cancel(); 
        		this.animationTask = new RepaintTask(this); 
        		this.animationTimer.schedule(animationTask, animationDelay);
        		this.drawCursor(g);
        		paintPass++;
        		return;
        	} else {
        		this.animating = false;
        		paintPass = 2;
        	}
        }
        
       if (overlay != null)
    	overlay.paint2(g, this);
       
        // Keeps selectedIndex valid after removals; with no items it becomes -1.
        if (selectedIndex > items.size() - 1)
        	selectedIndex = items.size() - 1;
        if (selectedIndex == -1 && items.size() > 0)
        	selectedIndex = 0;
        
        measureFontHeight(g);
        
    	updateTopIndex();
        updateHighlightRow();
		
		// The shadow is filled 2 px down and to the right first, then the white frame covers all
		// of it except its bottom-right edge.
		g.setColor(0x555555);
		g.fillRect(this.left + 2, this.top + 2, this.areaWidth + 4, this.areaHeight + 4);
		
		g.setColor(0xffffff);
		g.fillRect(this.left - 1, this.top - 1, this.areaWidth + 2, this.areaHeight + 2);
		g.setColor(0);
		g.drawRect(this.left - 1, this.top - 1, this.areaWidth + 2, this.areaHeight + 2);
		
		g.setFont(this.font);
		
		g.setClip(this.left - 1, this.top - 1, this.areaWidth + 2, this.areaHeight + 2);
        
        // Example: 12 items, pageSize 5 and topIndex 10 give 2 rows.
        int numItems = (topIndex + pageSize > items.size() ? items.size() - topIndex : pageSize);
		// Example: with 12 items and selection 11, topIndex moves from 10 to 7 and the highlight
		// goes to the last row, so a full page ending at the selection is shown.
		if (this.fillPage && (numItems < pageSize) && (selectedIndex >= pageSize)) {
			this.topIndex = selectedIndex - pageSize + 1;
			highlightRow = pageSize - 1;
			numItems = pageSize;
		}

        if (numItems > 0) {
        	
        	// Draw the highlight layout first
        	drawHighlight(g);
           
	        ListItem item = null;
	        for(int i = 0; i < numItems; i++) {
	            item = (ListItem) this.items.elementAt(topIndex + i);
	            drawItemIcon(g, item.getIcon(), item.getThumbnail(), i);
	            
	            // Rows with thumbnails fit the name to labelMaxX and put the thumbnails and
	            // subtitle in the label column. Other rows use the full textWidth.
	            int thumbnailCount = item.getImageCount();
	            if (thumbnailCount > 0) {
		            drawItemName(g, item.fitText(this.font, this.labelMaxX), i);
		            for(int x = 0; x < thumbnailCount; x++)
		            	drawItemThumbnail(g, item.getImage(x), i);
		            drawItemSubtitle(g, item.getSubtitle(), i);
	            } else 
	            	drawItemName(g, item.fitText(this.font, this.textWidth), i);
	        } 
	        if (items.size() > pageSize)
	        	drawScrollbar(g);        	        	
		 } else if (this.noItems) 
			drawEmptyMessage(g, this.noItemsText);
		 else if (CogSyncService.getDeviceType() != 10)
			drawEmptyMessage(g, ShoZu.localizer.getString("pleasewaitlist"));
		 else
			drawEmptyMessage(g, ShoZu.localizer.getString("waittitle"));
		 
		// Resets the clip to the whole canvas so later drawing is not confined to the frame.
		g.setClip(0,0,this.width,this.height);
    }
    
    /**
     * A negative index means the last five items, e.g. 12 items gives 7..11. Only items of
     * mediaType 0 lose their icon.
     */
    public void clearPendingImages(int index) {
    	if (index < 0) index = items.size() - 5;
    	if (index < 0) index = 0;
    	int endIndex = index + 5;
    	if (endIndex > this.items.size()) endIndex = items.size();
    	
    	for(int i = index; i < endIndex; i++)
    		if (((ListItem) items.elementAt(i)).getMediaType() == 0)
    			((ListItem) items.elementAt(i)).setIcon(null);
    }

    // Thumbnails are requested in blocks of five items
    public void requestThumbnails(int index) {
	   	// Same range rule as clearPendingImages. Callers need imageLoader to be non-null, as
	   	// refresh, moveUp and moveDown check.
	   	if (index < 0) index = items.size() - 5;
	   	if (index < 0) index = 0;
		int endIndex = index + 5;
		if (endIndex > this.items.size()) endIndex = items.size();
		
		ListItem item = null;
		// When the selection is the block's last item, the block is enqueued from the end so that
		// item is queued first.
		if (selectedIndex != endIndex-1) {
			for(int i = index; i < endIndex; i++) {
	    		item = ((ListItem) items.elementAt(i));
	    		if (item.getMediaType() == 0) {
	        		// Store an empty image as a placeholder
	    			item.setIcon(placeholderImage);
	    			
	    			// Passes the item index along with the path, name and size of the item.
	    			imageLoader.enqueue(new NamedValue(i, item.getPath(), item.getName(), item.getSize()));
	    		}
	    	}
		} else
			for(int i = endIndex-1; i >= index; i--) {
	    		item = ((ListItem) items.elementAt(i));
	    		if (item.getMediaType() == 0) {
	        		// Store an empty image as a placeholder
	    			item.setIcon(placeholderImage);
	    			
	    			imageLoader.enqueue(new NamedValue(i, item.getPath(), item.getName(), item.getSize()));
	    		}
	    	}
    }

    /**
     * Uses the start of the selection's block, e.g. selection 7 gives items 5..9.
     */
    public void refresh() {
        if (this.imageLoader != null) {
            clearPendingImages(this.selectedIndex / 5 * 5);
            requestThumbnails(this.selectedIndex / 5 * 5);
        }
        repaint();
    }
    

   /**
    * Wraps from the top to the last item. When the previous selection started a block, that block
    * is cleared and the block before it is requested. Example: with 12 items and selection 0, it
    * clears 0..4 and requests -5, which means items 7..11.
    */
   public void moveUp(boolean request) {
        int pageIndex = selectedIndex;
        selectedIndex = (selectedIndex <= 0 ? items.size() - 1 : selectedIndex - 1);
        if (imageLoader != null && (pageIndex % 5) == 0) {
            clearPendingImages(pageIndex);
            if (request) requestThumbnails(pageIndex - 5);
        }
        
        if (request) 
          repaint();
    }


    /**
     * Wraps from the last item to 0. On reaching a block start, the previous block is cleared and
     * the new one requested; wrapping to 0 clears the last five items.
     */
    public void moveDown(boolean request) {
        selectedIndex = (selectedIndex >= items.size() - 1 ? 0 : selectedIndex + 1);
        if (imageLoader != null && (selectedIndex % 5) == 0) {
            clearPendingImages(selectedIndex - 5);
            if (request) requestThumbnails(selectedIndex);
        }
        
        if (request) 
          repaint();
    }
   
    
    public void handleKey(int keyCode, boolean repeat) {
       
        if (StorageLocations.isSemcDevice()) {
        	// On SEMC devices key -11 acts as back before any game-action mapping.
        	if (keyCode == -11 && !repeat) {
        		commandAction(backCommand, this);
        		return;	
        	}
        }
        
        // UP and DOWN act on repeats too; the command keys act only on the first press.
        switch (getGameAction(keyCode)) {
		
			case UP:	
				moveUp(true);				
				break;
			case DOWN:			
				moveDown(true);
				break;
			case RIGHT:
				if (!repeat) commandAction(rightCommand, this);
				break;
			case LEFT:
				if (!repeat) commandAction(leftCommand, this);
				break;
			case FIRE:
				// FIRE sends List.SELECT_COMMAND, and only when there are items.
				if (!repeat && items.size() != 0)
					commandAction(List.SELECT_COMMAND, this);
				break;
        }
    }

	protected void keyPressed(int keyCode) {
		handleKey(keyCode, false);
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}
	
    /**
     * True for the indices on the page that starts at topIndex.
     */
    protected boolean isVisible(int index) {
    	return (index >= this.topIndex && index < this.topIndex + this.pageSize);
    }
	
	/**
	 * Example: selection 12 with pageSize 5 gives topIndex 10.
	 */
	void updateTopIndex() {
        topIndex = selectedIndex < 0? 0 : selectedIndex;
        topIndex = (topIndex / pageSize) * pageSize; 
	} 
	
	/**
	 * Example: selection 12 gives row 2, and selection 3 stays row 3.
	 */
	void updateHighlightRow() {
        highlightRow = selectedIndex < 0? 0 : selectedIndex;
        highlightRow = (selectedIndex > pageSize - 1 ? selectedIndex % pageSize : highlightRow); 
	} 

	/**
	 * Thumbnails start at the label column; all thumbnails of an item share the same position.
	 */
	private void drawItemThumbnail(Graphics g, Image thumb, int rowNo) {
		if (thumb == null || !showImages) return;
		int y = top + rowNo*rowHeight + rowOffset + rowPadTop;
		
		g.drawImage(thumb, this.left + this.textX, y, Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * Icons are drawn only for checkable lists. The highlighted row uses the icon and the other
	 * rows use the second image, centred in the imageWidth column when narrower.
	 */
	private void drawItemIcon(Graphics g, Image icon, Image selectedIcon, int rowNo) {
		if (icon == null || !this.checkable) return;
		
		int y = top + rowPadTop + rowNo*rowHeight + rowOffset;

		if (this.highlightRow == rowNo) {
			if (icon.getWidth() < this.imageWidth)
				g.drawImage(icon, 4 + this.left + ((this.imageWidth - icon.getWidth()) / 2), y, Graphics.TOP|Graphics.LEFT);
			else
				g.drawImage(icon, this.left + 4, y, Graphics.TOP|Graphics.LEFT);
		} else { 
			if (selectedIcon.getWidth() < this.imageWidth)
				g.drawImage(selectedIcon, 4 + this.left + ((this.imageWidth - icon.getWidth()) / 2), y, Graphics.TOP|Graphics.LEFT);
			else
				g.drawImage(selectedIcon, this.left + 4, y, Graphics.TOP|Graphics.LEFT);
		}
		
		// Tick mark over the icon of checked items
		if (isItemSelected(topIndex + rowNo))
			g.drawImage(scaledTick, this.left + 4 + this.checkX, y + this.checkY, Graphics.TOP|Graphics.LEFT);
	}
	
    
	private void drawItemSubtitle(Graphics g, String subtitle, int rowNo) {
		if (subtitle == null) return;
		
		Font font = g.getFont();
		
		int x = this.left + this.textInset;
		int y = top + rowNo*rowHeight + rowPadTop;
		
		// With textAlign set, the subtitle goes in the lower half of the row, after the icon
		// column.
		if (this.textAlign != 0) {
			if (this.checkable)
				x += 10 + this.imageWidth;
			else
				x += 8;
			if (CogSyncService.getScreenClass() == 0)
				x -= 8;
			y += rowHeight >> 1;
		} else {
			// Right-aligned against the label column
			x = this.left + this.textX + labelWidth - font.charsWidth(subtitle.toCharArray(), 0, subtitle.length()) - 2;
			y += (rowHeight - fontHeight) >> 1;
		}
		
		g.drawString(subtitle, x, y, Graphics.TOP|Graphics.LEFT); 
	}
	private void drawItemName(Graphics g, String name, int rowNo) {
		if (name == null) return;
		
		int x = this.left + this.textInset;
		
		// Add the image pos too
		if (checkable)
			x += 4 + imageWidth;
		else
			x += 2;
		
		// Example with rowHeight 40 and fontHeight 16: centred text adds 12. Otherwise
		// ((20)-16)>>1 plus 2 adds 4, because >> binds looser than minus.
		int y = top + rowPadTop + rowNo*rowHeight;
		
		if (this.textAlign == 0) {
			y += (rowHeight - fontHeight) >> 1;
		} else {
			y += ((rowHeight >> 1) - fontHeight >> 1) + 2;
			
			if (CogSyncService.getScreenClass() == 0)
				x -= 2;
			else
				x += 2;
		}		
				
		g.drawString(name, x, y, Graphics.TOP|Graphics.LEFT); 
	}
	
	/**
	 * Measured once from the Graphics font on the first paint and then kept.
	 */
	private void measureFontHeight(Graphics g) {
		if (fontHeight == 0)
			fontHeight = g.getFont().getHeight();
	}
	
	private void drawEmptyMessage(Graphics g, String emptyMessage) {
		// The message box starts at the vertical middle of the area and is one row high. The text
		// is centred horizontally, as (areaWidth - width) >> 1.
		int y = this.top + (this.areaHeight >> 1) + rowPadTop;
		
		textWidth = this.areaWidth - 5;
		
		g.setColor(0xDDDDDD);
     	g.fillRoundRect(contentX, y, textWidth, rowHeight, 6, 6);
     	g.setColor(0x000000); // border
    	g.drawRoundRect(contentX, y, textWidth, rowHeight, 6, 6);
    	g.drawRoundRect(contentX - 1, y - 1, textWidth + 2, rowHeight + 2, 6, 6);
		g.drawString(emptyMessage, left + (this.areaWidth - g.getFont().stringWidth(emptyMessage) >> 1), y + ((this.rowHeight - fontHeight) / 2) + rowPadTop, Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * Drawn before the row contents, so icons and text sit on top of the highlight.
	 */
	private void drawHighlight(Graphics g) {// Draw the highlight layout
		int y = this.top + highlightRow*rowHeight + rowPadTop;
		
		
		g.setColor(0xDDDDDD);
		g.fillRoundRect(this.contentX, y, this.textWidth, this.rowHeight - 2, 6, 6);
		g.setColor(0x000000); // border
		g.drawRoundRect(contentX, y, textWidth, rowHeight - 2, 6, 6);
		g.drawRoundRect(contentX - 1, y - 1, textWidth + 2, rowHeight, 6, 6);
	}
	
	private void drawScrollbar(Graphics g) {
		// Sizes are kept in 8-bit fixed point
		int scrollHeight = (this.areaHeight << 8) / this.items.size();
		int scrollbarHeight = scrollHeight * pageSize;
		int offsetY = (scrollHeight * topIndex) >> 8;
		int scrollbarY = scrollbarHeight >> 8;
		// A thumb ending less than 3 px from the bottom is pinned 1 px above it, e.g. 150 becomes
		// 149. The next check keeps it inside the area.
		if (this.areaHeight - offsetY - scrollbarY < 3)
			offsetY = this.areaHeight - scrollbarY - 1;
		if (offsetY + scrollbarY > this.areaHeight)
			offsetY = this.areaHeight - scrollbarY;
			
		g.setColor(0xAAAAAA);
		g.fillRect(this.left + (this.areaWidth - scrollbarWidth ) + 1, this.top, scrollbarWidth, this.areaHeight + 1);
		g.setColor(0xFFFFFF);
		g.fillRect(this.left + (this.areaWidth - scrollbarWidth), this.top + offsetY, scrollbarWidth, scrollbarY);
		g.setColor(0);
		g.drawRect(this.left + (this.areaWidth - scrollbarWidth) + 1, this.top + offsetY, scrollbarWidth - 1, scrollbarY);
	}
	
	/**
	 * Does nothing here, and handleKey routes every key command through this method.
	 */
	public void commandAction(Command c, Displayable d) {
	}
}
