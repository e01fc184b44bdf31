/*
 * Drives the game on screen: keyPressed moves between a two-item menu, a story scene shown one
 * dialogue line per FIRE, and the board, where the player moves red and the engine answers for
 * black. paint draws the current screen from the same fields. Finishing a scene's dialogue starts
 * its game; a win leads to the next scene or back to the menu, and a loss replays the same game.
 * showNotify starts a RepaintThread and the music, and hideNotify stops both.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	/**
	 * MENU, STORY and BOARD are values of screen; WON and LOST are values of result, with 0
	 * meaning the game goes on.
	 */
	static final int MENU = 0, STORY = 1, BOARD = 2, WON = 1, LOST = 2;
	/**
	 * Indexed by piece code minus 1: red codes 1-7, black codes 9-15, and the space for unused
	 * code 8.
	 */
	private static final String GLYPHS = "帅仕相马车炮兵 将士象马车炮卒";
	static int stage;
	int frame;
	int screen;
	int item;
	int scene;
	int line;
	int level;
	int cursor;
	int selected;
	int result;
	final ChessEngine engine = new ChessEngine(new Rc4Generator(this, MainMIDlet.key));
	private RepaintThread thread;
	private final SoundPlayer music = new SoundPlayer("/music.mid", "audio/midi");
	private final Image[] portraits = new Image[ChessGameData.imagePaths.length];

	public GameCanvas()
	{
		try {
			// A failed load leaves that portrait and all later ones null, which paint skips.
			for (int i = 0; i < portraits.length; i++)
				portraits[i] = Image.createImage(ChessGameData.imagePaths[i]);
		}
		catch (Exception ex) {
		}
	}

	protected synchronized void showNotify()
	{
		if (thread != null && thread.running)
			return;
		thread = new RepaintThread(this);
		thread.running = true;
		thread.start();
		music.play(true);
	}

	protected synchronized void hideNotify()
	{
		if (thread != null)
			thread.running = false;
		music.stop();
	}

	private void begin(int s)
	{
		scene = s;
		line = 0;
		screen = STORY;
		// The first character of the scene's first line, a digit counted from '1', gives stage.
		stage = ChessGameData.dialogues[s][0].charAt(0) - '1';
	}

	private void play()
	{
		engine.reset();
		// Spreads scenes evenly over levels: with 10 scenes and 5 level names, scene 3 gets level
		// 1.
		level = scene * ChessGameData.levelNames.length / ChessGameData.dialogues.length;
		screen = BOARD;
		result = 0;
		selected = -1;
		cursor = 85;
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (screen == MENU) {
			if (action == UP || action == DOWN)
				item ^= 1;
			else if (action == FIRE && item == 0)
				begin(0);
			else if (action == FIRE)
				MainMIDlet.exitApp();
		} else if (action != FIRE) {
			if (screen == BOARD) {
				int x = cursor % 9 + (action == LEFT ? -1 : action == RIGHT ? 1 : 0);
				int y = cursor / 9 + (action == UP ? -1 : action == DOWN ? 1 : 0);
				if (ChessEngine.on(x, y))
					cursor = y * 9 + x;
			}
		} else if (screen == STORY) {
			if (++line == ChessGameData.dialogues[scene].length)
				play();
		} else if (result == WON) {
			if (scene + 1 < ChessGameData.dialogues.length)
				begin(scene + 1);
			else
				screen = MENU;
		} else if (result == LOST)
			play();
		else {
			// mv pairs the earlier selection with the cursor; with nothing selected it is negative
			// and never legal.
			int mv = selected << 8 | cursor;
			// Pressing FIRE on a red piece selects it; anywhere else clears the selection and
			// tries the move.
			selected = engine.board[cursor] > 0 && engine.board[cursor] < 8 ? cursor : -1;
			if (selected < 0 && engine.legal(mv)) {
				engine.make(mv);
				// Black with no legal move has lost.
				if (engine.legal() == 0)
					result = WON;
				else {
					// Shows the player's move before the engine searches, at a depth that grows by
					// one every two levels.
					repaint();
					serviceRepaints();
					engine.make(engine.search(1 + level / 2));
					if (engine.legal() == 0)
						result = LOST;
				}
			}
		}
		repaint();
	}

	private void wrap(Graphics g, String s, int x, int y, int w)
	{
		Font f = g.getFont();
		for (int i = 0, j; i < s.length(); i = j, y += f.getHeight()) {
			// Greedy break: at least one character per line, then as many as fit in w.
			for (j = i + 1; j < s.length() && f.substringWidth(s, i, j + 1 - i) <= w; j++)
				;
			g.drawString(s.substring(i, j), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight(), fh = g.getFont().getHeight();
		MainMIDlet m = MainMIDlet.instance;
		g.setColor(screen == BOARD ? 0xE0B060 : 0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		if (screen == MENU) {
			g.drawString(m.getString(0x10000), w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < 2; i++) {
				g.setColor(i == item ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(m.getString(0x10001 + i), w / 2, h / 2 + i * 2 * fh, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (screen == STORY) {
			String s = ChessGameData.dialogues[scene][line];
			int colon = s.indexOf('：');
			Image portrait = portraits[s.charAt(0) - '0'];
			int y = 4;
			if (portrait != null) {
				g.drawImage(portrait, 4, y, Graphics.TOP | Graphics.LEFT);
				y += portrait.getHeight() + 4;
			}
			g.setColor(0xFFFF00);
			g.drawString(s.substring(1, colon), 4, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			wrap(g, s.substring(colon + 1), 4, y + fh, w - 8);
		} else {
			g.setColor(0);
			g.drawString(m.getString(0x10003) + " " + m.getString(0x10004)
					+ ChessGameData.levelNames[ChessGameData.levelIndexes[level]], 2, 0, Graphics.TOP | Graphics.LEFT);
			// c is the cell size that fits 9 files and 10 rows under a header line; x0 centres the
			// 8 cell widths.
			int c = Math.min(w / 9, (h - fh) / 10), x0 = (w - 8 * c) / 2, y0 = fh + c / 2, r = c / 2 - 1;
			for (int i = 0; i < 10; i++)
				g.drawLine(x0, y0 + i * c, x0 + 8 * c, y0 + i * c);
			for (int i = 0; i < 9; i++) {
				// Edge files run the full height, while inner files stop at the river, four cells
				// from each side.
				int e = i % 8 == 0 ? 9 : 4;
				g.drawLine(x0 + i * c, y0, x0 + i * c, y0 + e * c);
				g.drawLine(x0 + i * c, y0 + 9 * c, x0 + i * c, y0 + (9 - e) * c);
			}
			// Palace diagonals, at the top and seven rows down.
			for (int t = y0; t <= y0 + 7 * c; t += 7 * c) {
				g.drawLine(x0 + 3 * c, t, x0 + 5 * c, t + 2 * c);
				g.drawLine(x0 + 5 * c, t, x0 + 3 * c, t + 2 * c);
			}
			for (int sq = 0; sq < 90; sq++) {
				int p = engine.board[sq], px = x0 + sq % 9 * c, py = y0 + sq / 9 * c;
				if (p != 0) {
					g.setColor(0xFFE8C0);
					g.fillArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
					g.setColor(p < 8 ? 0xC00000 : 0);
					g.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
					g.drawString(GLYPHS.substring(p - 1, p), px, py - fh / 2, Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0x0000FF);
				// The cursor box blinks, on for four frames and off for four.
				if (sq == selected || sq == cursor && frame / 4 % 2 == 0)
					g.drawRect(px - r - 1, py - r - 1, 2 * r + 2, 2 * r + 2);
			}
			String message = result == WON ? m.getString(scene + 1 < ChessGameData.dialogues.length ? 1 : 3)
					: result == LOST ? m.getString(2) : engine.inCheck() ? m.getString(0) : null;
			if (message != null) {
				g.setColor(0xFFFFFF);
				// The message band covers the river between rows 4 and 5.
				g.fillRect(0, y0 + 4 * c, w, c);
				g.setColor(0xC00000);
				g.drawString(message, w / 2, y0 + 4 * c + (c - fh) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
