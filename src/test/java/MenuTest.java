import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{

	private static void select(int key, int expected) throws Exception
	{
		Game.press(key);
		Game.waitFor(() -> Game.integer(Game.canvas, "menuSelection") == expected);
	}

	@Test
	public void downAndUpMoveTheSelectionAndWrapAtBothEnds() throws Exception
	{
		Game.menu();
		select(-2, 1);
		select(56, 2);
		select(-2, 3);
		select(-2, 0);
		select(-1, 3);
		select(50, 2);
		select(-1, 1);
		select(-1, 0);
	}

	@Test
	public void helpAndAboutShowTheirTextScrollWithinItAndReturn() throws Exception
	{
		Game.choose(1);
		Game.waitFor(() -> Game.state() == 3);
		String[] lines = (String[])Game.get(Game.canvas, "textLines");
		assertEquals("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011", lines[0]);
		assertTrue(lines.length > 8);
		// up at the top and down past the last window stay put
		Game.press(-1);
		for(int line = 0; line <= lines.length - 8; ++line)
		{
			Game.press(-2);
		}
		Game.press(50);
		Game.waitFor(() -> Game.integer(Game.canvas, "textScroll") == lines.length - 9);
		Game.press(-7);
		Game.waitFor(() -> Game.state() == 1);
		Game.choose(2);
		Game.waitFor(() -> Game.state() == 7 && ((String[])Game.get(Game.canvas, "textLines"))[0].equals("\u3010\u5173\u4e8e\u3011"));
		Game.press(-2);
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 1);
		assertEquals(0, Game.integer(Game.canvas, "textScroll"));
	}

	@Test
	public void storyScrollsIntoPlayAndASoftKeySkipsIt() throws Exception
	{
		for(int skip = 0; skip < 2; ++skip)
		{
			Game.choose(0);
			Game.waitFor(() -> Game.state() == 13 && Game.running());
			int scroll = Game.integer(Game.canvas, "textScroll");
			Game.waitFor(() -> Game.integer(Game.canvas, "textScroll") < scroll);
			if(skip == 1)
			{
				Game.press(-7);
			}
			Game.waitFor(() -> Game.state() == 2);
			assertEquals(skip == 0, Game.integer(Game.canvas, "textScroll") < -320);
		}
	}

	/** Hides the canvas behind another screen and shows it again, as an incoming call does. */
	private static void hide() throws Exception
	{
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("call"));
		Game.waitFor(() -> Game.state() == -4 && Game.display().getCurrent() != Game.canvas);
		display.setCurrent((Displayable)Game.canvas);
		Game.waitFor(() -> Game.display().getCurrent() == Game.canvas);
	}

	@Test
	public void hidingTheCanvasShowsThePauseUntilAKey() throws Exception
	{
		Game.menu();
		// hidden twice before a key: the second hide keeps the menu as the state to restore
		hide();
		hide();
		Thread.sleep(200);
		assertEquals(0, Game.pixel(Game.paint(), 10, 10));
		Game.press(35);
		Game.waitFor(() -> Game.state() == 1);
		// from help in play, a soft key on the pause screen starts the stage afresh without the
		// old stage's spawners
		Game.play();
		Object boss = Game.list("spawners").lastElement();
		Game.press(-6);
		Game.press(-2);
		Game.press(-5);
		Game.waitFor(() -> Game.state() == 9);
		hide();
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 2 && Game.running());
		assertFalse(Game.list("spawners").contains(boss));
	}

}
