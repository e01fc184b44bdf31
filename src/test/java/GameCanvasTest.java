/*
 * Runs the whole MIDlet in a headless MicroEmulator and drives the GameCanvas it shows through key
 * presses. start waits until the display has a current screen, run executes code on the event
 * thread and polls for up to about ten seconds for it to finish, and the tests then read the
 * canvas fields. All tests share one canvas, so each first sets the screen and engine state it
 * needs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
		while (MainMIDlet.instance == null || Display.getDisplay(MainMIDlet.instance).getCurrent() == null)
			Thread.sleep(10);
		canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
	}

	// runs on the event thread, as the emulator's keys do, and waits for it
	static void run(final Runnable r) throws Exception
	{
		final boolean[] done = {false};
		Display.getDisplay(MainMIDlet.instance).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		for (int i = 0; !done[0] && i < 1000; i++)
			Thread.sleep(10);
		assertTrue(done[0]);
	}

	static void press(final int... actions) throws Exception
	{
		run(() -> {
			for (int a : actions)
				canvas.keyPressed(canvas.getKeyCode(a));
		});
	}

	@Test
	public void runsAndPauses() throws Exception
	{
		// frame must advance while shown, stay still after pauseApp and move again after startApp.
		int f = canvas.frame;
		Thread.sleep(300);
		assertTrue(canvas.frame > f);
		MainMIDlet.instance.pauseApp();
		Thread.sleep(200);
		f = canvas.frame;
		Thread.sleep(300);
		assertEquals(f, canvas.frame);
		MainMIDlet.instance.startApp();
		Thread.sleep(200);
		f = canvas.frame;
		Thread.sleep(300);
		assertTrue(canvas.frame > f);
	}

	@Test
	public void menuStoryAndMove() throws Exception
	{
		run(() -> canvas.screen = GameCanvas.MENU);
		// DOWN then UP returns the menu to its first item, which begins scene 0.
		press(Canvas.DOWN, Canvas.UP, Canvas.FIRE);
		assertEquals(GameCanvas.STORY, canvas.screen);
		assertEquals("对手：华夫人", MainMIDlet.instance.getString(0x10003));
		// Scene 0 has two lines: the first FIRE shows the second, and the next starts the game.
		press(Canvas.FIRE);
		assertEquals(1, canvas.line);
		press(Canvas.FIRE);
		assertEquals(GameCanvas.BOARD, canvas.screen);
		// the cannon at (1,7) may not step diagonally: refused, nothing moves
		press(Canvas.UP, Canvas.UP, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE, Canvas.DOWN, Canvas.RIGHT, Canvas.FIRE);
		assertEquals(0, canvas.engine.moves);
		assertEquals(-1, canvas.selected);
		// to the centre, answered by the computer
		press(Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
		assertEquals(ChessEngine.CANNON, canvas.engine.board[67]);
		// Two moves: the player's and the computer's reply.
		assertEquals(2, canvas.engine.moves);
	}

	@Test
	public void endOfGame() throws Exception
	{
		// red mates with the rook from (8,9) to (8,0), black's king at (4,0) held by the rook at (0,1)
		run(() -> {
			canvas.scene = 0;
			canvas.screen = GameCanvas.BOARD;
			canvas.result = 0;
			canvas.engine.board = new byte[90];
			canvas.engine.side = 0;
			canvas.engine.board[84] = 1;
			canvas.engine.board[4] = 9;
			canvas.engine.board[9] = 5;
			canvas.engine.board[89] = 5;
			canvas.selected = 89;
			canvas.cursor = 8;
		});
		press(Canvas.FIRE);
		assertEquals(GameCanvas.WON, canvas.result);
		press(Canvas.FIRE);
		assertEquals(GameCanvas.STORY, canvas.screen);
		assertEquals(1, canvas.scene);
		// stage 5 follows from scene 1's first line starting with '6'.
		assertEquals(5, GameCanvas.stage);
		run(() -> {
			canvas.screen = GameCanvas.BOARD;
			canvas.result = GameCanvas.LOST;
		});
		press(Canvas.FIRE);
		assertEquals(0, canvas.result);
		// A loss replays: the engine is reset to the start, where red has 44 moves.
		assertEquals(44, canvas.engine.legal());
	}

	@Test
	public void soundWithoutVolumeControl() throws Exception
	{
		// MicroEmulator's wave player has no VolumeControl
		SoundPlayer s = new SoundPlayer("/music.mid", "audio/x-wav");
		s.play(true);
		s.stop();
	}

	@Test
	public void strings()
	{
		assertEquals("你赢了！恭喜通关！", MainMIDlet.instance.getString(3));
		assertEquals("数组下标越界9", MainMIDlet.instance.getString(0x10009));
	}
}
