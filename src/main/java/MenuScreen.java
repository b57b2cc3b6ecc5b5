import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// basic menu screen showing a tree of menu items

public class MenuScreen extends PagedListCanvas implements CommandListener {

    Display display = null;
    MenuItem currentMenu = null;
    private final Command menuBackCommand = ShoZu.getBackCommand();
    private final Command openCommand = ShoZu.getSelectCommand();

	private Hashtable itemCache = null;
	
    /**
     * Set when a screen payload is shown, so back does not switch to the parent displayable.
     */
    boolean childShown = false;

    public MenuScreen(Display display) {
      super("Untitled", 6, 16, 8, false, false);

      // initialize menu
      this.display = display;
      this.setFont(ListItem.getListFont());

      addCommand(openCommand);
      addCommand(menuBackCommand);
      
    }


    public void show(MenuItem menu) {
      show(menu, true, 0);
    }

    public void show(MenuItem menu, boolean replacePriorEntries) {
      show(menu, replacePriorEntries, 0);
    }

    /**
     * parentRow is the parent's selected row, so a submenu opens that many rows down.
     */
    public void show(MenuItem menu, boolean replacePriorEntries, int parentRow) {
      childShown = false;
      this.currentMenu = menu;
      this.clearItems();

      this.setTitle(menu.getLabel());
      menu.setOwner(this);
      this.display.setCurrent(this);
      this.setCommandListener(this);

      // calculate menu dimensions
      int depthIndent = menu.getDepth()+1;
      int menuHeight = -1;
      int menuWidth = -1;
      int lines = 6;
      // The indent grows with depth. At width 240, depth 0 gives top 8 and left 20, and depth 1
      // gives top 16 and left 40.
      int top = depthIndent * (width/28);
      int startLeft = depthIndent * (width/12);

      // Menus with fewer than 6 entries shrink to fit. Otherwise menuHeight stays -1.
      if (menu.getChildCount() < 6) {
        lines = menu.getChildCount();
        menuHeight = computeOffsetY(lines);

      }

      int pointerY = top;
      int pointerX = startLeft;

      if (lines < 6) {
        if (depthIndent == 1) {
          // ensures options menu lines up with soft keys
          pointerY = this.getHeight() - menuHeight;

        } else {

          // The submenu is clamped so its bottom stays on screen.
          pointerY = top + this.getRowHeight() * parentRow;
          if ((pointerY + menuHeight) > this.getHeight())
            pointerY = this.getHeight() - menuHeight;
        }

      }

      if ((CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17) && overlay == null) {
        // without an overlay the menu fills the screen on these devices
        pointerX = 2;
        pointerY = 2;
        menuHeight = this.getHeight() - 1;
        lines = 6;
      }

      layout(pointerX, pointerY, menuWidth, menuHeight, lines);

      for (int i = 0; i < menu.getChildCount(); i++) {
        MenuItem child = menu.getChild(i);
        ListItem item = new ListItem(child.getLabel());
        if (child.getPayload() instanceof MenuItem) {
                  item.setSubtitle(">");
        }
        item.setTrimAtDot(false);
        addItem(item);
        // fall back to the small font when a label does not fit
        if ((font != smallPlainFont) && (font.stringWidth(child.getLabel()) > labelMaxX)) {
          font = smallPlainFont;
        }
      }

      setNoItems(false);
      setFillPage(true);
      // reset the selection to the first item
      this.selectedIndex = 0;

      this.repaint();

    }

    public void commandAction(Command command, Displayable d) {
      int index = this.getSelectedIndexOrMinusOne();
      // Without a selected child (an empty menu) there is nothing to open, and back still works.
      MenuItem item = index < 0 ? null : (MenuItem)currentMenu.getChildren().elementAt(index);
      if (item != null && (command.equals(openCommand) || command.equals(List.SELECT_COMMAND) || command.equals(rightCommand))) {
        Object payload = item.getPayload();

        if (payload instanceof MenuItem) {
          MenuScreen subScreen = new MenuScreen(display);
          subScreen.setOverlay(this);
          // The selected row is passed so the submenu opens level with it.
          subScreen.show((MenuItem)payload, true, this.selectedIndex);
        } else if ((payload instanceof MenuListener) && (payload instanceof Displayable)){
          // a shown screen is not replaced by the parent on back
          childShown = true;

          // The screen is made current before onMenuAction, so the listener can still switch to
          // another screen. The action waits for that change, which the display may make later,
          // so an alert the listener shows is not covered by it.
          display.setCurrent((Displayable) payload);
          final MenuListener listener = (MenuListener) payload;
          final MenuItem chosen = item;
          display.callSerially(new Runnable() {
            public void run() {
              listener.onMenuAction(chosen);
            }
          });

        } else if (payload instanceof Displayable) {
          // a shown screen is not replaced by the parent on back
          childShown = true;
          display.setCurrent((Displayable) payload);

        }
      } else if (command.equals(menuBackCommand) || command.equals(backCommand) || command.equals(leftCommand)) {
        Object parent = currentMenu.getParent();

        // From a submenu, back returns to the parent menu's owner and clears the selected item's
        // owner.
        if (parent instanceof MenuItem) {
          if (((MenuItem)parent).getOwner() != null) {
            display.setCurrent(((MenuItem)parent).getOwner());
          }
          if (item != null)
            item.setOwner(null);

        } else if (childShown == false) {
          display.setCurrent((Displayable) parent);

        }
      }
    }
}
