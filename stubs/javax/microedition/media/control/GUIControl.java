/*
 * Stand-in for the phone's JSR-135 (MMAPI) javax.microedition.media.control.GUIControl, the
 * control of a player that shows something on screen. MicroEmulator 2.0.4 has no such class.
 * Only the members the app uses, with the JSR-135 constant values.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    /** Display mode in which the control hands back a GUI object to place on screen. */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Sets how the control is shown. Returns the GUI object for USE_GUI_PRIMITIVE and null for
     * modes that draw onto an object passed in arg.
     */
    Object initDisplayMode(int mode, Object arg);
}
