/*
 * Stand-in for the phone's JSR-135 (MMAPI) video display: the VideoControl of the stand-in
 * VideoPlayer. It supports USE_DIRECT_VIDEO onto a Canvas, keeps the display location, size and
 * visibility it is given, and draws nothing. The source is taken to be QCIF (176 x 144), the
 * usual size of phone video, since the data is not decoded.
 */
package javax.microedition.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

final class VideoDisplayControl implements VideoControl {

    static final int SOURCE_WIDTH = 176;
    static final int SOURCE_HEIGHT = 144;

    private Canvas canvas;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;
    private boolean fullScreen;
    /** Location and size to go back to when full screen mode ends. */
    private int savedX;
    private int savedY;
    private int savedWidth;
    private int savedHeight;

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (canvas != null) {
            throw new IllegalStateException("the display mode is already set");
        }
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("display mode " + mode + " is not supported");
        }
        if (!(arg instanceof Canvas)) {
            throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
        }
        canvas = (Canvas) arg;
        x = 0;
        y = 0;
        width = SOURCE_WIDTH;
        height = SOURCE_HEIGHT;
        visible = false;
        return null;
    }

    public synchronized void setDisplayLocation(int x, int y) {
        checkMode();
        this.x = x;
        this.y = y;
    }

    public synchronized int getDisplayX() {
        checkMode();
        return x;
    }

    public synchronized int getDisplayY() {
        checkMode();
        return y;
    }

    public synchronized void setVisible(boolean visible) {
        checkMode();
        this.visible = visible;
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkMode();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public synchronized void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        checkMode();
        if (fullScreenMode && !fullScreen) {
            savedX = x;
            savedY = y;
            savedWidth = width;
            savedHeight = height;
            x = 0;
            y = 0;
            width = canvas.getWidth();
            height = canvas.getHeight();
        } else if (!fullScreenMode && fullScreen) {
            x = savedX;
            y = savedY;
            width = savedWidth;
            height = savedHeight;
        }
        fullScreen = fullScreenMode;
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public synchronized int getDisplayWidth() {
        checkMode();
        return width;
    }

    public synchronized int getDisplayHeight() {
        checkMode();
        return height;
    }

    /** Whether the video is set to be shown (for checks; the stand-in draws nothing). */
    synchronized boolean isVisible() {
        return visible;
    }

    private void checkMode() {
        if (canvas == null) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }
}
