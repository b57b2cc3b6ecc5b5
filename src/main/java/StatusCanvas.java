/*
 * Shows the sync engine's status as lines of text and offers a menu with pause or resume,
 * deactivate, about, help and exit. The constructor registers the canvas as an engine listener,
 * and each onResult swaps the pause and resume items to match the engine and rebuilds the text
 * through showStatus. Menu selections are told apart by comparing node labels with resource
 * strings. Browsing and deactivating navigate away and unregister the listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StatusCanvas
    extends ScrollableCanvas
    implements CommandListener, Callback, ItemSelectListener, PaintableScreen
{

    Command browseCommand;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    SyncService engine;
    Font titleFont;
    String errorText;
    Font plainFont;
    int lineHeight2;
    String itemsLabel;
    int charWidth;
    private TreeNode mainMenu;
    static int initFlag = 1;
    Command moreCommand;
    private MenuScreen menuHandler;
    SnapMIDlet midlet;
    private TreeNode pauseItem;
    private TreeNode resumeItem;
    int leftColumn;
    String statusLabel;
    int rightColumn;
    String waitingLabel;
    int spaceWidth;

    public StatusCanvas(SnapMIDlet midlet, SyncService engine)
    {
        super(null, 10, 10, 0, 10);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        // Device variant 0 gets a fixed 6; any other variant uses the bold font's height.
        lineHeight2 = SyncService.getDeviceVariant() == 0 ? 6 : boldFont.getHeight();
        spaceWidth = boldFont.charWidth(' ');
        statusLabel = SnapMIDlet.resources.getString("status");
        waitingLabel = SnapMIDlet.resources.getString("waiting");
        itemsLabel = SnapMIDlet.resources.getString("items");
        errorText = SnapMIDlet.resources.getString("error");
        menuHandler = null;
        mainMenu = null;
        pauseItem = null;
        resumeItem = null;
        this.engine = engine;
        // The listener is registered before initUi, and any exception from initUi is swallowed, so
        // construction always completes.
        engine.addListener(this);
        this.midlet = midlet;
        try
        {
            initUi();
        }
        catch(Exception x)
        {
            return;
        }
    }

    public void onPaint(Graphics g, Displayable element)
    {
        paint(g);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == moreCommand)
        {
            menuHandler.showMenu(mainMenu);
        } else
        if(c == browseCommand)
        {
            midlet.navigate(5, false);
            // Unregistering stops engine results from reaching this canvas after it has been left.
            engine.removeListener(this);
        }
    }

    public void onResult(int status, Object readOnly, Object data)
    {
        // One item is removed and the other added, so the menu offers the action opposite to the
        // engine's current pause state.
        if(engine.isPaused())
        {
            mainMenu.removeChild(pauseItem);
            mainMenu.addChild(resumeItem);
        } else
        {
            mainMenu.removeChild(resumeItem);
            mainMenu.addChild(pauseItem);
        }
        // data must be non-null, since toString is called on it.
        showStatus(status, data.toString());
    }

    public void showStatus(int state, String data)
    {
        // The list is rebuilt from scratch: each label in bold followed by its value in plain font
        // with a leading space; the error pair is added only for state 12.
        clear();
        addText(statusLabel, 0, boldFont, 0);
        addText(" " + buildStateText(), 4, plainFont, 0);
        addText(waitingLabel, 0, boldFont, 0);
        // With 3 queued items this gives " 3" directly followed by itemsLabel, with no space in
        // between.
        addText(" " + engine.getQueueSize() + itemsLabel, 4, plainFont, 0);
        if(state == 12)
        {
            addText(errorText, 0, boldFont, 0);
            addText(" " + data, 4, plainFont, 0);
        }
        repaint();
    }

    private String buildStateText()
    {
        StringBuffer b = new StringBuffer();
        // Paused text takes precedence, then the engine's own state text; the switch maps state
        // codes only when both give nothing. For example, state 5 yields "replicating", states 2
        // to 4 join "nonactivated" and "replicating", and unlisted codes leave the text empty.
        b.append(engine.isPaused() ? SnapMIDlet.resources.getString("paused") : engine.getStateText());
        if(b.length() == 0)
            switch(engine.getState())
            {
            case 1:
            case 6:
            case 8:
            case 9:
                b.append(SnapMIDlet.resources.getString("activated"));
                break;

            case 2:
            case 3:
            case 4:
                b.append(SnapMIDlet.resources.getString("nonactivated"));
                b.append(SnapMIDlet.resources.getString("replicating"));
                break;

            case 5:
                b.append(SnapMIDlet.resources.getString("replicating"));
                break;

            case 12:
                b.append(SnapMIDlet.resources.getString("error"));
                break;
            }
        return b.toString();
    }

    private void initUi()
    {
        browseCommand = new Command(SnapMIDlet.resources.getString("filebrowser"), Command.OK, 1);
        moreCommand = new Command(SnapMIDlet.resources.getString("more"), Command.CANCEL, 2);
        menuHandler = new MenuScreen(midlet.getDisplay());
        menuHandler.setSelectListener(this);
        mainMenu = new TreeNode(this, SnapMIDlet.resources.getString("mainm"), null, null, null);
        // Pause and resume share id 0; only one of them is in the menu at a time.
        pauseItem = new TreeNode(0, null, SnapMIDlet.resources.getString("pause"), null, null, this);
        resumeItem = new TreeNode(0, null, SnapMIDlet.resources.getString("resume"), null, null, this);
        mainMenu.appendChild(new TreeNode(1, null, SnapMIDlet.resources.getString("deactivate"), null, null, this));
        mainMenu.appendChild(new TreeNode(2, null, SnapMIDlet.resources.getString("about"), null, null, this));
        mainMenu.appendChild(new TreeNode(3, null, SnapMIDlet.resources.getString("help"), null, null, this));
        mainMenu.appendChild(new TreeNode(4, null, SnapMIDlet.resources.getString("exit"), null, null, this));
        addCommand(moreCommand);
        addCommand(browseCommand);
        if(!engine.isPaused())
            mainMenu.addChild(pauseItem);
        else
            mainMenu.addChild(resumeItem);
        setCommandListener(this);
        setTitle(SnapMIDlet.resources.getString("rsptitle"));
        charWidth = plainFont.charWidth('a');
        leftColumn = rightColumn = charWidth;
        if(initFlag == 0)
            initFlag = 1;
        // Each space in the error label becomes a colon, so "Sync error" would read "Sync:error".
        errorText = errorText.replace(' ', ':');
        // State data is read only in state 12, where it is shown as the error text.
        showStatus(engine.getState(), engine.getState() == 12 ? engine.getStateData().toString() : "");
    }

    public void onAction(int status, boolean flag, Displayable willAdjust)
    {
    }

    public void onItemSelected(TreeNode selectedNode)
    {
        // Branches are tried in order, and the first one whose resource string equals the selected
        // label is taken.
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("deactivate")))
        {
            midlet.navigate(3, false);
            engine.removeListener(this);
        } else
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("help")))
            midlet.navigate(false, this);
        else
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("pause")))
        {
            engine.pauseWork();
            mainMenu.removeChild(pauseItem);
            mainMenu.addChild(resumeItem);
            // The status is redrawn right away so the paused or running text appears without
            // waiting for the next engine callback.
            refreshStatus();
        } else
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("resume")))
        {
            engine.resumeWork();
            mainMenu.removeChild(resumeItem);
            mainMenu.addChild(pauseItem);
            refreshStatus();
        } else
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("about")))
            SnapMIDlet.showAbout(this);
        else
        if(selectedNode.getLabel().equals(SnapMIDlet.resources.getString("exit")))
            midlet.navigate(false);
    }

    private void refreshStatus()
    {
        showStatus(engine.getState(), engine.getState() == 12 ? engine.getStateData().toString() : "");
    }

    public void onEvent(int status, Object source)
    {
    }

}
