/*
 * Shows a paged list of the store's non-adult service records of type 1538L, sorted by name, and
 * opens a DestinationForm for the one the user picks. The menu passes itself to that form as its
 * QueueCallback. When the form completes, this list is shown again. Item failures from the form
 * are passed on to the listener given by the caller. Back or cancel, or select with nothing
 * highlighted, calls the listener's onComplete. Entries are loaded once, in the constructor, and
 * the select command is added only when at least one entry was loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PageListMenu extends PagedListCanvas
  implements CommandListener, QueueCallback
{
  // Input choice buttons
  private Command exitCommand = ShoZu.getBackCommand();
  private Command selectCommand = ShoZu.getSelectCommand(); 

  private ShoZu midlet;
  private CogSyncService store = null;
  private DestinationForm pageView = null;
  /**
   * Caller's callback: it gets onComplete when the user leaves this menu, and any item failure
   * forwarded from the detail form.
   */
  private QueueCallback listener = null;

  public PageListMenu(
    ShoZu midlet,
    CogSyncService store, 
    String title,
    QueueCallback listener) 
  {
    super (title, 6, false, false);
    this.midlet = midlet;
    this.store = store;
    this.listener = listener;

    this.noItemsText = ShoZu.localizer.getString("dstnodsts");

    // SEMC devices get the cancel command in place of back; the choice is made before addCommand,
    // so only one of the two is registered.
    if (StorageLocations.isSemcDevice())
      exitCommand = ShoZu.getCancelCommand(); 

    addCommand (exitCommand);
    setCommandListener (this);

    // Both checks below run after loading, which resets the no-items flag itself; with zero
    // entries the empty text is shown and select is never added.
    loadEntries();

    if (countItems() == 0)
      setNoItems(true);

    if (countItems() > 0)
      addCommand (selectCommand);
  }
    
  /**
   * Plain failures reported by the detail form are ignored here.
   */
  public void reportFailure (String msg, int code)
  {
  }

  public void reportItemFailure (Object item, int code)
  {
    // The form reference is dropped before the failure goes up, so the next selection builds a
    // fresh form.
    pageView = null;
    listener.reportItemFailure (item, code);
  }

  public void onComplete()
  {
    // Brings this list back on screen when the detail form finishes.
    midlet.setScreen (this);
    pageView = null;
  }

  private void loadEntries()
  {
    // Clearing first keeps a repeated load from listing entries twice.
    clearItems();
    setNoItems(false);

    // Fetch all account objects
    Vector vec = store.getObjectsOfType (1538L);

    // No objects leaves the list empty; the constructor then turns on the no-items text.
    if (vec == null || vec.size() == 0)
      return;

    ListItem item = null;
    SortableVector items = null;

    // Collect the non-adult accounts
    CogObject obj = null;
    ServiceRecord rec;
    items = new SortableVector();
    for (int i = 0; i < vec.size(); i++)
    {
      obj = (CogObject) vec.elementAt(i);
      rec = new ServiceRecord (obj);
      // Adult records are skipped and never reach the list.
      if (!rec.isAdult())
      {
        item = new ListItem (rec.getName());
        // The object id is kept as a Long tag so that openSelected can look up the record again.
        item.setTag (new Long (rec.getObjectId()));
        item.setTrimAtDot (false);
        items.addElement (item);
      }
    }

    // Sort items
    items.sortByKey (0);

    // Add sorted items to the screen
    int count = items.getCount();
    // When every record was adult, nothing is added and the list stays empty.
    if (count != 0)
    {
      ListItem[] listItems = items.getElements();
      for (int i = 0; i < count; i++)
        addItem (listItems [i]);
    }
  }

  private void openSelected()
  {
    // A result of -1 means nothing is highlighted, which falls to the else branch and leaves the
    // menu like exit does.
    final int selIndex = getSelectedIndexOrMinusOne();
    if (selIndex > -1)
    { 
      Long id = (Long) getItemData (selIndex);
      // The id comes from the Long tag set in loadEntries and is looked up again under the same
      // type.
      CogObject obj = store.findObject (1538L, id.longValue());
      ServiceRecord rec = new ServiceRecord (obj);
      if (rec != null)
      {
        pageView = new DestinationForm (
          midlet,
          store,
          rec, 
          null, 
          this, 
          3840);

        midlet.setScreen (pageView);
      }
    }
    else
      listener.onComplete();
  }

  // Handle application command events
  public void commandAction (Command c, Displayable d)
  {
    // Both the menu's own select command and the platform's List.SELECT_COMMAND open the
    // highlighted entry.
    if (c == selectCommand || c == List.SELECT_COMMAND) 
      openSelected();
    else if (c == exitCommand)
      // Cancel and exit
      listener.onComplete();
  }
}
