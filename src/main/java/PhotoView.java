/*
 * Full-screen viewer for one file of a FileListScreen. A video file is played through direct video
 * with pause and play commands. Any other file is loaded as an image, rotated from its metadata
 * and scaled, then followed by detail text: caption, date, time, tags, size and uploads. The
 * constructor builds all content, and any Throwable there releases resources and shows a load
 * error instead. The "more" command removes owner.openItem from the main menu and release(true)
 * adds it back, so leaving the view restores the menu.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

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
import javax.microedition.media.control.VideoControl;

class PhotoView extends ScrollableCanvas implements CommandListener,
		PaintableScreen {
	Command backCommand, pauseCommand, playCommand, moreCommand;
	Display display;
	int state;
	Displayable previous;
	String title;
	private Image image;
	private Player player;
	private VideoControl videoControl;
	/**
	 * Top-left corner where the video is drawn, computed once in the constructor.
	 */
	int videoX, videoY;
	private final FileListScreen owner;
	/**
	 * Stay open while the player reads from them; release closes them.
	 */
	StorageFileConnection mediaFile;
	InputStream stream;

	PhotoView(FileListScreen owner, Display display, Displayable previous,
			String path, String title, PhotoMetadata metadata) {
		// The side margins are the widths of '<' and '>', so the navigation arrows drawn in paint
		// do not overlap the content.
		super(null, FileListScreen.getFont().charWidth('<'), FileListScreen.getFont()
				.charWidth('>'), 0, 5);
		this.owner = owner;
		image = null;
		player = null;
		videoControl = null;
		this.display = null;
		this.previous = null;
		state = 0;
		videoX = videoY = 0;
		backCommand = pauseCommand = playCommand = moreCommand = null;
		mediaFile = null;
		stream = null;

		this.display = display;
		this.previous = previous;
		this.title = title;
		setTitle(title);

		backCommand = new Command(SnapMIDlet.resources.getText("back"),
				Command.OK, 1);
		moreCommand = new Command(SnapMIDlet.resources.getText("more"),
				Command.CANCEL, 2);
		addCommand(backCommand);
		addCommand(moreCommand);

		try {
			// Kind 1 is handled as 3GPP video read from the open stream; all other kinds go down
			// the image path.
			if (ListItem.kindOf(path) == 1) {
				mediaFile = (StorageFileConnection) MediaPaths.openConnection(
						path, MediaPaths.READ_MODE);
				stream = mediaFile.openInputStream();
				player = Manager.createPlayer(stream, "video/3gpp");
				// The player must be realized before getControl can return the VideoControl.
				player.realize();
				videoControl = (VideoControl) player.getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				// centre the video on screen
				int videoWidth = videoControl.getSourceWidth();
				// Centres horizontally: screen 240 and source 176 give (240-176)>>1 = 32; an
				// unknown width of 0 falls back to the width of '<'.
				videoX = (videoWidth > 0) ? (getWidth() - videoWidth) >> 1
						: ScrollableCanvas.defaultFont.charWidth('<');
				if (videoX < 0) {
					videoX = 0;
				}
				int videoHeight = videoControl.getSourceHeight();
				videoY = (videoHeight > 0) ? (getHeight() - videoHeight) >> 1
						: 0;
				if (videoY < 0) {
					videoY = 0;
				}
				// Keeps the video near the top by clamping videoY to the range 0..10.
				if (videoY > 10) {
					videoY = 10;
				}
				FileListScreen.getController(owner);
				// On platform 5 the video sits at y = 50 and keeps its source size; elsewhere it
				// is resized to fit between the margins.
				if (SyncService.getPlatformId() == 5) {
					videoControl.setDisplayLocation(videoX, 50);
				} else {
					if (videoX < FileListScreen.getFont().charWidth('<')) {
						videoX = FileListScreen.getFont().charWidth('<');
					}
					videoControl.setDisplayLocation(videoX, videoY);
					// Width remaining after equal margins on both sides, e.g. 240 - 2*32 = 176.
					int videoWidthLimit = getWidth() - (videoX << 1);
					int videoHeightLimit;
					if (videoControl.getSourceHeight() > 0) {
						videoHeightLimit = videoControl.getSourceHeight();
						// A source taller than the screen is limited to the screen height minus
						// 10.
						if (videoHeightLimit > getHeight()) {
							videoHeightLimit = getHeight() - 10;
						}
					} else {
						videoHeightLimit = getHeight() - 10;
					}
					videoControl.setDisplaySize(videoWidthLimit,
							videoHeightLimit);
				}
				videoControl.setVisible(true);
				player.prefetch();
				player.start();
				pauseCommand = new Command(SnapMIDlet.resources.getText("pause"),
						Command.ITEM, 3);
				playCommand = new Command(SnapMIDlet.resources.getText("play"),
						Command.ITEM, 4);
				addCommand(pauseCommand);
				addCommand(playCommand);
			} else {
				try {
					image = ImageUtils.loadImage(path);
				} catch (Throwable t) {
					ImageUtils.releaseMemory();
				}
				if (metadata != null && image != null) {
					// an "r=<n>" entry in the uploads list holds the rotation
					int rotation = -1;
					String[] uploads = TextUtils.split(metadata.getUploads(),
							',');
					int i = 0;
					while (i < uploads.length) {
						if (uploads[i].startsWith("r=")) {
							rotation = Integer
									.parseInt(uploads[i].substring(2));
							break;
						}
						i++;
					}
					if (rotation > -1) {
						if (rotation == 1L) {
							image = ImageUtils.rotateImage(image, Sprite.TRANS_ROT90);
						} else if (rotation == 2L) {
							image = ImageUtils.rotateImage(image, Sprite.TRANS_ROT180);
						} else if (rotation == 3L) {
							image = ImageUtils.rotateImage(image, Sprite.TRANS_ROT270);
						}
					}
				}
				if (image != null) {
					// Fits the image between the arrows: with a screen 240 wide and '<' 8 wide,
					// 240-16-5 = 219 wide and 219*3/4 = 164 high; a 300x400 portrait instead gets
					// 219*400/300 = 292.
					int thumbWidth = getWidth()
							- (ScrollableCanvas.defaultFont.charWidth('<') << 1) - 5;
					int thumbHeight = thumbWidth * 3 / 4;
					if (image.getHeight() > image.getWidth()) {
						thumbHeight = thumbWidth * image.getHeight()
								/ image.getWidth();
					}
					image = ImageUtils.scaleImage(image, thumbWidth,
							thumbHeight);
				} else {
					// A missing or unloadable image is replaced by the generic file icon.
					image = ItemListCanvas.fileIcon;
				}
				addImage(image, 2);
				// Drops this reference once the canvas holds the image, so gc can reclaim the
				// unscaled copies.
				image = null;
				System.gc();
			}
			FileListScreen.getController(owner);
			// Detail text is added for images, and for video only on platform 5.
			if (SyncService.getPlatformId() == 5
					|| ListItem.kindOf(path) != 1) {
				if (metadata != null) {
					String caption = metadata.getCaption();
					if (caption != null) {
						addText(caption, 4, ItemListCanvas.plainFont, 0);
					}
				}
				addText(SnapMIDlet.resources.getText("taken") + ": ", 0,
						ItemListCanvas.boldFont, 0);
				long timestamp = ImageUtils.getFileTimestamp(path);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(timestamp));

				addText(calendar.get(Calendar.DAY_OF_MONTH) + "/"
						+ (calendar.get(Calendar.MONTH) + 1) + "/"
						+ calendar.get(Calendar.YEAR), 2, ItemListCanvas.plainFont, 0);
				addText(SnapMIDlet.resources.getText("at") + ": ", 0,
						ItemListCanvas.boldFont, 0);
				// Calendar.HOUR counts on a 12-hour clock and fields are not zero-padded, so
				// 14:05:09 shows as "2:5:9".
				addText(calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":"
						+ calendar.get(Calendar.SECOND), 2, ItemListCanvas.plainFont, 0);
				String tags = null;

				// tags is assigned only when metadata exists; an empty tags string is shown as "no
				// tags".
				if (metadata == null || (tags = metadata.getTags()).equals("")) {

					addText(SnapMIDlet.resources.getText("tagstitle") + ": ", 0,
							ItemListCanvas.boldFont, 0);
					addText("(" + SnapMIDlet.resources.getText("notags") + ")", 2,
							ItemListCanvas.plainFont, 0);
				} else {
					addText(SnapMIDlet.resources.getText("tagstitle") + ": ", 2,
							ItemListCanvas.boldFont, 0);
					int index = 0;
					// Splits tags on commas into one line each: "a,b" gives "a" and "b"; a
					// trailing comma adds nothing, but "a,,b" adds an empty line.
					while (index < tags.length()) {
						int nextComma = tags.indexOf(',', index);
						if (nextComma == -1) {
							nextComma = tags.length();
						}
						addText(tags.substring(index, nextComma), 2,
								ItemListCanvas.plainFont, 0);
						index = nextComma + 1;
					}
				}
				addText(SnapMIDlet.resources.getText("filesize") + ": ", 0,
						ItemListCanvas.boldFont, 0);
				// Whole kilobytes, truncated: 1500 bytes shows as 1KB.
				String sizeStr = Long.toString(FileStore.getSize(path) / 1024L);
				if (MediaPaths.isOutsideMedia(path)) {
					sizeStr = sizeStr + "KB "
							+ SnapMIDlet.resources.getText("phonemem");
				} else {
					sizeStr = sizeStr + "KB "
							+ SnapMIDlet.resources.getText("memorycard");
				}
				addText(sizeStr, 2, ItemListCanvas.plainFont, 0);
				if (metadata != null) {
					addText(
							SnapMIDlet.resources.getText("uploads") + ": ",
							2, ItemListCanvas.boldFont, 0);
					String[] entries = StringSplitter.split(
							metadata.getUploads(), ',');
					int i = 0;
					while (i < entries.length) {
						// "r=" entries hold the rotation read above and are hidden from the upload
						// list.
						if (!entries[i].startsWith("r=")) {
							addText(entries[i], 2, ItemListCanvas.plainFont, 0);
						}
						i++;
					}
				} else {
					addText(SnapMIDlet.resources.getText("uploads")
							+ ": ", 0, ItemListCanvas.boldFont, 0);
					addText("(" + SnapMIDlet.resources.getText("nouploads")
							+ ")", 2, ItemListCanvas.plainFont, 0);
				}
			}
		} catch (Throwable t) {
			// Frees the player and streams but leaves the menu item alone.
			release(false);
			addText(SnapMIDlet.resources.getText("loaderror"), 0,
					ItemListCanvas.boldFont, 0);
		}
		repaint();
		// Attached after all content is built, so commands are not handled for a half-built view.
		setCommandListener(this);
	}

	public void onPaint(Graphics g, Displayable canvas) {
		paint(g);
	}

	public void commandAction(Command c, Displayable d) {
		// Returns to the previous screen and its menu screen before releasing the media and
		// refreshing the list.
		if (c == backCommand) {
			display.setCurrent(previous);
			FileListScreen.getMenuDisplay(owner).setScreen((PaintableScreen) previous);
			release(true);
			owner.refresh();
		} else if (c == pauseCommand) {
			try {
				player.stop();
			} catch (MediaException ex) {
			}
		} else if (c == playCommand) {
			try {
				player.start();
			} catch (MediaException ex) {
			}
		} else if (c == moreCommand) {
			// Hides the open item while this view is the menu's screen; release(true) puts it
			// back.
			owner.mainMenu.removeItem(owner.openItem);
			owner.mainMenu.setScreen(this);
			FileListScreen.updateMenuStateOf(owner);
			owner.refresh();
		}
	}

	public void handleKey(int keyCode, boolean repeated) {
		// UP and DOWN scroll the content, LEFT and RIGHT step through the owner's files, and every
		// other key leaves the viewer.
		switch (getGameAction(keyCode)) {
		case UP:
			super.handleKey(keyCode, repeated);
			break;
		default:
			FileListScreen.getMenuDisplay(owner).setScreen((PaintableScreen) previous);
			display.setCurrent(previous);
			release(true);
			break;
		case LEFT:
			owner.selectPrevious(false);
			// Aligns the list page to a multiple of 10, e.g. index 23 gives page start 20.
			owner.setPageStart(owner.currentIndex / 10 * 10);
			release(true);
			// Dispatched after release, so the current player and stream are closed before the
			// next file is handled.
			FileListScreen.getController(owner).dispatch(new ActionMessage(3));
			break;
		case RIGHT:
			owner.selectNext(false);
			owner.setPageStart(owner.currentIndex / 10 * 10);
			release(true);
			FileListScreen.getController(owner).dispatch(new ActionMessage(3));
			break;
		case DOWN:
			super.handleKey(keyCode, repeated);
		}
	}

	public void onAction(int keyCode, boolean repeated, Displayable canvas) {

	}

	protected void keyPressed(int keyCode) {
		handleKey(keyCode, false);
	}

	protected void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}

	protected void paint(Graphics g) {
		if (videoControl == null) {
			super.paint(g);
			// Arrows appear only when there is another file to move to.
			if (owner.getItemCount() > 1) {
				g.setFont(FileListScreen.getFont());
				g.setColor(0);
				g.drawChar('<', 0, (getHeight() >> 1) + g.getClipY(),
						Graphics.TOP | Graphics.LEFT);
				g.drawChar('>', getWidth()
						- FileListScreen.getFont().charWidth('>') - 5,
						getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			FileListScreen.getController(owner);
			// The white background is skipped only on platform 3 with a camera path; setColor(-1)
			// uses the low 24 bits, which gives white.
			if (SyncService.getPlatformId() != 3
					|| !MediaPaths.isCameraPath()) {
				g.setColor(-1);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			if (owner.getItemCount() > 1) {
				g.setFont(FileListScreen.getFont());
				g.setColor(0);
				g.drawChar('<', 0, getHeight() >> 1,
						Graphics.TOP | Graphics.LEFT);
				g.drawChar('>',
						getWidth() - FileListScreen.getFont().charWidth('>'),
						getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Stops, deallocates and closes the player in that order, then closes the stream before the
	 * connection it came from.
	 */
	void release(boolean removeFromMenu) {
		if (removeFromMenu) {
			// Restores the item removed by the "more" command.
			owner.mainMenu.addItem(owner.openItem);
		}
		image = null;
		if (videoControl != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				videoControl = null;
			} catch (MediaException ex) {
			}
		}
		videoControl = null;
		try {
			if (stream != null) {
				stream.close();
			}
			if (mediaFile != null) {
				mediaFile.close();
			}
		} catch (Exception e) {
			stream = null;
			mediaFile = null;
		}
		System.gc();
	}
}
