/*
 * Draws a paged, scrolling list of ListItem rows on a canvas, with optional left icons and tick
 * marks, right-hand images, a scrollbar, and a hint box when no rows are shown. The constructor
 * calls layout, which derives row height, icon sizes and text widths from the list rectangle.
 * paint works out the visible page from selectedIndex, optionally lets a background painter draw
 * first, and then renders each row. Key presses go through handleAction, which moves the selection
 * with wrap-around or routes the back, action and select commands to commandAction. When a request
 * queue is set, crossing a multiple of ten resets icons for blocks of ten items and withdraws
 * their queued requests.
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

public class ItemListCanvas extends Canvas implements CommandListener, PaintableScreen {
   /**
    * Shared generic icon that loadImages gives to items of kind 0.
    */
   protected static Image fileIcon = SnapMIDlet.loadImage("/resources/file.png");
   public static final String fileSeparator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
   public int iconHeight;
   public int iconWidth;
   public static int padding;
   public String emptyText;
   /**
    * Rows per page. layout divides the list height by it, so it must be positive.
    */
   public int itemsPerPage;
   public static int scrollbarWidth;
   Image tickIcon;
   public static int gap;
   /**
    * Delay in milliseconds before the next animation frame. The static block sets 25, but every
    * constructor overwrites it with 1 or 10 depending on the platform id.
    */
   private static int scrollDelay;
   protected static Image videoIcon;
   protected PaintableScreen painter;
   public int canvasHeight;
   public int canvasWidth;
   int listHeight;
   int listWidth;
   int originX;
   int originY;
   /**
    * Absolute index of the focused item. paint pulls it back to size-1, which makes it -1 once an
    * empty list is painted.
    */
   public int selectedIndex = 0;
   boolean showLeftIcon;
   boolean showRightIcon;
   protected int textAlign;
   RepaintTask repaintTask;
   Timer repaintTimer;
   boolean empty;
   /**
    * First item of the current page, recomputed from selectedIndex on every paint.
    */
   int topIndex;
   int iconPadY;
   private Font listFont;
   private Font titleFont;
   Vector items;
   public Command backCommand;
   protected int textWidth;
   private static String emptyValue;
   int rowHeight;
   int textMaxWidth;
   int textLeft;
   /**
    * Item count after the last addItem, used to detect when the list crosses one page.
    */
   int previousCount;
   int tickX;
   int tickY;
   private boolean wrapScroll;
   public Command actionCommand;
   int rightIconX;
   /**
    * Row of the selection within the page, from 0 to itemsPerPage-1.
    */
   int pageRow = 0;
   private boolean animating;
   public static Font plainFont;
   public static Font boldFont;
   protected RequestQueue requestQueue;
   int fontHeight;
   /**
    * Frame counter for the flash animation. setAnimating starts it at 2 and paint ends the
    * animation at 4.
    */
   int animStep;
   private int anchorX;
   private int flashWidth;
   private int anchorY;
   private int flashHeight;

   /**
    * Uses the given origin but lets layout size the list from the canvas.
    */
   public ItemListCanvas(String title, int rows, int x, int y, boolean leftIcon, boolean rightIcon) {
      this(title, x, y, -1, -1, rows, leftIcon, rightIcon);
   }

   public ItemListCanvas(String title, int rows, boolean leftIcon, boolean rightIcon) {
      this(title, -1, -1, -1, -1, rows, leftIcon, rightIcon);
   }

   /**
    * A value of -1 for x, y, width or height means the default; see layout.
    */
   public ItemListCanvas(String title, int x, int y, int width, int height, int rows, boolean leftIcon, boolean rightIcon) {
      super();
      this.topIndex = 0;
      this.items = new Vector();
      this.originX = 0;
      this.originY = 0;
      this.listWidth = 0;
      this.listHeight = 0;
      this.animStep = 1;
      this.textLeft = 2;
      this.fontHeight = 0;
      this.previousCount = 0;
      this.tickIcon = SnapMIDlet.loadImage("/resources/tick.png");
      this.listFont = ListItem.getDefaultFont();
      this.titleFont = ListItem.getDefaultFont();
      this.backCommand = new Command("", Command.ITEM, 1);
      this.actionCommand = new Command("", Command.ITEM, 1);
      this.emptyText = SnapMIDlet.bundle.getString("noitems");
      this.iconHeight = 22;
      this.iconWidth = 28;
      this.itemsPerPage = 5;
      this.animating = false;
      this.wrapScroll = false;
      this.textWidth = 0;
      this.flashWidth = 0;
      this.flashHeight = 0;
      this.anchorX = 0;
      this.anchorY = 0;
      this.textAlign = 0;
      this.requestQueue = null;
      this.painter = null;
      this.repaintTask = null;
      this.repaintTimer = new Timer();
      this.setTitle(title);
      this.itemsPerPage = rows;
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.showLeftIcon = leftIcon;
      this.showRightIcon = rightIcon;
      // layout reads the canvas size and both icon flags, so it must run after they are set.
      this.layout(x, y, width, height, rows);
      this.empty = false;
      this.animating = false;
      // This overwrites the static scrollDelay, so the most recently constructed list sets the
      // animation pace for all instances.
      if(SyncService.getPlatformId() == 2) {
         scrollDelay = 1;
      } else {
         scrollDelay = 10;
      }

      this.painter = null;
      this.textAlign = 0;
   }

   public void paintDisplayable(Graphics graphics, Displayable displayable) {
      this.paint(graphics);
   }

   public void addItemImage(int index, Image image) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).addImage(image);
         if(this.isVisible(index)) {
            this.repaint();
         }
      }

   }

   /**
    * Widths change only when the count crosses itemsPerPage. With 5 per page, adding the 6th item
    * narrows the text and moves the right icon left by scrollbarWidth to make room for the
    * scrollbar.
    */
   public int addItem(ListItem item) {
      this.items.addElement(item);
      if(this.items.size() > this.itemsPerPage) {
         if(this.previousCount <= this.itemsPerPage) {
            this.textMaxWidth = this.listWidth - scrollbarWidth - 4;
            this.rightIconX = this.listWidth - scrollbarWidth - 5 - this.iconHeight;
         }
      } else if(this.previousCount > this.itemsPerPage) {
         this.textMaxWidth = this.listWidth - 4;
         this.rightIconX = this.listWidth - 5 - this.iconHeight;
      }

      this.empty = false;
      this.previousCount = this.items.size();
      // Vector.indexOf returns the first equal element, so adding the same object twice returns
      // the earlier position.
      return this.items.indexOf(item);
   }

   private void cacheFontHeight(Graphics graphics) {
      // The height is cached from whatever font the Graphics holds at the first paint, and later
      // font changes do not update it.
      if(this.fontHeight == 0) {
         this.fontHeight = graphics.getFont().getHeight();
      }

   }

   void clampFocus() {
      // Example: selectedIndex 7 with 5 per page gives pageRow 2. Indexes below a page are used as
      // they are, and negative ones become 0.
      this.pageRow = this.selectedIndex < 0?0:this.selectedIndex;
      this.pageRow = this.selectedIndex > this.itemsPerPage - 1?this.selectedIndex % this.itemsPerPage:this.pageRow;
   }

   void alignTopIndex() {
      // Rounds down to a page boundary: selectedIndex 7 with 5 per page gives topIndex 5, and a
      // negative index gives 0.
      this.topIndex = this.selectedIndex < 0?0:this.selectedIndex;
      this.topIndex = this.topIndex / this.itemsPerPage * this.itemsPerPage;
   }

   public int rowY(int row) {
      // Splits the usable height into six equal bands, and row 6 or above maps to the bottom.
      // Example: a 240x320 canvas gives 307 usable, so row 2 is at 51*2+5 = 107.
      int usableHeight = this.canvasHeight - this.canvasWidth / 28 - 5;
      return row < 6?usableHeight / 6 * row + 5:usableHeight + 5;
   }

   /**
    * Works on a block of at most ten items starting at from, where a negative from means the last
    * ten. Example: with 25 items, from -5 covers 15 to 24. It clears the icon of each kind-0 item
    * in the block.
    */
   public void preloadImages(int from) {
      int start = from;
      if(start < 0) {
         start = this.items.size() - 10;
      }

      if(start < 0) {
         start = 0;
      }

      int end = start + 10;
      if(end > this.items.size()) {
         end = this.items.size();
      }

      for(; start < end; ++start) {
         if(((ListItem)this.items.elementAt(start)).getKind() == 0) {
            ((ListItem)this.items.elementAt(start)).setIcon((Image)null);
         }
      }

   }

   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Invalid indexes are ignored. Neither selectedIndex nor previousCount is adjusted here, and
    * paint later clamps the selection.
    */
   public void removeItem(int index) {
      if(this.isValidIndex(index)) {
         this.items.removeElementAt(index);
      }

      if(this.items.size() == 0) {
         this.empty = true;
      }

   }

   public void clearItems() {
      this.selectedIndex = 0;
      this.items.removeAllElements();
      this.empty = true;
   }

   private void drawHintBox(Graphics graphics, String text) {
      // Centres one line of text in a rounded box in the middle of the list. It also sets
      // textMaxWidth to listWidth-5, which later selection highlights then use.
      int boxY = this.originY + (this.listHeight >> 1) + gap;
      this.textMaxWidth = this.listWidth - 5;
      graphics.setColor(14540253);
      graphics.fillRoundRect(this.textLeft, boxY, this.textMaxWidth, this.rowHeight, 6, 6);
      graphics.setColor(0);
      graphics.drawRoundRect(this.textLeft, boxY, this.textMaxWidth, this.rowHeight, 6, 6);
      graphics.drawRoundRect(this.textLeft - 1, boxY - 1, this.textMaxWidth + 2, this.rowHeight + 2, 6, 6);
      graphics.drawString(text, this.originX + (this.listWidth - graphics.getFont().stringWidth(text) >> 1), boxY + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
   }

   private void drawRowIcon(Graphics graphics, Image selectedIcon, Image icon, int row) {
      // Both the icon and the tick are skipped when selectedIcon is null or left icons are off.
      // The selected row gets the first image and the other rows get the second.
      if(selectedIcon != null && this.showLeftIcon) {
         int iconY = this.originY + gap + row * this.rowHeight + this.iconPadY;
         if(this.pageRow == row) {
            graphics.drawImage(selectedIcon, this.originX + 4, iconY, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawImage(icon, this.originX + 4, iconY, Graphics.TOP | Graphics.LEFT);
         }

         // row is page-relative, so topIndex is added to reach the underlying item.
         if(this.isChecked(this.topIndex + row)) {
            graphics.drawImage(this.tickIcon, this.originX + 4 + this.tickX, iconY + this.tickY, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   private void drawRightIcon(Graphics graphics, Image image, int row) {
      if(image != null && this.showRightIcon) {
         int iconY = this.originY + row * this.rowHeight + this.iconPadY + gap;
         graphics.drawImage(image, this.originX + this.rightIconX, iconY, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawItemSubtitle(Graphics graphics, String text, int row) {
      if(text != null) {
         Font font = graphics.getFont();
         int textX = this.originX + padding;
         int rowTop = this.originY + row * this.rowHeight + gap;
         int textY;
         // With textAlign 0 the text ends at the right edge of the right-icon column and is
         // centred vertically. Otherwise it starts past the left icon and sits in the lower half
         // of the row.
         if(this.textAlign == 0) {
            // right-aligned against the right icon column
            textX = this.originX + this.rightIconX + this.iconHeight - font.charsWidth(text.toCharArray(), 0, text.length());
            textY = rowTop + (this.rowHeight - this.fontHeight >> 1);
         } else {
            if(this.showLeftIcon) {
               textX += 10 + this.iconWidth;
            } else {
               textX += 8;
            }

            if(SyncService.getDeviceVariant() == 0) {
               textX -= 8;
            }

            textY = rowTop + (this.rowHeight >> 1);
         }

         graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawScrollbar(Graphics graphics) {
      // 8.8 fixed point pixels per item
      int pixelsPerItem = (this.listHeight << 8) / this.items.size();
      int pageSize = this.itemsPerPage * pixelsPerItem;
      int thumbY = pixelsPerItem * this.topIndex >> 8;
      int thumbHeight = pageSize >> 8;
      // Snaps the thumb to the bottom when it would end within 3 pixels of it. Example: listHeight
      // 100, 20 items, 5 per page and topIndex 15 give 1280 per item in 8.8, thumbY 75 and height
      // 25. That leaves a gap of 0, so thumbY becomes 74.
      if(this.listHeight - thumbY - thumbHeight < 3) {
         thumbY = this.listHeight - thumbHeight - 1;
      }

      // Keeps the thumb inside the track if rounding pushed it past the end.
      if(thumbY + thumbHeight > this.listHeight) {
         thumbY = this.listHeight - thumbHeight;
      }

      graphics.setColor(11184810);
      graphics.fillRect(this.originX + this.listWidth - scrollbarWidth + 1, this.originY, scrollbarWidth, this.listHeight + 1);
      graphics.setColor(16777215);
      graphics.fillRect(this.originX + this.listWidth - scrollbarWidth, this.originY + thumbY, scrollbarWidth, thumbHeight);
      graphics.setColor(0);
      graphics.drawRect(this.originX + this.listWidth - scrollbarWidth + 1, this.originY + thumbY, scrollbarWidth - 1, thumbHeight);
   }

   private void drawSelection(Graphics graphics) {
      // Highlights pageRow, so alignTopIndex and clampFocus must already have run in this paint.
      int rowTop = this.originY + this.pageRow * this.rowHeight + gap;
      graphics.setColor(14540253);
      graphics.fillRoundRect(this.textLeft, rowTop, this.textMaxWidth, this.rowHeight - 2, 6, 6);
      graphics.setColor(0);
      graphics.drawRoundRect(this.textLeft, rowTop, this.textMaxWidth, this.rowHeight - 2, 6, 6);
      graphics.drawRoundRect(this.textLeft - 1, rowTop - 1, this.textMaxWidth + 2, this.rowHeight, 6, 6);
   }

   private void drawItemName(Graphics graphics, String text, int row) {
      if(text != null) {
         int textX = this.originX + padding;
         if(this.showLeftIcon) {
            textX += 4 + this.iconWidth;
         } else {
            textX += 2;
         }

         int textY = this.originY + row * this.rowHeight + gap;
         // textAlign 0 centres the name vertically. Other values put it 4 pixels below the row
         // top, leaving the lower half for the subtitle.
         if(this.textAlign == 0) {
            textY += this.rowHeight - this.fontHeight >> 1;
         } else {
            textY += 4;
            if(SyncService.getDeviceVariant() != 0) {
               textX += 2;
            } else {
               textX -= 2;
            }
         }

         graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawFlashArea(Graphics graphics) {
      // The box grows with animStep from the bottom-right corner, 2 pixels in. Example: listWidth
      // 160 gives flashWidth 20, so step 2 draws a box 40 wide and step 3 one 60 wide.
      int width = this.flashWidth * this.animStep;
      int height = this.flashHeight * this.animStep;
      int left = this.originX + this.listWidth - width - 2;
      int top = this.originY + this.listHeight - height - 2;
      // The background painter runs only on the first frame, and later frames draw over it.
      if(this.painter != null && this.animStep == 2) {
         this.painter.paintDisplayable(graphics, this);
      }

      graphics.setClip(left, top, width + 1, height + 1);
      graphics.setColor(16777215);
      graphics.fillRect(left, top, width, height);
      graphics.setColor(0);
      graphics.drawRect(left, top, width, height);
   }

   public String getItemText(int index) {
      // Out-of-range indexes give an empty string here, while getItemDetail and getItemData give
      // null.
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).getAltName():emptyValue;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public int computeRowCount(int divisor) {
      // Example: height 320 and divisor 20 give 11 rows, and computeIconWidth then gives 44/3 =
      // 14.
      return this.getHeight() / divisor - 5;
   }

   public int computeIconWidth(int divisor) {
      return (this.computeRowCount(divisor) << 2) / 3;
   }

   public ListItem getItem(int index) {
      return this.isValidIndex(index)?(ListItem)this.items.elementAt(index):null;
   }

   public Vector getItems() {
      return this.items;
   }

   public Object getItemData(int index) {
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).getUserData():null;
   }

   public int getItemCount() {
      return this.items.size();
   }

   public int getCheckedCount() {
      int count = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         if(this.isChecked(index)) {
            ++count;
         }
      }

      return count;
   }

   public int getRowHeight() {
      return this.rowHeight;
   }

   public Image getItemImage(int index, int imageIndex) {
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).getImage(imageIndex):null;
   }

   public int getFocusedIndex() {
      // Returns -1 for an empty list, otherwise selectedIndex even if paint has not clamped it
      // yet.
      return this.getCount() == 0?-1:this.selectedIndex;
   }

   public int[] getCheckedIndices() {
      int count = 0;

      // The first pass counts to size the array, and the second fills it in ascending index order.
      for(int index = 0; index < this.items.size(); ++index) {
         if(this.isChecked(index)) {
            ++count;
         }
      }

      int[] indices = new int[count];
      int next = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         if(this.isChecked(index)) {
            indices[next++] = index;
         }
      }

      return indices;
   }

   public String getItemValue(int index) {
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).getLabel():emptyValue;
   }

   public String getItemDetail(int index) {
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).getPath():null;
   }

   public boolean isChecked(int index) {
      return this.isValidIndex(index)?((ListItem)this.items.elementAt(index)).isActive():false;
   }

   private final boolean isValidIndex(int index) {
      return index >= 0 && index < this.items.size();
   }

   public void handleAction(int keyCode, boolean repeated) {
      // Held keys keep scrolling up and down, but LEFT, RIGHT and FIRE act only on the first
      // press. commandAction is empty in this class, so these dispatches take effect only where a
      // subclass overrides it.
      switch(this.getGameAction(keyCode)) {
      case UP:
         this.movePrevious(true);
         break;
      case LEFT:
         if(!repeated) {
            this.commandAction(this.backCommand, this);
         }
         break;
      case RIGHT:
         if(!repeated) {
            this.commandAction(this.actionCommand, this);
         }
         break;
      case DOWN:
         this.moveNext(true);
         break;
      case FIRE:
         if(!repeated && this.items.size() != 0) {
            // A label ending in the folder suffix sends actionCommand, the same as RIGHT, and
            // other items send List.SELECT_COMMAND. It reads the item at selectedIndex, which must
            // be in range.
            if(((ListItem)this.items.elementAt(this.selectedIndex)).getLabel().endsWith(FileListScreen.folderSuffix)) {
               this.commandAction(this.actionCommand, this);
            } else {
               this.commandAction(List.SELECT_COMMAND, this);
            }
         }
      }

   }

   public void onItemEvent(int index, boolean value, Displayable displayable) {
   }

   public void moveNext(boolean repaintNow) {
      // Wraps past the last item to 0. On an empty list it also sets 0.
      this.selectedIndex = this.selectedIndex >= this.items.size() - 1?0:this.selectedIndex + 1;
      // Reaching 10, 20 and so on resets the icons of the block behind and loads the new block.
      // Wrapping to 0 gives from -10, which resets the last ten items.
      if(this.requestQueue != null && this.selectedIndex % 10 == 0) {
         this.preloadImages(this.selectedIndex - 10);
         if(repaintNow) {
            this.loadImages(this.selectedIndex);
         }
      }

      if(repaintNow) {
         this.repaint();
      }

   }

   protected void keyPressed(int keyCode) {
      this.handleAction(keyCode, false);
   }

   protected void keyReleased(int keyCode) {
   }

   protected void keyRepeated(int keyCode) {
      this.handleAction(keyCode, true);
   }

   public void movePrevious(boolean repaintNow) {
      int previous = this.selectedIndex;
      // Wraps from 0 to the last item.
      this.selectedIndex = this.selectedIndex <= 0?this.items.size() - 1:this.selectedIndex - 1;
      // Uses the index before the move. Leaving 10 for 9 resets items 10 to 19 and loads 0 to 9,
      // while leaving 0 resets 0 to 9 and loads the last ten.
      if(this.requestQueue != null && previous % 10 == 0) {
         this.preloadImages(previous);
         if(repaintNow) {
            this.loadImages(previous - 10);
         }
      }

      if(repaintNow) {
         this.repaint();
      }

   }

   public void loadImages(int from) {
      // Uses the same block bounds as preloadImages. Each kind-0 item in the block gets fileIcon,
      // and its ItemKey is removed from requestQueue, which must be non-null.
      int start = from;
      if(start < 0) {
         start = this.items.size() - 10;
      }

      if(start < 0) {
         start = 0;
      }

      int end = start + 10;
      if(end > this.items.size()) {
         end = this.items.size();
      }

      // In the usual case the block is walked top to bottom.
      if(this.selectedIndex != end - 1) {
         for(int index = start; index < end; ++index) {
            ListItem item = (ListItem)this.items.elementAt(index);
            if(item.getKind() == 0) {
               item.setIcon(fileIcon);
               this.requestQueue.removeMessage(new ItemKey(index, item.getPath(), item.getLabel(), item.getOrder()));
            }
         }

         return;
      }

      // selection sits at the end of the block: request from the bottom up
      for(int index = end - 1; index >= start; --index) {
         ListItem item = (ListItem)this.items.elementAt(index);
         if(item.getKind() == 0) {
            item.setIcon(fileIcon);
            this.requestQueue.removeMessage(new ItemKey(index, item.getPath(), item.getLabel(), item.getOrder()));
         }
      }

   }

   protected boolean isVisible(int index) {
      // Only indexes on the page starting at topIndex count, so the repaint-on-change setters skip
      // off-page items.
      return index >= this.topIndex && index < this.topIndex + this.itemsPerPage;
   }

   protected void paint(Graphics graphics) {
      if(this.animating) {
         // While animating, each paint draws a single frame and schedules a RepaintTask after
         // scrollDelay. Any pending task is cancelled first, so this method keeps at most one
         // queued. Steps 2 and 3 are frames, and at step 4 the animation ends and the full list is
         // drawn.
         if(this.animStep != 4) {
            if(this.repaintTask != null) {
               this.repaintTask.cancel();
            }

            this.repaintTask = new RepaintTask(this);
            this.repaintTimer.schedule(this.repaintTask, scrollDelay);
            this.drawFlashArea(graphics);
            ++this.animStep;
            return;
         }

         this.animating = false;
         this.animStep = 2;
      }

      if(this.painter != null) {
         this.painter.paintDisplayable(graphics, this);
      }

      // Clamps the selection after removals. On an empty list this yields -1, which alignTopIndex
      // and clampFocus treat as 0.
      if(this.selectedIndex > this.items.size() - 1) {
         this.selectedIndex = this.items.size() - 1;
      }

      this.cacheFontHeight(graphics);
      this.alignTopIndex();
      this.clampFocus();
      graphics.setColor(5592405);
      // Fills an offset rectangle behind the list, then draws the list background and border, and
      // clips the rows to that frame.
      graphics.fillRect(this.originX + 2, this.originY + 2, this.listWidth + 4, this.listHeight + 4);
      graphics.setColor(16777215);
      graphics.fillRect(this.originX - 1, this.originY - 1, this.listWidth + 2, this.listHeight + 2);
      graphics.setColor(0);
      graphics.drawRect(this.originX - 1, this.originY - 1, this.listWidth + 2, this.listHeight + 2);
      graphics.setFont(this.listFont);
      graphics.setClip(this.originX - 1, this.originY - 1, this.listWidth + 2, this.listHeight + 2);
      // The last page can be short: 12 items, 5 per page and topIndex 10 give 2 rows.
      int visibleRows = this.topIndex + this.itemsPerPage > this.items.size()?this.items.size() - this.topIndex:this.itemsPerPage;
      // With wrapScroll, a short last page is shifted back to a full page ending at the selection.
      // Example: with 12 items, selectedIndex 11 gives topIndex 7, with the highlight on the
      // bottom row.
      if(this.wrapScroll && visibleRows < this.itemsPerPage && this.selectedIndex >= this.itemsPerPage) {
         this.topIndex = this.selectedIndex - this.itemsPerPage + 1;
         this.pageRow = this.itemsPerPage - 1;
         visibleRows = this.itemsPerPage;
      }

      if(visibleRows > 0) {
         this.drawSelection(graphics);

         for(int row = 0; row < visibleRows; ++row) {
            ListItem item = (ListItem)this.items.elementAt(this.topIndex + row);
            this.drawRowIcon(graphics, item.getIcon(), item.getScaledIcon(), row);
            int imageCount = item.getImageCount();
            // Items with right-hand images get the narrower textWidth and a subtitle from getLink,
            // while the rest use the full textMaxWidth.
            if(imageCount > 0) {
               this.drawItemName(graphics, item.fitLabel(this.listFont, this.textWidth), row);

               for(int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
                  this.drawRightIcon(graphics, item.getImage(imageIndex), row);
               }

               this.drawItemSubtitle(graphics, item.getLink(), row);
            } else {
               this.drawItemName(graphics, item.fitLabel(this.listFont, this.textMaxWidth), row);
            }
         }

         // The scrollbar is drawn only when the items exceed one page, matching the width reserved
         // in addItem.
         if(this.items.size() > this.itemsPerPage) {
            this.drawScrollbar(graphics);
         }

         return;
      }

      // With no rows, the empty flag chooses the hint. A new list has empty false, so it shows the
      // wait message until clearItems, removeItem or setEmpty sets the flag.
      if(this.empty) {
         this.drawHintBox(graphics, this.emptyText);
      } else {
         this.drawHintBox(graphics, SnapMIDlet.bundle.getString("pleasewaitlist"));
      }
   }

   public void refresh() {
      if(this.requestQueue != null) {
         // Works on the block of ten containing the selection: selectedIndex 23 covers items 20 to
         // 29.
         this.preloadImages(this.selectedIndex / 10 * 10);
         this.loadImages(this.selectedIndex / 10 * 10);
      }

      this.repaint();
   }

   public void setPainter(PaintableScreen painter) {
      this.painter = painter;
   }

   public void setItemText(int index, String text, boolean repaintNow) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setAltName(text);
         if(repaintNow && this.isVisible(index)) {
            this.repaint();
         }
      }

   }

   public void layout(int x, int y, int width, int height, int rows) {
      this.itemsPerPage = rows;
      // Example: a 240x320 canvas with all defaults gives listWidth 240 and listHeight 321. Any
      // explicit value moves the origin up by one and shrinks both sizes by 4.
      this.originX = x != -1?x:0;
      this.originY = y != -1?y:0;
      this.listWidth = width != -1?width:this.canvasWidth - this.originX;
      this.listHeight = height != -1?height:this.canvasHeight - this.originY + 1;
      if(x != -1 || y != -1 || width != -1 || height != -1) {
         --this.originY;
         this.listWidth -= 4;
         this.listHeight -= 4;
      }

      this.textMaxWidth = this.listWidth - 4;
      // Example: listHeight 100 with 5 rows gives rowHeight 20, iconHeight 16, iconWidth 21,
      // iconPadY 2, tickX 15 and tickY 8.
      this.rowHeight = this.listHeight / this.itemsPerPage;
      this.textLeft = this.originX + 2;
      this.iconHeight = this.rowHeight - 4;
      this.iconWidth = this.iconHeight * 4 / 3;
      this.iconPadY = this.rowHeight - this.iconHeight >> 1;
      this.rightIconX = this.listWidth - this.iconHeight - 5;
      this.tickX = (this.iconWidth >> 2) * 3;
      this.tickY = this.iconHeight >> 1;
      // This rescales the current tick image, so every layout call scales the copy left by the
      // previous one.
      this.tickIcon = ImageUtils.scaleImageNearest(this.tickIcon, this.iconWidth >> 1, this.iconHeight >> 1);
      this.flashWidth = this.listWidth >> 3;
      this.flashHeight = this.listHeight >> 3;
      this.textWidth = this.textMaxWidth;
      // Text width stops at the right icon when that icon is shown, and shrinks by the left icon
      // width when that one is shown.
      if(this.showRightIcon) {
         this.textWidth = this.rightIconX;
      }

      if(this.showLeftIcon) {
         this.textWidth -= this.iconWidth;
      }

   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   public void setEmpty(boolean empty) {
      this.empty = empty;
   }

   public void setListFont(Font font) {
      this.listFont = font;
   }

   public void setItemLabel(int index, String label) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setLabel(label);
      }

   }

   public void setItemImage(int index, Image image, boolean repaintNow) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setIcon(image);
         if(this.isVisible(index) && repaintNow) {
            this.repaint();
         }
      }

   }

   public void setItemImageAndRepaint(int index, Image image) {
      this.setItemImage(index, image, true);
   }

   public void setItemData(int index, Object data) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setUserData(data);
      }

   }

   public void setWrapScroll(boolean wrapScroll) {
      this.wrapScroll = wrapScroll;
   }

   public void setItemSideImage(int index, Image image) {
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setImage(image);
         if(this.isVisible(index)) {
            this.repaint();
         }
      }

   }

   public void setAnimating(boolean animating) {
      // Restarts at step 2 with the box at an eighth of the list size. The frames begin with the
      // next paint.
      this.animating = animating;
      this.animStep = 2;
      this.flashWidth = this.listWidth >> 3;
      this.flashHeight = this.listHeight >> 3;
   }

   public void setTickX(int tickX) {
      this.tickX = tickX;
   }

   public void setTickY(int tickY) {
      this.tickY = tickY;
   }

   public int getCount() {
      return this.items.size();
   }

   public void toggleChecked(int index) {
      // Flips the active flag that isChecked, the tick marks and getCheckedIndices all read.
      if(this.isValidIndex(index)) {
         ((ListItem)this.items.elementAt(index)).setActive(!this.isChecked(index));
      }

   }

   static {
      videoIcon = SnapMIDlet.loadImage("/resources/video.png");
      plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      scrollbarWidth = 6;
      gap = 1;
      padding = 2;
      scrollDelay = 25;
      emptyValue = "";
   }
}
