/*
 * Stand-in for the phone's JSR-135 (MMAPI) javax.microedition.media.control.VideoControl, the
 * control of a video player's picture. MicroEmulator 2.0.4 has no such class. Only the members
 * the app calls, with the JSR-135 constant values. The stand-in players made by the stand-in
 * Manager return one that keeps the display settings and draws nothing.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    /** Display mode in which the video is drawn straight onto a Canvas given as arg. */
    int USE_DIRECT_VIDEO = 1;

    /** Moves the video's top left corner, relative to the canvas. */
    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    /** Shows or hides the video; in USE_DIRECT_VIDEO mode it starts hidden. */
    void setVisible(boolean visible);

    /** Scales the shown video to width by height pixels (both must be positive). */
    void setDisplaySize(int width, int height) throws MediaException;

    /** Shows the video over the whole canvas, or back at its previous location and size. */
    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    /** Size of the video itself, in pixels. */
    int getSourceWidth();

    int getSourceHeight();

    /** Size the video is shown at, in pixels. */
    int getDisplayWidth();

    int getDisplayHeight();
}
