/*
 * JUnit tests that play whole stages of the running game: each one drives it through Game's
 * emulator keys and reflection, then waits for the game thread to react. The canvas and its static
 * fields carry over from test to test in one JVM, so a test sets stageIndex before Game.play when
 * it needs a particular stage. The enemy helper adds enemies straight to the canvas list, much as
 * a spawner does. The hold helper moves the player with a held key and then waits for it to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlayTest
{

	/** Sends an enemy of the row along the path, as a spawner does, and waits until it shows. */
	@SuppressWarnings("unchecked")
	static Object enemy(int row, int path, boolean boss) throws Exception
	{
		Object enemy = Game.create("Enemy", row);
		// pathId has to be set before the enemy joins the list, because its first update on the
		// game thread calls startPath with it.
		Game.set(enemy, "pathId", path);
		Game.set(enemy, "boss", boss);
		((Vector<Object>)Game.list("enemies")).addElement(enemy);
		// visible only turns true once an update has placed the enemy within the 240 by 320
		// screen.
		Game.waitFor(() -> (Boolean)Game.get(enemy, "visible"));
		return enemy;
	}

	static boolean flag(Object owner, String name) throws Exception
	{
		// With a Class as owner this reads a static field, as the bomb test does with
		// Player.bombActive.
		return (Boolean)Game.get(owner, name);
	}

	private static void hold(int key, Game.Condition until) throws Exception
	{
		Game.display().keyPressed(key);
		Game.waitFor(until);
		Game.display().keyReleased(key);
		// Releasing the key sets direction 4, and waiting for it means the next hold starts with
		// the player stopped.
		Game.waitFor(() -> Game.call(Game.player(), "getDirection").equals(4));
	}

	@Test
	public void aStageScrollsSpawnsItsGroupsAndTheyFightAndFall() throws Exception
	{
		Game.set(Game.canvas, "stageIndex", 0);
		Game.play();
		Object player = Game.player();
		int start = Game.tick();
		// Each hold runs until the condition is met, so the player ends a step or so past each
		// threshold, depending on its speed.
		hold(-3, () -> Game.integer(player, "x") < 110);
		hold(50, () -> Game.integer(player, "y") < 260);
		hold(56, () -> Game.integer(player, "y") > 266);
		int x = Game.integer(player, "x");
		Game.tick();
		Game.tick();
		// Two ticks with no change show that the release stopped the player rather than leaving it
		// moving.
		assertEquals(x, Game.integer(player, "x"));
		// under the first group's left column
		hold(52, () -> Game.integer(player, "x") <= 64);
		assertTrue(Game.list("playerShots").size() > 0);
		Game.waitFor(() -> Game.list("enemies").size() > 0);
		Object enemy = Game.list("enemies").firstElement();
		int y = Game.integer(enemy, "y");
		Game.waitFor(() -> Game.integer(enemy, "y") > y);
		Game.waitFor(() -> Game.list("enemyShots").size() > 0);
		Game.waitFor(() -> flag(enemy, "exploding"));
		Game.waitFor(() -> flag(enemy, "removed") && !Game.list("enemies").contains(enemy));
		// tick returns the stage's distance, so this checks that the stage scrolled more than 40
		// since the start.
		assertTrue(Game.tick() > start + 40);
	}

	@Test
	public void theFirstKeyInPlayShowsHelpOnce() throws Exception
	{
		Game.play();
		// Game.play clears this flag, so it is set again here to make the next key count as the
		// first.
		Game.set(Game.canvas, "firstHelpPending", true);
		Game.press(35);
		Game.waitFor(() -> Game.state() == 9);
		assertEquals("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011", ((String[])Game.get(Game.canvas, "textLines"))[0]);
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 2);
		// the next key is play's own: the soft key opens the in-game menu
		Game.press(35);
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 8);
	}

	@Test
	public void inGameMenuResumesShowsHelpAndLeavesForTheMainMenu() throws Exception
	{
		Game.play();
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 8);
		int distance = Game.integer(Game.get(Game.type, "stage"), "distance");
		Thread.sleep(200);
		// The distance stays the same for 200 ms, which shows the stage does not tick while the
		// in-game menu is open.
		assertEquals(distance, Game.integer(Game.get(Game.type, "stage"), "distance"));
		Game.press(-5);
		Game.waitFor(() -> Game.state() == 2);
		Game.press(-6);
		Game.press(-2);
		Game.press(-5);
		Game.waitFor(() -> Game.state() == 9);
		Game.press(-7);
		Game.press(-2);
		Game.press(-2);
		Game.press(-1);
		// The wait for state 8 confirms that the soft key returned from the help screen to the
		// menu, where these moves leave item 2 selected.
		Game.waitFor(() -> Game.state() == 8 && Game.integer(Game.canvas, "menuSelection") == 2);
		Game.press(-5);
		Game.waitFor(() -> Game.state() == 1);
		// Leaving for the main menu drops the player, the enemies and the stage.
		assertNull(Game.player());
		assertTrue(Game.list("enemies").isEmpty() && Game.get(Game.type, "stage") == null);
	}

	@Test
	public void theBombHurtsVisibleEnemiesClearsHostileShotsAndTheBarGivesItBack() throws Exception
	{
		Game.play();
		Object enemy = enemy(1, 4, false);
		Game.call(Game.type, "spawnShots", 5, 120, 100);
		// The shots are copied to an array now, since the list changes as shots are removed.
		Object[] shots = Game.list("enemyShots").toArray();
		Class<?> player = Game.player().getClass();
		// three bombs and a full bar: the next paint gives the bomb back from the bar
		Game.set(Game.type, "bombCount", 3);
		Game.set(Game.type, "bombBarWidth", 73);
		Game.press(48);
		Game.waitFor(() -> flag(player, "bombActive"));
		assertTrue(flag(enemy, "exploding"));
		Game.waitFor(() -> Game.integer(Game.type, "bombCount") == 3);
		assertEquals(0, Game.integer(Game.type, "bombBarWidth"));
		Game.tick();
		for(Object shot : shots)
		{
			assertTrue(flag(shot, "exploding") || flag(shot, "removed"));
		}
		// a second bomb waits for the first to end
		Game.press(48);
		Game.waitFor(() -> !flag(player, "bombActive"));
		assertEquals(3, Game.integer(Game.type, "bombCount"));
		// a part-filled bar: the bomb costs one, and the bar stands still while it lasts
		Game.set(Game.type, "bombBarWidth", 10);
		Game.press(48);
		Game.waitFor(() -> flag(player, "bombActive"));
		assertEquals(2, Game.integer(Game.type, "bombCount"));
		int bar = Game.integer(Game.type, "bombBarWidth");
		// Twelve ticks is well within BOMB_TIME's 40, so the bomb is still active the whole time.
		for(int tick = 0; tick < 12; ++tick)
		{
			Game.tick();
		}
		assertEquals(bar, Game.integer(Game.type, "bombBarWidth"));
		Game.waitFor(() -> !flag(player, "bombActive"));
		Game.waitFor(() -> Game.integer(Game.type, "bombBarWidth") > bar);
		assertEquals(2, Game.integer(Game.type, "bombCount"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void hitsCostHpUnlessInvincibleAndGameOverOffersTheStageAgainOrTheMenu() throws Exception
	{
		Game.play();
		Object player = Game.player();
		Vector<Object> shots = (Vector<Object>)Game.list("enemyShots");
		// The first shot costs HP and starts invincibility, so the second one, fired during it,
		// leaves HP at 66.
		for(int hp : new int[] { 66, 66 })
		{
			// A shot made with false is not a player's shot, so it never looks for a homing
			// target.
			Object shot = Game.create("Shot", 5, false);
			Game.call(shot, "setPosition", Game.get(player, "x"), Game.get(player, "y"));
			shots.addElement(shot);
			Game.tick();
			Game.tick();
			assertEquals(hp, Game.call(player, "getHp"));
		}
		Game.waitFor(() -> Game.call(player, "getInvincibleTime").equals(0));
		Object enemy = enemy(1, 4, false);
		Game.call(player, "setPosition", Game.get(enemy, "x"), Game.get(enemy, "y"));
		// Touching the enemy after the invincibility has run out costs one more HP.
		Game.waitFor(() -> Game.call(player, "getHp").equals(65));
		for(int key : new int[] { -6, -7 })
		{
			int stage = Game.integer(Game.canvas, "stageIndex");
			for(int life = 0; life < 3; ++life)
			{
				// Each 1000 hit empties the HP, so every call costs a life; three are enough here
				// to reach game over, state 11.
				Game.call(Game.player(), "hurt", 1000);
			}
			Game.waitFor(() -> Game.state() == 11);
			assertNotNull(Game.get(Game.type, "gameOverImage"));
			Game.press(key);
			// -6 plays the same stage again and -7 goes to the menu; either way stageIndex stays
			// the same.
			Game.waitFor(() -> Game.running() && Game.state() == (key == -6 ? 2 : 1));
			assertEquals(stage, Game.integer(Game.canvas, "stageIndex"));
		}
	}

	@Test
	public void aBossClearsTheStageWithPowerCarriedAndTheLastBossEndsTheDemo() throws Exception
	{
		Game.set(Game.canvas, "stageIndex", 0);
		Game.play();
		Object player = Game.player();
		// setPower also stores the power in GameCanvas.savedPower, which the next stage's player
		// starts with.
		Game.call(player, "setPower", 2);
		Game.call(enemy(2, 5, true), "hurt", 1000);
		Game.waitFor(() -> Game.state() == 2 && Game.running() && Game.integer(Game.canvas, "stageIndex") == 1);
		assertNotSame(player, Game.player());
		assertEquals(2, Game.call(Game.player(), "getPower"));
		assertEquals(100, Game.call(Game.player(), "getHp"));
		// In this build stage 4 is the last, so the state reached after its boss, 98, is the end
		// of the demo.
		Game.set(Game.canvas, "stageIndex", 4);
		Game.play();
		Game.call(enemy(2, 5, true), "hurt", 1000);
		Game.waitFor(() -> Game.state() == 98);
		Game.press(35);
		Game.waitFor(() -> Game.state() == 1 && Game.player() == null);
	}

}
