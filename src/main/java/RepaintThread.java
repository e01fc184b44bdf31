/**
 * While running is set, bumps the canvas frame counter and requests a repaint about every 70 ms,
 * yielding in a loop until then.
 */
public final class RepaintThread extends Thread
{
	volatile boolean running;
	private final GameCanvas canvas;

	public RepaintThread(final GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	@Override
	public synchronized void run()
	{
		long millis;
		while (this.running) {
			try {
				millis = System.currentTimeMillis() + 70L;
				this.canvas.frame++;
				this.canvas.repaint();
				while (millis > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
			catch (Exception ex) {
			}
		}
	}
}
