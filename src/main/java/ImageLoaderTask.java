/*
 * Timer task that loads a thumbnail for the selected item of a SaveScreen. It reads the selected
 * index and builds a path from the item's data plus its label. It loads an image only for media
 * type 0: cached loading on device types 2 and 17, scaled loading otherwise. After a successful
 * load it resets both neighbouring items to the placeholder and gives the selected item a
 * thumbnail fitted to the grid. Any Throwable ends the run silently.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

class ImageLoaderTask extends TimerTask {
    private final SaveScreen owner;

    ImageLoaderTask(SaveScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            int index = owner.getSelectedIndexOrMinusOne();
            String path = (String)owner.getItemData(index);

            if (path != null) {
                // The full path is the item data followed by the item's label; items without data
                // are skipped.
                path += owner.getItemLabel(index);
                if (owner.getItem(index).getMediaType() == 0) {
                    Image image = null;
                    SaveScreen.getQueue(owner);
                    if (CogSyncService.getDeviceType() == 2 ||
                        CogSyncService.getDeviceType() == 17) {
                        image = ImageLoader.loadImageCached(path,
                                                            ThumbnailCanvas.thumbAreaWidth,
                                                            ThumbnailCanvas.gridHeight,
                                                            true);
                    } else {
                        image = ImageLoader.loadScaledImage(path,
                                                            ThumbnailCanvas.thumbAreaWidth,
                                                            ThumbnailCanvas.gridHeight);
                    }
                    if (image != null) {
                        // Reset the neighbouring items (wrapping around) to
                        // the placeholder image.
                        owner.setItemSelectedIcon(index - 1 >= 0 ?
                                                  index - 1 :
                                                  owner.getItemCount() - 1,
                                                  PagedListCanvas.placeholderImage);
                        // Example: with 5 items, index 4 wraps its next neighbour to 0, and index
                        // 0 wraps its previous neighbour to 4.
                        owner.setItemSelectedIcon(index + 1 < owner.getItemCount() ?
                                                  index + 1 : 0,
                                                  PagedListCanvas.placeholderImage);
                        Image thumbnail = null;
                        // Portrait images keep their aspect ratio at grid height. For example,
                        // 240x320 with gridHeight 60 gives width 60*240/320 = 45. Multiplying
                        // before dividing keeps the integer result from truncating early.
                        if (image.getHeight() > image.getWidth()) {
                            thumbnail =
                                ImageLoader.resizeImageSafe(image, ThumbnailCanvas.gridHeight *
                                                            image.getWidth() /
                                                            image.getHeight(),
                                                            ThumbnailCanvas.gridHeight);
                        } else {
                            // Landscape and square images are resized to the full thumbnail area,
                            // without keeping the aspect ratio.
                            thumbnail =
                                ImageLoader.resizeImageSafe(image, ThumbnailCanvas.thumbAreaWidth,
                                                            ThumbnailCanvas.gridHeight);
                        }
                        owner.setItemSelectedIcon(index, thumbnail);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }
}
