/**
 * Receives the action of a menu item that MenuScreen shows; the item's payload is the listener.
 */
public interface MenuListener {

    /**
     * Called when the user chooses an item of the menu.
     */
    public void onMenuAction(MenuItem item);
}
