import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private Player player;
	private boolean first;

	public SoundPlayer(final String path, final String type)
	{
		this.first = true;
		this.player = createPlayer(path, type);
	}
	
	/**
	 * type is the content type. Returns null when the resource or player fails, so play and stop
	 * then do nothing.
	 */
	private static Player createPlayer(final String path, final String type)
	{
		Player player = null;
		try
		{
			player = Manager.createPlayer(MainMIDlet.instance.getClass().getResourceAsStream(path), type);
			player.realize();
		} catch (Exception ex) {
			player = null;
		}
		return player;
	}

	public final void play(final boolean b)
	{
		if (this.player == null) {
			return;
		}
		try {
			// A loop count of -1 repeats forever and is set only on the first play.
			if (this.first) {
				this.player.setLoopCount(-1);
				this.first = false;
			}

			// Stopping and rewinding first makes every play restart from the beginning, at volume
			// 50 out of 100 where the player has a volume control.
			this.stop();
			final VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(50);
			this.player.start();
		}
		catch (MediaException ex) {
		}
	}

	public final void stop()
	{
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
			this.player.setMediaTime(0L);
		}
		catch (MediaException ex) {
		}
	}
}
