import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * The refresh timer task for PagedListCanvas.
 */
class RepaintTask extends TimerTask {

	/**
	 * The PagedListCanvas.
	 */
	private final PagedListCanvas canvas;

	/**
	 * Construct a RepaintTask.
	 * @param canvas PagedListCanvas.
	 */
	RepaintTask( PagedListCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Called by timer. Repaints the parent canvas.
	 */
	public void run() {
		// Canvas.repaint only requests a repaint. Painting happens later on the UI thread.
		canvas.repaint();
	}
	
}
