import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ThumbnailGridScreen extends ItemListCanvas implements CommandListener{

	public static int defaultColumns = 4;
	public static int thumbAreaWidth = 160;
	public static int thumbAreaHeight = 120;
	
	int selectorTop;
	int gridWidth;
	int gridHeight;
	int thumbTop;
	int arrowY;

	public ThumbnailGridScreen(String title)
	{
		
		super(title, 5, true, false);

		this.itemsPerPage = 4;
		
		thumbAreaHeight = canvasWidth - 10;
		thumbAreaWidth = (canvasHeight / itemsPerPage) * (itemsPerPage-1);
		thumbAreaWidth -= 10;
		
		textMaxWidth = canvasWidth / itemsPerPage;
		rowHeight = (canvasHeight / itemsPerPage) - 2;
		
		gridWidth = canvasWidth;
		gridHeight = (canvasHeight / itemsPerPage) * (itemsPerPage-1);
		selectorTop = gridHeight;
		thumbTop = selectorTop + (rowHeight - iconHeight) / 2;
		arrowY = gridHeight / 4 * 3;
	}

	private void drawArrows(Graphics g) {
		g.setColor(0);
		g.setFont(ItemListCanvas.boldFont);
		if (items.size() > itemsPerPage && selectedIndex >= itemsPerPage) {
			g.drawChar('<', 2, selectorTop + (rowHeight >> 1), Graphics.LEFT
					| Graphics.BASELINE);
		}
		int elements = Math.abs(items.size() / itemsPerPage);
		if (items.size() % itemsPerPage > 0)
			elements++;
		if (items.size() > itemsPerPage
				&& Math.abs(selectedIndex / itemsPerPage) < elements - 1) {
			g.drawChar('>', canvasWidth - 7, selectorTop + (rowHeight >> 1),
					Graphics.LEFT | Graphics.BASELINE);
		}
	}

	private void drawCell(Graphics g, Image icon, int col) {
		if (icon == null)
			return;
		int x = col * textMaxWidth + (textMaxWidth - iconWidth) / 2 + 1;
		g.drawImage(icon, x, thumbTop,
				Graphics.TOP | Graphics.LEFT);

		if (isChecked(topIndex + col)) {
			g.drawImage(tickIcon, x + tickX, thumbTop + tickY, 
							Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawSelector(Graphics g) {

		int x = column * textMaxWidth;
		g.setColor(14540253);
		g.fillRoundRect(x, selectorTop, textMaxWidth, rowHeight, 6, 6);

		g.fillRoundRect(0, 0, gridWidth, gridHeight, 6, 6);

		g.setColor(0);
		g.drawRoundRect(1, 1, gridWidth - 2, gridHeight - 2, 6, 6);
		g.drawRoundRect(0, 0, gridWidth, gridHeight, 6, 6);

		g.drawRoundRect(x, selectorTop, textMaxWidth, rowHeight, 6, 6);
		g.drawRoundRect(x + 1, selectorTop - 1, textMaxWidth - 2,
								rowHeight + 2, 6, 6);

		g.setColor(14540253);
		g.drawLine(x + 2, selectorTop, x + textMaxWidth - 2, selectorTop);
		g.drawLine(x + 2, selectorTop - 1, x + textMaxWidth - 2, selectorTop - 1);
		drawArrows(g);
	}

	public void commandAction(Command arg0, Displayable arg1) {
		
	}

	void drawHeaderIcon(Graphics g)
	{
		Image img = null;
		
		img = getItemImage(getFocusedIndex(), 0);

		if (img != null) {
			g.drawImage(img, 6, 6, Graphics.TOP | Graphics.LEFT);
		}		
	}

	public void handleAction(int action, boolean leftAligned)
	{
		switch(getGameAction(action)){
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
	            if (!leftAligned)
	                commandAction(List.SELECT_COMMAND, this);
	            break;
		}	
	}

	void onSelectionChanged() {
		
	}

	protected void paint(Graphics g) {
		Image img = null;

		alignTopIndex();
		clampFocus();

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0);
		drawSelector(g);
		
		drawHeaderIcon(g);
		
		int maxColumns = 
			((topIndex + itemsPerPage) > items.size()) ?
				items.size() - topIndex : itemsPerPage;
		
		for (int i = 0; i < maxColumns; i++ )
		{
			img = ((ListItem)items.elementAt(topIndex + i)).getIcon();
			
			drawCell(g, img, i);						
		}
	}

}
