import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private Player player;
	private boolean first;

	public SoundPlayer(final String s, final String s2)
	{
		super();
		this.first = true;
		this.player = createPlayer(s, s2);
	}
	
	/**
	 * s2 is the content type. Returns null when the resource or player fails, so play and stop
	 * then do nothing.
	 */
	private static Player createPlayer(final String s, final String s2)
	{
		Player player = null;
		try
		{
			InputStream is;
			player = Manager.createPlayer(is = MainMIDlet.instance.getClass().getResourceAsStream(s), s2);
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
			final VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl")) != null)
				volumeControl.setLevel(50);
			this.player.start();
			return;
		}
		catch (MediaException ex) {
			return;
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
			return;


		}
		catch (MediaException ex) {
			return;
		}
	}
}
