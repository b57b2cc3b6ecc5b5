/*
 * Shows one media file from the file browser. showMedia builds the screen: a video player drawn
 * straight onto this canvas, or a placeholder image updated by a timer task, then text rows for
 * description, capture date and time, tags, size and uploads. Keys and commands then drive
 * playback, step LEFT or RIGHT to the neighbouring file, or return to returnScreen. The ended flag
 * is shared by paint, handleKey and commandAction; false means video is playing, so paint clears
 * around the video instead of drawing the text rows. releaseMedia, called on each exit path, frees
 * the timer, player, stream and connection.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Extends ScrollPanel for the scrolling text rows, and listens for its own commands, screen events
 * and player events.
 */
public class MediaPreviewScreen extends ScrollPanel implements CommandListener,ScreenListener,PlayerListener{

    private Image thumbnail;
    private Player player;
    private VideoControl videoControl;
    Display display;
    Displayable returnScreen;
    ItemRecord metadata;
    int mediaType;
    /**
     * True whenever no video is playing; it starts true and is set false only when the play
     * command runs.
     */
    boolean ended;
    String title;
    String path;
    Command backCommand;
    Command pauseCommand;
    Command playCommand;
    Command optionsCommand;
    /**
     * Created only for non-video files; releaseMedia cancels it and sets it back to null.
     */
    Timer timer;
    /**
     * Opened only on the stream-based video path; releaseMedia closes the stream before this
     * connection.
     */
    StorageConnection source;
    InputStream stream;
    boolean stopped;
    private final FileBrowser owner;


    /**
     * Only stores the arguments; nothing is loaded or laid out until showMedia runs. The widths of
     * the '<' and '>' glyphs that paint draws at the edges are passed to ScrollPanel.
     */
    MediaPreviewScreen(FileBrowser owner,  Display newDisplay, Displayable newReturnScreen, String path, String title, ItemRecord metadata) throws Throwable {
        super(null, PagedListCanvas.plainFont.charWidth('<'), PagedListCanvas.plainFont.charWidth('>'), 0, 5);
        this.owner=owner;
        this.thumbnail = null;
        this.player = null;
        this.videoControl = null;
        this.display = null;
        this.returnScreen = null;
        this.metadata = null;
        this.mediaType = 0;
        this.ended = true;
        this.backCommand = null;
        this.pauseCommand = null;
        this.playCommand = null;
        this.optionsCommand = null;
        this.timer = null;
        this.source = null;
        this.stream = null;
        this.stopped = false;
        this.display = newDisplay;
        this.returnScreen = newReturnScreen;
        this.title = title;
        this.path = path;
        this.metadata = metadata;
    }

    public void showMedia() {
        if ((FileBrowser.getConnector(owner).getDeviceType() == 2) || (FileBrowser.getConnector(owner).getDeviceType() == 17)) {
            // Rounds the selection down to a multiple of five before clearing pending images, e.g.
            // selectedIndex 13 gives 10.
            owner.clearPendingImages((owner.selectedIndex / 5) * 5);
            System.gc();
        }

        owner.height = getHeight();

        mediaType = ListItem.detectMediaType(path);

        //set View/preview title
        if ((FileBrowser.getConnector(owner).getDeviceType() != 15) && (FileBrowser.getConnector(owner).getDeviceType() != 14)) {
            setTitle(title);
        }

        backCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("back"));
        optionsCommand = ShoZu.getOptionsCommand();

        // The empty-labelled positive command and the options command are added only on device
        // types other than 5, 10, 13 and 6; those four types get backCommand near the end instead.
        if ((FileBrowser.getConnector(owner).getDeviceType() != 5) && (FileBrowser.getConnector(owner).getDeviceType() != 10) && (FileBrowser.getConnector(owner).getDeviceType() != 13) && (FileBrowser.getConnector(owner).getDeviceType() != 6)) {
            if (mediaType != 1) {
                addCommand(ShoZu.makePositiveCommand(""));
            }
            addCommand(optionsCommand);
        }

        setCommandListener(this);

        if (mediaType == 1) {
            try {
                // Device type 1 hands the path to Manager as a locator. Every other type opens the
                // file through a StorageConnection and plays it from the input stream as 3GPP
                // video, keeping source and stream open for releaseMedia to close.
                if (FileBrowser.getConnector(owner).getDeviceType() != 1) {
                    // On SEMC devices that use the camera directory, the path is lowercased before
                    // it is opened.
                    if (StorageLocations.isSemcDevice() && StorageLocations.isUsingCameraDir()) {
                        source = (StorageConnection) StorageLocations.openConnection(path.toLowerCase(), StorageLocations.readMode);
                    } else {
                        source = (StorageConnection) StorageLocations.openConnection(path, StorageLocations.readMode);
                    }
                    stream = source.openInputStream();
                    player = Manager.createPlayer(stream, "video/3gpp");
                } else {
                    source = null;
                    player = Manager.createPlayer(path);
                }

                try {
                    //Some players throw here; just continue.
                    player.realize();
                }
                catch (MediaException e) {
                }
                videoControl = (VideoControl) player.getControl("VideoControl");
                // USE_DIRECT_VIDEO with this canvas renders the video over the Canvas itself,
                // which is why paint only fills around it while playing.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                //Center image
                int displayX = 0;
                int displayY = 0;
                int width = videoControl.getSourceWidth();

                // A source width of 0 falls back to the '<' glyph width as the left offset.
                // Example: a canvas 240 wide and a source 176 wide give (240 - 176) >> 1 = 32.
                if (width != 0) {
                    displayX = (getWidth() - width) >> 1;
                } else {
                    displayX = defaultFont.charWidth('<');
                }
                if (displayX < 0) {
                    displayX = 0;
                }

                int height = videoControl.getSourceHeight();

                // Height is centred the same way, then clamped to 0..10: a canvas 320 high and a
                // source 144 high give 88, which is capped to 10.
                if (height > 0) {
                    displayY = (getHeight() - height) >> 1;
                } else {
                    displayY = 0;
                }

                if (displayY < 0) {
                    displayY = 0;
                }

                if (displayY > 10) {
                    displayY = 10;
                }

                // Placement depends on device type: 14 goes full screen, 1 keeps the player's
                // default, 5, 10, 13 and 8 get a fixed y of 50, and all others are centred and
                // sized below.
                if ((FileBrowser.getConnector(owner).getDeviceType() != 5) && (FileBrowser.getConnector(owner).getDeviceType() != 10) && (FileBrowser.getConnector(owner).getDeviceType() != 13) && (FileBrowser.getConnector(owner).getDeviceType() != 8)) {
                    if (FileBrowser.getConnector(owner).getDeviceType() == 14) {
                        videoControl.setDisplayFullScreen(true);
                    } else if (FileBrowser.getConnector(owner).getDeviceType() == 1) {
                    } else {
                        videoControl.setDisplayLocation(displayX, 10);

                        // Keeps at least the bold '<' width free at the left edge, where paint
                        // draws the '<' arrow.
                        if (displayX < PagedListCanvas.boldFont.charWidth('<')) {
                            displayX = PagedListCanvas.boldFont.charWidth('<');

                        }
                        videoControl.setDisplayLocation(displayX, displayY);

                        //Scale image to nearly fill screen
                        int defaultWidth = getWidth() - (displayX * 2);
                        int defaultHeight;

                        if (videoControl.getSourceHeight() > 0) {
                            defaultHeight = videoControl.getSourceHeight();
                            if (defaultHeight > getHeight()) {
                                defaultHeight = getHeight() - 10;
                            }
                        } else {
                            defaultHeight = getHeight() - 10;
                        }
                        // Width leaves the same offset on both sides, e.g. an offset of 32 on a
                        // 240-wide canvas gives 176. Height is the source height, or the canvas
                        // height minus 10 when the source height is unknown or taller than the
                        // canvas.
                        videoControl.setDisplaySize(defaultWidth, defaultHeight);
                    }
                } else {
                    videoControl.setDisplayLocation(displayX, 50);
                }

                // Device type 1 always prefetches. Other types prefetch only for type 13, 2 or 17
                // or on SEMC devices; the rest stay realized until start, which prefetches
                // implicitly.
                if (FileBrowser.getConnector(owner).getDeviceType() != 1) {
                    if ((FileBrowser.getConnector(owner).getDeviceType() == 13) || (FileBrowser.getConnector(owner).getDeviceType() == 2) || (FileBrowser.getConnector(owner).getDeviceType() == 17) || (StorageLocations.isSemcDevice())) {
                        player.prefetch();
                    }
                } else {
                    player.prefetch();
                }
                // The listener is registered last, so a player whose setup threw never reports
                // END_OF_MEDIA to playerUpdate.
                player.addPlayerListener(this);
            } catch (Throwable e) {
                FileBrowser.getConnector(owner).getLogger().log(1, "loadMedia():" + e.toString());
                if (player != null) {
                    try {
                        player.deallocate();
                    } catch (Throwable e1) {
                    }
                    try {
                        player.close();
                    } catch (Throwable e1) {
                    }
                    player = null;
                    System.gc();
                }
            }
            // The play and pause commands are created even when setup failed, so FIRE and the play
            // command still reach commandAction.
            pauseCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("pause"));
            playCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("play"));
            addCommand(playCommand);
            addImage(PagedListCanvas.videoImage, 2);
        } else {
            // Non-video files show the placeholder first. RefreshTask runs once after 100 ms on
            // the timer thread, and releaseMedia cancels the timer if the screen closes sooner.
            timer = new Timer();
            addImage(PagedListCanvas.placeholderImage, 2);
            timer.schedule(new RefreshTask(this), 100);
        }

        if ((FileBrowser.getConnector(owner).getDeviceType() == 5) || (FileBrowser.getConnector(owner).getDeviceType() == 10) || (FileBrowser.getConnector(owner).getDeviceType() == 6)) {
            addCommand(backCommand);
        } else if (FileBrowser.getConnector(owner).getDeviceType() == 13) {
            addCommand(backCommand);
        }
        String tags;
        if (metadata != null) {
            tags = metadata.getDescription();
            if (tags != null) {
                addText(tags, 4, PagedListCanvas.smallPlainFont, 0);
            }
        }
        //Create date taken
        addText(ShoZu.localizer.getString("taken") + ": ", 0, PagedListCanvas.smallBoldFont, 0);
        long d = ImageLoader.readImageStamp(path);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(d));
        // Calendar.MONTH is zero-based, hence the + 1; day, month and year are not zero-padded.
        String dateTakenStr = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
        addText(dateTakenStr, 2, PagedListCanvas.smallPlainFont, 0);
        addText(ShoZu.localizer.getString("at") + ": ", 0, PagedListCanvas.smallBoldFont, 0);

        // Uses the 12-hour HOUR field with no AM/PM marker and no zero-padding, so five past nine
        // shows as 9:5:0.
        String timeTakenStr = cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        addText(timeTakenStr, 2, PagedListCanvas.smallPlainFont, 0);

        int i = 0;
        int indexOf;
        // tags, which held the description above, now takes the tags. When metadata is present,
        // getTags must not return null.
        if ((metadata != null) && !(tags = metadata.getTags()).equals("")) {
            addText(ShoZu.localizer.getString("tagstitle") + ": ", 2, PagedListCanvas.smallBoldFont, 0);
            // Each comma-separated tag becomes its own row, empty ones included: "a,,b" adds "a",
            // "" and "b". A trailing comma adds nothing, because i then equals the length.
            while (i < tags.length()) {
                indexOf = tags.indexOf(',', i);
                if (indexOf == -1) {
                    indexOf = tags.length();
                }
                addText(tags.substring(i, indexOf), 2, PagedListCanvas.smallPlainFont, 0);
                i = indexOf + 1;
            }
        } else {
            addText(ShoZu.localizer.getString("tagstitle") + ": ", 0, PagedListCanvas.smallBoldFont, 0);
            addText("(" + ShoZu.localizer.getString("notags") + ")", 2, PagedListCanvas.smallPlainFont, 0);
        }

        addText(ShoZu.localizer.getString("filesize") + ": ", 0, PagedListCanvas.smallBoldFont, 0);
        // Integer division truncates to whole kilobytes: 1500 bytes shows as 1KB, and anything
        // under 1024 bytes as 0KB.
        String sizeStr = Long.toString(FileStore.fileSize(path) / 1024);
        // Files outside the media roots are labelled as memory card, all others as phone memory.
        if (StorageLocations.isOutsideMediaRoots(path)) {
            sizeStr = sizeStr + "KB " + ShoZu.localizer.getString("memorycard");
        } else {
            sizeStr = sizeStr + "KB " + ShoZu.localizer.getString("phonemem");
        }
        addText(sizeStr, 2, PagedListCanvas.smallPlainFont, 0);

        if (metadata != null) {
            metadata.getUploads();
            addText(ShoZu.localizer.getString("uploads") + ": ", 2, PagedListCanvas.smallBoldFont, 0);
            // Tokens starting with r=, pid= or cid= are hidden; r= is the rotation that
            // loadThumbnail reads.
            String[] tokens = StringUtil.split(metadata.getUploads(), ',');
            for (i = 0; i < tokens.length; i++) {
                if (tokens[i].startsWith("r=") || tokens[i].startsWith("pid=") || tokens[i].startsWith("cid=")) {
                    continue;
                }
                addText(tokens[i], 2, PagedListCanvas.smallPlainFont, 0);
            }
        } else {
            addText(ShoZu.localizer.getString("uploads") + ": ", 0, PagedListCanvas.smallBoldFont, 0);
            addText("(" + ShoZu.localizer.getString("nouploads") + ")", 2, PagedListCanvas.smallPlainFont, 0);
        }

        repaint();
    }

    /**
     * Swaps pause for play on the viewer that FileBrowser holds, stops the player while ignoring
     * MediaException, and marks playback ended so paint shows the text rows again.
     */
    public void onHide() {
        removeCommand(FileBrowser.getViewer(owner).pauseCommand);
        addCommand(FileBrowser.getViewer(owner).playCommand);
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
            ended = true;
        }
    }

    /**
     * Reacts only to END_OF_MEDIA: marks playback ended and puts the play command back. Errors
     * from realize are swallowed, so the command swap always runs.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            ended = true;

            try {
                player.realize();
            } catch (Throwable t) {
            }
            removeCommand(pauseCommand);
            addCommand(playCommand);
        }
    }

    /**
     * Does nothing; key input reaches the two-argument handleKey through keyPressed and
     * keyRepeated.
     */
    public void handleKey(int keyCode, boolean releaseKey, Displayable display) {
    }

    /**
     * Loads imagePath into thumbnail, scaled to a box that leaves room for the side arrows. A
     * canvas 240 wide with a '<' 6 wide gives maxWidth 240 - 12 - 5 = 223 and maxHeight 223 * 3 /
     * 4 = 167. A failed or null load ends with the placeholder image.
     */
    public void loadThumbnail(String imagePath) {
        int maxWidth = getWidth() - (defaultFont.charWidth('<') * 2) - 5, maxHeight = maxWidth * 3 / 4;
        try {
            // Device types 5, 2 and 17 use the cached loader; all other types use loadScaledImage.
            if (FileBrowser.getConnector(owner).getDeviceType() == 5) {
                thumbnail = ImageLoader.loadImageCached(imagePath, maxWidth, maxHeight, true);
            } else if ((FileBrowser.getConnector(owner).getDeviceType() == 2) || (FileBrowser.getConnector(owner).getDeviceType() == 17)) {
                thumbnail = ImageLoader.loadImageCached(imagePath, maxWidth, maxHeight, true);
            } else {
                thumbnail = ImageLoader.loadScaledImage(imagePath, maxWidth, maxHeight);
            }
        } catch (Throwable t) {
            thumbnail = null;
            System.gc();
        }
        if ((metadata != null) && (thumbnail != null)) {
            int rotate = -1;
            String[] tokens = StringUtil.split(metadata.getUploads(), ',');
            for (int i = 0; i < tokens.length; i++) {
                // The uploads token "r=N" maps N of 1, 2 or 3 to a rotation of 90, 180 or 270
                // degrees. Other values, or no token, leave the image unrotated.
                if (tokens[i].startsWith("r=")) {
                    rotate = Integer.parseInt(tokens[i].substring(2));
                    break;
                }
            }
            try {
                if (rotate > -1) {
                    if (rotate == 1) {
                        thumbnail = ImageLoader.rotateImage(thumbnail, Sprite.TRANS_ROT90);
                    } else if (rotate == 2) {
                        thumbnail = ImageLoader.rotateImage(thumbnail, Sprite.TRANS_ROT180);
                    } else if (rotate == 3) {
                        thumbnail = ImageLoader.rotateImage(thumbnail, Sprite.TRANS_ROT270);
                    }
                }
            } // ignore orientation if not supported
            catch (Throwable t) {
                System.gc();
            }
        }
        // Landscape and square images keep the 4:3 height. Portrait ones keep the full width and
        // scale height by their aspect ratio, e.g. 120x160 with maxWidth 223 gives 223 * 160 / 120
        // = 297. A failed resize keeps the unresized image.
        if (thumbnail != null) {
            int defaultHeight = maxHeight;
            if (thumbnail.getHeight() > thumbnail.getWidth()) {
                defaultHeight = maxWidth * thumbnail.getHeight() / thumbnail.getWidth();
            }
            try {
                thumbnail = ImageLoader.resizeImageSafe(thumbnail, maxWidth, defaultHeight);
            } catch (Throwable t) {
                System.gc();
            }
        } else {
            thumbnail = PagedListCanvas.placeholderImage;
        }
    }

    /**
     * While video plays (videoControl set and ended false), the text rows are not drawn; otherwise
     * ScrollPanel paints them.
     */
    protected void paint(Graphics g) {
        if ((videoControl != null) && (ended == false)) {
            // Non-SEMC devices clear the whole canvas. SEMC devices clear only the four strips
            // around the video rectangle, each in its own try, so a failing getter skips just that
            // strip.
            if (StorageLocations.isSemcDevice() == false) {
                g.setColor(0xFFFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            } else {
                g.setColor(0xFFFFFFFF);
                try {
                    g.fillRect(0, 0,
                            getWidth(), videoControl.getDisplayY()); //Top

                } catch (Exception e) {
                }

                try {
                    g.fillRect(0, videoControl.getDisplayY() +
                            videoControl.getDisplayHeight(),
                            getWidth(), getHeight()); //Bottom

                } catch (Exception e) {
                }

                try {
                    g.fillRect(0, 0,
                            videoControl.getDisplayX(), getHeight()); //Left

                } catch (Exception e) {
                }

                try {
                    g.fillRect(videoControl.getDisplayX() +
                            videoControl.getDisplayWidth(), 0,
                            getWidth(), getHeight()); //Right

                } catch (Exception e) {
                }
            }

            // When the browser holds more than one item, '<' and '>' are drawn at mid-height to
            // mark LEFT and RIGHT navigation.
            if (owner.countItems() > 1) {
                g.setFont(PagedListCanvas.plainFont);
                g.setColor(0x000000);
                g.drawChar('<', 0, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar('>', getWidth() - PagedListCanvas.plainFont.charWidth('>'), getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            super.paint(g);
            if (owner.countItems() > 1) {
                g.setFont(PagedListCanvas.plainFont);
                g.setColor(0x000000);
                g.drawChar('<', 0, (getHeight() >> 1) + g.getClipY(), Graphics.TOP | Graphics.LEFT);
                g.drawChar('>', getWidth() - PagedListCanvas.plainFont.charWidth('>') - 5, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * UP and DOWN scroll the text rows. LEFT and RIGHT move the browser selection, free this
     * screen's media, reopen the newly selected file and post ActionEvent(3) to the connector.
     * FIRE toggles play or pause based on ended. Any other key leaves the screen, but only on SEMC
     * devices.
     */
    public void handleKey(int keyCode, boolean release) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
                super.handleKey(keyCode, release); // handle vertical scrolling
                break;
            case LEFT:
                owner.moveUp(false);
                // Media is released before reopenFile, so the old player, stream and connection
                // are closed, and the viewer slot cleared, before the next file opens.
                releaseMedia();
                FileBrowser.reopenFile(owner);
                FileBrowser.getConnector(owner).addObserver(new ActionEvent(3));
                break;
            case RIGHT:
                owner.moveDown(false);
                releaseMedia();
                FileBrowser.reopenFile(owner);
                FileBrowser.getConnector(owner).addObserver(new ActionEvent(3));
                break;
            case DOWN:
                super.handleKey(keyCode, release); // handle vertical scrolling
                break;
            case FIRE:
                commandAction((ended == true) ? playCommand : pauseCommand, this);
                break;
            default:
                if (StorageLocations.isSemcDevice()) {
                    returnToPrevious();
                }
        }
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode, false);
    }

    protected void keyRepeated(int i) {
        // Same path as keyPressed, but with release passed as true.
        handleKey(i, true);
    }


    /**
     * Frees media first, then restores returnScreen as the overlay and shows it; returnScreen must
     * implement ScreenListener or the cast throws.
     */
    public void returnToPrevious() {
        releaseMedia();
        FileBrowser.getMenuHolder(owner).setOverlay((ScreenListener) returnScreen);
        display.setCurrent(returnScreen);
    }


    /**
     * Each release step has its own try, so one failure does not stop the rest. player,
     * videoControl, stream and source are nulled whatever happens, the stream is closed before its
     * connection, and the viewer slot on FileBrowser is cleared last.
     */
    public void releaseMedia() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            reset();
        } catch (Throwable t) {
        }
        thumbnail = null;
        if (mediaType == 1) {
            if (player != null) {
                try {
                    player.stop();
                } catch (Throwable t) {
                }
                try {
                    player.deallocate();
                } catch (Throwable t) {
                }
                try {
                    player.close();
                } catch (Throwable t) {
                }
            }
        }
        player = null;
        videoControl = null;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable t) {
        }
        stream = null;
        try {
            if (source != null) {
                source.close();
            }
        } catch (Throwable t) {
        }
        source = null;
        FileBrowser.setViewer(owner, null);
        System.gc();
    }

    /**
     * Handles the back, pause, play and options commands; FIRE also lands here through handleKey.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The browser's own back command is treated the same as this screen's.
        if ((command == backCommand) || (command == owner.backCommand)) {
            display.setCurrent(returnScreen);
            FileBrowser.getMenuHolder(owner).setOverlay((ScreenListener) returnScreen);
            releaseMedia();
            owner.refresh();
        } else if (command == pauseCommand) {
            try {
                if (player != null) {
                    player.stop();
                }
                // Setting ended makes the next paint draw the text rows and makes FIRE map to
                // play.
                ended = true;
                removeCommand(pauseCommand);
                addCommand(playCommand);
            } catch (Throwable t) {
            }
        } else if (command == playCommand) {
            try {
                // ended goes false and a repaint is requested before start, so paint clears around
                // the video rather than drawing the rows. Device type 17 never plays here and
                // shows the load error, as does a null player.
                ended = false;
                repaint();
                if (FileBrowser.getConnector(owner).getDeviceType() == 17) {
                    ended = true;
                    FileBrowser.getMidlet(owner).showMessage(ShoZu.localizer.getString("loaderror"));
                } else {
                    if (player != null) {
                        videoControl.setVisible(true);
                        player.start();
                        removeCommand(playCommand);
                        addCommand(pauseCommand);
                    } else {
                        ended = true;
                        FileBrowser.getMidlet(owner).showMessage(ShoZu.localizer.getString("loaderror"));
                    }
                }
            } catch (Throwable t) {
                ended = true;
                FileBrowser.getMidlet(owner).showMessage(ShoZu.localizer.getString("loaderror"));
            }
        } else if (command == optionsCommand) {
            owner.mainMenu.setParent(this);

            try {
                // Before the menu opens, playing video is stopped and the command set is switched
                // back to play.
                if ((player != null) && (ended == false)) {
                    player.stop();
                    ended = true;
                    removeCommand(pauseCommand);
                    addCommand(playCommand);
                }
            } catch (Throwable t) {
            }
            FileBrowser.refreshCommands(owner);
            owner.refresh();
        }
    }

    /**
     * Static accessor for the loaded thumbnail; it is null until loadThumbnail runs and again
     * after releaseMedia.
     */
    static Image getThumbnail(MediaPreviewScreen screen) {
        return screen.thumbnail;
    }

}
