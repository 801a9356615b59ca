/*
 * Checks what the game draws and how it loads and frees images: the HUD and stage banner on the
 * painted screen, release of HUD sprites and both caches after a finished stage, player animation
 * from keys, the shared image and sprite caches, sheet frames and multi-digit numbers. Screens
 * come from Game.paint and are read pixel by pixel. Cache state is read from static fields such as
 * cachedNames, cachedCount and sheetCount.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{

	/**
	 * Colour of untouched space in a new mutable image, which MIDP fills with white.
	 */
	private static final int WHITE = 0xFFFFFF;

	private static int count(String field) throws Exception
	{
		return Game.integer(Game.type, field);
	}

	private static boolean cached(String name) throws Exception
	{
		// cachedNames holds the names now in the image cache; a fully released name drops out.
		return Arrays.asList((String[])Game.get(Game.type, "cachedNames")).contains(name);
	}

	@Test
	public void hudShowsHpPowerLivesBombsAndTheStageBannerUntilItIsReleased() throws Exception
	{
		Game.choose(0);
		Game.waitFor(() -> Game.state() == 13 && Game.running());
		Game.press(-7);
		Game.waitFor(() -> Game.state() == 2 && Game.get(Game.canvas, "starNumSprite") != null);
		// A long countdown keeps the banner on screen while it is checked.
		Game.set(Game.canvas, "countdown", 1000);
		Game.waitFor(() -> Game.running());
		// From full 100 hp, a 93 point hit leaves 7.
		Game.call(Game.player(), "hurt", 93);
		Image screen = Game.paint();
		// HP 7 sits in the last of three 14 px digit places after the HP label
		assertNotEquals(WHITE, Game.pixel(screen, 40, 305));
		assertEquals(WHITE, Game.pixel(screen, 70, 305));
		// Each colour is checked inside its area and just past it, so a layout shift fails.
		assertEquals(0xFF0000, Game.pixel(screen, 50, 312));
		assertEquals(WHITE, Game.pixel(screen, 225, 308));
		assertEquals(0x00FFFF, Game.pixel(screen, 146, 312));
		assertNotEquals(0x00FFFF, Game.pixel(screen, 157, 312));
		assertEquals(0xFF8C00, Game.pixel(screen, 205, 293));
		assertNotEquals(0xFF8C00, Game.pixel(screen, 195, 293));
		// the banner: its word, then the stage's digit
		assertEquals(WHITE, Game.pixel(screen, 75, 155));
		assertEquals(WHITE, Game.pixel(screen, 160, 155));
		assertEquals(0, Game.integer(Game.get(Game.canvas, "starNumSprite"), "digit"));
		assertTrue(cached("/ui/starfont.png") && cached("/ui/starnum.png"));
		// Cutting the countdown to 2 ends the banner: both its sprites are nulled, their images
		// leave the cache and the banner spot is no longer white.
		Game.set(Game.canvas, "countdown", 2);
		Game.waitFor(() -> Game.get(Game.canvas, "starNumSprite") == null && Game.get(Game.canvas, "starFontSprite") == null);
		assertFalse(cached("/ui/starfont.png") || cached("/ui/starnum.png"));
		assertNotEquals(WHITE, Game.pixel(Game.paint(), 75, 155));
	}

	@Test
	public void aFinishedStageReleasesEveryHudSpriteAndEmptiesBothCaches() throws Exception
	{
		Game.play();
		assertTrue(count("cachedCount") > 0 && count("sheetCount") > 0);
		// Three 1000 point hits use up all three lives.
		for(int life = 0; life < 3; ++life)
		{
			Game.call(Game.player(), "hurt", 1000);
		}
		Game.waitFor(() -> Game.state() == 11);
		Game.press(-7);
		Game.waitFor(() -> Game.state() == 1);
		// Every HUD sprite and the stage must be released, and both cache counts must fall to 0.
		for(String sprite : new String[] { "hpSprite", "hpsSprite", "lvSprite", "symbolSprite", "smallNumbers", "bigNumbers" })
		{
			assertNull(Game.get(Game.canvas, sprite));
		}
		assertNull(Game.get(Game.type, "stage"));
		assertEquals(0, count("cachedCount"));
		assertEquals(0, count("sheetCount"));
	}

	@Test
	public void playerStartsCentredAndItsAnimationFollowsTheDirectionKeys() throws Exception
	{
		Game.play();
		Object player = Game.player();
		assertEquals(120, Game.integer(player, "x"));
		assertEquals(270, Game.integer(player, "y"));
		Object sprite = Game.call(player, "getSprite");
		// Each pair is a key and the animation it must select; releasing it must bring back
		// animation 0 and direction 4 before the next key.
		int[][] keysAndAnimations = { { -3, 1 }, { -4, 2 }, { 52, 1 }, { 54, 2 }, { -1, 0 } };
		for(int[] keyAndAnimation : keysAndAnimations)
		{
			Game.display().keyPressed(keyAndAnimation[0]);
			Game.waitFor(() -> Game.integer(sprite, "animation") == keyAndAnimation[1]);
			Game.display().keyReleased(keyAndAnimation[0]);
			Game.waitFor(() -> Game.integer(sprite, "animation") == 0 && Game.call(player, "getDirection").equals(4));
		}
	}

	@Test
	public void imageCacheSharesFoldsCaseCountsAndHoldsFiftyImages() throws Exception
	{
		Game.menu();
		int before = count("cachedCount");
		// Names that differ only in case must share one Image and add a single entry.
		Object first = Game.create("ImageSprite", "/ui/lv.png");
		Object second = Game.create("ImageSprite", "/UI/LV.png");
		assertSame(Game.call(first, "getImage"), Game.call(second, "getImage"));
		assertEquals(before + 1, count("cachedCount"));
		// Each holder counts: the entry stays after the first release and leaves after the second.
		Game.call(first, "release");
		assertTrue(cached("/ui/lv.png"));
		Game.call(second, "release");
		assertFalse(cached("/ui/lv.png"));
		// Fill names take a slot even with no file behind them, so the cache reaches fifty and
		// loading a new name then returns null.
		for(int slot = before; slot < 50; ++slot)
		{
			Game.call(Game.type, "loadImageCached", "/none/" + slot);
		}
		assertNull(Game.call(Game.type, "loadImageCached", "/ui/lv.png"));
		for(int slot = before; slot < 50; ++slot)
		{
			Game.call(Game.type, "releaseImage", "/none/" + slot);
		}
		assertEquals(before, count("cachedCount"));
	}

	@Test
	public void spriteCacheIsKeyedByNameAndASheetGivesWhatItsFileStates() throws Exception
	{
		Game.menu();
		Object boom = Game.call(Game.type, "loadSpriteCached", "/spr/boom", "/spr/enemies");
		// The cache key is the first name, case folded; a different second argument still returns
		// the same sprite.
		assertSame(boom, Game.call(Game.type, "loadSpriteCached", "/SPR/Boom", "/spr/shots"));
		assertEquals(3, Game.call(boom, "getFrameCount", 0));
		Object sprite = Game.create("AnimatedSprite", Game.create("SpriteSheet", "/spr/player.sprite", "/spr/player.png"));
		// The bounds come from the sheet file, -6 to 6 each way, not from the 24 px frame size.
		assertEquals(Arrays.asList(-6, -6, 6, 6), Arrays.asList(Game.call(sprite, "getLeft"), Game.call(sprite, "getTop"), Game.call(sprite, "getRight"), Game.call(sprite, "getBottom")));
		// frame 2 of the player's image is 24 x 24 at x 48, drawn centred
		Game.call(sprite, "setAnimation", 2);
		Image image = Image.createImage(100, 100);
		Image frames = Image.createImage(72, 24);
		Graphics graphics = frames.getGraphics();
		graphics.setColor(0x0000FF);
		graphics.fillRect(48, 0, 24, 24);
		// A 72 x 24 strip, blue only in frame 2, replaces the sheet's image.
		Game.set(Game.get(sprite, "sheet"), "image", frames);
		Game.call(sprite, "draw", image.getGraphics(), 50, 50);
		// Centred at 50, 50, the 24 px frame covers 38 to 61, so 37 and 62 stay white.
		assertEquals(0x0000FF, Game.pixel(image, 38, 38));
		assertEquals(0x0000FF, Game.pixel(image, 61, 61));
		assertEquals(WHITE, Game.pixel(image, 37, 50));
		assertEquals(WHITE, Game.pixel(image, 62, 50));
	}

	@Test
	public void drawNumberPutsEachDigitInItsPlace() throws Exception
	{
		Game.start();
		Object digits = Game.create("DigitSprite", "/ui/smallnum.png", 14, 7);
		int[] strip = new int[140 * 7];
		for(int index = 0; index < strip.length; ++index)
		{
			// Each 14 px block of the 140 px strip gets blue = digit × 0x10, so a pixel's colour
			// tells which digit was drawn there.
			strip[index] = 0xFF000000 | index % 140 / 14 * 0x10;
		}
		Game.set(Game.get(digits, "sprite"), "image", Image.createRGBImage(strip, 140, 7, false));
		Image image = Image.createImage(60, 7);
		// Drawing 305 from x 5 puts 3 at 5 to 18, 0 at 19 to 32 and 5 at 33 to 46, leaving x 50
		// untouched.
		Game.call(Game.type, "drawNumber", image.getGraphics(), digits, 305, 5, 0);
		assertEquals(0x30, Game.pixel(image, 10, 3));
		assertEquals(0x00, Game.pixel(image, 24, 3));
		assertEquals(0x50, Game.pixel(image, 38, 3));
		assertEquals(WHITE, Game.pixel(image, 50, 3));
		// Three digits of 14 px each.
		assertEquals(42, Game.call(Game.type, "numberWidth", digits, 305));
	}

}
