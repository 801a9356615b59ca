/*
 * Walks the game from launch through the blank delay and the logo to the menu. The first key must
 * finish the menu slide, with the menu ready but not yet revealed. The second must scroll it in
 * and load the soft key images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{

	@Test
	public void opensOnTheBlankDelayThenTheLogoThenTheMenu() throws Exception
	{
		Game.start();
		assertEquals(0, Game.state());
		Game.waitFor(() -> Game.state() == -1);
		assertNotNull(Game.get(Game.canvas, "logoParts"));
		Game.waitFor(() -> Game.integer(Game.type, "logoFrame") == 32);
		Game.waitFor(() -> Game.state() == 1 && Game.running());
		// a key opens the title and key images at once, the next one reveals the menu
		assertTrue(Game.integer(Game.canvas, "menuSlideX") < 90);
		Game.press(35);
		Game.waitFor(() -> Game.integer(Game.canvas, "menuSlideX") == 90 && Game.integer(Game.canvas, "menuSlideY") == 10);
		Game.waitFor(() -> (Boolean)Game.get(Game.canvas, "menuReady"));
		assertFalse((Boolean)Game.get(Game.canvas, "menuRevealed"));
		Game.press(35);
		// The scroll stops at 240 − 180 + 15 = 75.
		Game.waitFor(() -> Game.integer(Game.canvas, "menuScrollX") == 240 - 180 + 15 && Game.get(Game.canvas, "softKeyImages") != null);
	}

}
