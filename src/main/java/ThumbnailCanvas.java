/*
 * Draws a list as a thumbnail strip. The screen is cut into pageSize (4) horizontal bands. The top
 * three form a frame showing the focused item's image at (6,6). The bottom band shows up to four
 * thumbnails, with the focused cell joined to the frame, ticks on checked items, and arrows when
 * other pages exist. LEFT and RIGHT move the focus with wrap-around and call the empty
 * onSelectionChanged hook. FIRE calls commandAction with SELECT_COMMAND; subclasses override both.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ThumbnailCanvas extends PagedListCanvas implements CommandListener{

	public static int defaultColumns = 4;
	public static int thumbAreaWidth = 160;
	public static int gridHeight = 120;
	
	int selectorTop;
	int gridWidth;
	int frameHeight;
	int thumbTop;
	int arrowY;

	public ThumbnailCanvas(String title)
	{
		
		super(title, 5, true, false);

		this.pageSize = 4;
		
		// These statics are overwritten on each construction, so all instances share the latest
		// screen's values.
		thumbAreaWidth = width - 10;
		gridHeight = (height / pageSize) * (pageSize-1);
		gridHeight -= 10;
		
		textWidth = width / pageSize;
		rowHeight = (height / pageSize) - 2;
		
		gridWidth = width;
		// Example: height 320 gives 80-pixel bands, a frame 240 high, the selector at 240,
		// rowHeight 78 and arrowY 180.
		frameHeight = (height / pageSize) * (pageSize-1);
		selectorTop = frameHeight;
		// Centers the thumbnails vertically in the bottom row.
		thumbTop = selectorTop + (rowHeight - itemHeight) / 2;
		arrowY = frameHeight / 4 * 3;
	}

	private void drawArrows(Graphics g) {
		g.setColor(0);
		g.setFont(PagedListCanvas.boldFont);
		// A left arrow appears when the focus is past the first page.
		if (items.size() > pageSize && selectedIndex >= pageSize) {
			g.drawChar('<', 2, selectorTop + (rowHeight >> 1), Graphics.LEFT
					| Graphics.BASELINE);
		}
		// The page count is rounded up: 9 items on 4-column pages give 3 pages, and the right
		// arrow shows unless the focus is on page index 2.
		int pages = Math.abs(items.size() / pageSize);
		if (items.size() % pageSize > 0)
			pages++;
		if (items.size() > pageSize
				&& Math.abs(selectedIndex / pageSize) < pages - 1) {
			g.drawChar('>', width - 7, selectorTop + (rowHeight >> 1),
					Graphics.LEFT | Graphics.BASELINE);
		}
	}

	private void drawCell(Graphics g, Image icon, int col) {
		if (icon == null)
			return;
		// Centers the image in its column: with textWidth 60 and imageWidth 48, column 1 starts at
		// x 67.
		int x = col * textWidth + (textWidth - imageWidth) / 2 + 1;
		g.drawImage(icon, x, thumbTop,
				Graphics.TOP | Graphics.LEFT);

		if (isItemSelected(topIndex + col)) {
			g.drawImage(scaledTick != null ? scaledTick : tickImage, x + checkX, thumbTop + checkY, 
							Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawSelector(Graphics g) {

		int x = highlightRow * textWidth;
		g.setColor(14540253);
		g.fillRoundRect(x, selectorTop, textWidth, rowHeight, 6, 6);

		g.fillRoundRect(0, 0, gridWidth, frameHeight, 6, 6);

		g.setColor(0);
		g.drawRoundRect(1, 1, gridWidth - 2, frameHeight - 2, 6, 6);
		g.drawRoundRect(0, 0, gridWidth, frameHeight, 6, 6);

		g.drawRoundRect(x, selectorTop, textWidth, rowHeight, 6, 6);
		g.drawRoundRect(x + 1, selectorTop - 1, textWidth - 2,
								rowHeight + 2, 6, 6);

		g.setColor(14540253);
		// Drawing over the frame's bottom edge in the fill colour opens the focused cell into the
		// frame above it, like a tab.
		g.drawLine(x + 2, selectorTop, x + textWidth - 2, selectorTop);
		g.drawLine(x + 2, selectorTop - 1, x + textWidth - 2, selectorTop - 1);
		drawArrows(g);
	}

	public void commandAction(Command c, Displayable d) {
		
	}

	void drawHeaderIcon(Graphics g)
	{
		Image img = null;
		
		img = getItemThumbnail(getSelectedIndexOrMinusOne(), 0);

		if (img != null) {
			g.drawImage(img, 6, 6, Graphics.TOP | Graphics.LEFT);
		}		
	}

	public void handleKey(int keyCode, boolean repeat)
	{
		switch(getGameAction(keyCode)){
	        case LEFT:
	        	selectedIndex = ((selectedIndex <= 0) ? (items.size() - 1) : --selectedIndex);
				onSelectionChanged();
	        	repaint();
	            break;
	        case RIGHT:
	        	selectedIndex = ((selectedIndex >= items.size() - 1) ? 0 : ++selectedIndex);
	        	onSelectionChanged();
	        	repaint();
	            break;
	        case FIRE:
	            // Repeats are ignored, so holding FIRE selects once.
	            if (!repeat)
	                commandAction(List.SELECT_COMMAND, this);
	            break;
		}	
	}

	void onSelectionChanged() {
		
	}

	protected void paint(Graphics g) {
		Image img = null;

		// Must run before drawing, because drawSelector and drawCell read highlightRow and
		// topIndex.
		updateTopIndex();
		updateHighlightRow();

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0);
		drawSelector(g);
		
		drawHeaderIcon(g);
		
		// The last page may be partial: with 9 items and topIndex 8, one column is drawn.
		int maxColumns = 
			((topIndex + pageSize) > items.size()) ?
				items.size() - topIndex : pageSize;
		
		for (int i = 0; i < maxColumns; i++ )
		{
			img = ((ListItem)items.elementAt(topIndex + i)).getIcon();
			
			drawCell(g, img, i);						
		}
	}

}
