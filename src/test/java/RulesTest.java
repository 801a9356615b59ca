/*
 * Drives the running game through the Game helper to check its gameplay rules on shots, spawners,
 * weapons, homing, power, damage, keys and enemy paths. Most tests start play, often frozen by
 * freeze so that only direct calls move objects. They then set fields by name or push new objects
 * straight into the game's live Vector lists, and read the results back by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * Needed for the casts of Game.list results to Vector<Object> before adding to them.
 */
@SuppressWarnings("unchecked")
public class RulesTest
{

	/** Play frozen under the in-game menu: nothing moves, but finished objects are still dropped. */
	private static void freeze() throws Exception
	{
		Game.play();
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 8);
	}

	/**
	 * Reads the named int field from each object in list order, so the array lines up with the
	 * order the game created them in.
	 */
	private static int[] fields(List<?> objects, String name) throws Exception
	{
		int[] values = new int[objects.size()];
		for(int index = 0; index < values.length; ++index)
		{
			values[index] = Game.integer(objects.get(index), name);
		}
		return values;
	}

	/** Fires bullet id from x, y and gives back the shots it made. */
	private static List<?> spawn(int id, int x, int y) throws Exception
	{
		int before = Game.list("enemyShots").size();
		Game.call(Game.type, "spawnShots", id, x, y);
		// Only the shots appended by this call are returned, taken from the size recorded just
		// before it.
		return Game.list("enemyShots").subList(before, Game.list("enemyShots").size());
	}

	@Test
	public void spawnShotsAimsAtThePlayerOrFansOutByCount() throws Exception
	{
		freeze();
		// the player stands at 120, 270; bullet 4 has speed 4
		assertArrayEquals(new int[] { 3, 1 }, new int[] { Game.integer(spawn(4, 90, 260).get(0), "speedX"), Game.integer(spawn(4, 90, 260).get(0), "speedY") });
		// The mirrored offset -30, -10 from the player must give the negated speeds -3, -1.
		assertEquals(-3, Game.integer(spawn(4, 150, 280).get(0), "speedX"));
		assertEquals(-1, Game.integer(spawn(4, 150, 280).get(0), "speedY"));
		// Firing from the player's own spot leaves no sideways speed and the whole speed 4
		// downward.
		assertArrayEquals(new int[] { 0 }, fields(spawn(4, 120, 270), "speedX"));
		assertArrayEquals(new int[] { 4 }, fields(spawn(4, 120, 270), "speedY"));
		// bullet 5 fans 5 shots 20 degrees apart about 90, bullet 6 four
		List<?> odd = spawn(5, 100, 100);
		// The centre angle comes first, then pairs alternate below and above it, 20 degrees
		// further out each pair.
		assertArrayEquals(new int[] { 90, 70, 110, 50, 130 }, fields(odd, "angle"));
		assertArrayEquals(new int[] { 0, 1, -1, 1, -1 }, fields(odd, "speedX"));
		// An even count has no centre shot, so the fan starts 10 degrees either side of 90.
		assertArrayEquals(new int[] { 80, 100, 60, 120 }, fields(spawn(6, 100, 100), "angle"));
	}

	@Test
	public void aSpawnerWaitsItsDelayThenReleasesItsGroupEachIntervalUntilSpent() throws Exception
	{
		Game.play();
		// Zeroing remaining on every spawner and marking every enemy removed lets the game drop
		// them, so the count check below sees only the new spawner's enemies.
		for(Object spawner : Game.list("spawners").toArray())
		{
			Game.set(spawner, "remaining", 0);
		}
		for(Object enemy : Game.list("enemies").toArray())
		{
			Game.set(enemy, "removed", true);
		}
		Game.waitFor(() -> Game.list("spawners").isEmpty() && Game.list("enemies").isEmpty());
		// group 1 sends three enemies twice, 30 ticks apart
		Object spawner = Game.create("Spawner", 1, 10);
		int start = Game.tick();
		((Vector<Object>)Game.list("spawners")).addElement(spawner);
		List<Integer> releases = new ArrayList<>();
		// Polls until the game drops the spent spawner; a change in enemy count between the two
		// size reads is credited to the tick read in between and must be exactly three.
		while(Game.list("spawners").contains(spawner))
		{
			int enemies = Game.list("enemies").size();
			int tick = Game.tick();
			if(Game.list("enemies").size() != enemies)
			{
				assertEquals(enemies + 3, Game.list("enemies").size());
				releases.add(tick - start);
			}
		}
		// The first group must come 41 ticks after start and the second at 72; any other count or
		// timing of groups fails.
		assertEquals(Arrays.asList(41, 72), releases);
	}

	@Test
	public void eachWeaponFiresOnItsOwnInterval() throws Exception
	{
		Game.play();
		Game.call(Game.player(), "setPower", 1);
		// At power 1 the table holds two weapons, fired every 3 and every 5 ticks.
		assertArrayEquals(new int[] { 3, 5 }, (int[])Game.get(Game.type, "weaponIntervals"));
		// An identity set counts each shot object once even if shots compare equal, and seeding it
		// with the existing shots times only new ones.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		seen.addAll(Game.list("playerShots"));
		List<Integer> straight = new ArrayList<>();
		List<Integer> fanned = new ArrayList<>();
		for(int count = 0; count < 20; ++count)
		{
			int tick = Game.tick();
			for(Object shot : Game.list("playerShots").toArray())
			{
				if(seen.add(shot))
				{
					(Game.integer(shot, "angle") == 270 ? straight : fanned).add(tick);
				}
			}
		}
		// Shots at angle 270 belong to the straight weapon; successive ones must be exactly 3
		// ticks apart.
		for(int index = 1; index < straight.size(); ++index)
		{
			assertEquals(3, straight.get(index) - straight.get(index - 1));
		}
		// The other weapon fires two shots together: each pair shares a tick and pairs are 5 ticks
		// apart.
		for(int index = 2; index < fanned.size(); index += 2)
		{
			assertEquals(fanned.get(index - 1), fanned.get(index - 2));
			assertEquals(5, fanned.get(index) - fanned.get(index - 2));
		}
		// At least six of each makes sure both weapons fired several times, not just once.
		assertTrue(straight.size() >= 6 && fanned.size() >= 6);
	}

	@Test
	public void homingShotsFollowTheirTargetWhoseIndexKeepsInStepWithTheEnemies() throws Exception
	{
		freeze();
		for(Object enemy : Game.list("enemies").toArray())
		{
			Game.set(enemy, "removed", true);
		}
		Game.waitFor(() -> Game.list("enemies").isEmpty());
		Vector<Object> enemies = (Vector<Object>)Game.list("enemies");
		// Three enemies all at 200, 100, the first one invisible.
		for(int index = 0; index < 3; ++index)
		{
			Object enemy = Game.create("Enemy", 0);
			Game.set(enemy, "visible", index > 0);
			Game.set(enemy, "x", 200);
			Game.set(enemy, "y", 100);
			enemies.addElement(enemy);
		}
		Object homing = Game.create("Shot", 3, true);
		// With the first enemy invisible, a new homing shot must pick index 2.
		assertEquals(2, Game.integer(homing, "targetIndex"));
		Object[] shots = { homing, Game.create("Shot", 0, true), Game.create("Shot", 0, true) };
		Game.set(shots[1], "targetIndex", 3);
		Game.set(shots[2], "targetIndex", 1);
		((Vector<Object>)Game.list("playerShots")).addAll(Arrays.asList(shots));
		// Removing enemy 0 must shift every stored index down by one: 2 to 1, 3 to 2, 1 to 0.
		Game.set(enemies.get(0), "removed", true);
		Game.waitFor(() -> enemies.size() == 2);
		assertArrayEquals(new int[] { 1, 2, 0 }, fields(Arrays.asList(shots), "targetIndex"));
		// from 120, 270 at speed 8 towards 200, 100
		Game.call(homing, "setPosition", 120, 270);
		Game.call(homing, "update");
		// The offset 80, -170 at speed 8 must come out as speedX 2 and speedY -5.
		assertArrayEquals(new int[] { 2, -5 }, new int[] { Game.integer(homing, "speedX"), Game.integer(homing, "speedY") });
	}

	@Test
	public void powerIsClampedOnPickUpAndOnTheNextStage() throws Exception
	{
		Game.play();
		Object player = Game.player();
		// Starting at power 2, two pickups both leave power at 3, so the second proves the cap;
		// each time the interval table holds power plus one entries.
		Game.call(player, "setPower", 2);
		for(int power : new int[] { 3, 3 })
		{
			// The item effect is placed on the player, and the wait ends when the game drops it
			// from effects.
			Object effect = Game.create("Effect", Game.get(player, "x"), Game.get(player, "y"), "/spr/item", "/spr/enemies");
			((Vector<Object>)Game.list("effects")).addElement(effect);
			Game.waitFor(() -> !Game.list("effects").contains(effect));
			assertEquals(power, Game.call(player, "getPower"));
			assertEquals(power + 1, ((int[])Game.get(Game.type, "weaponIntervals")).length);
		}
		int stage = Game.integer(Game.canvas, "stageIndex");
		// A saved power of 9 and a removed boss bring on the next stage, where power must again be
		// held at 3.
		Game.set(Game.type, "savedPower", 9);
		Object boss = Game.create("Enemy", 2);
		Game.set(boss, "boss", true);
		Game.set(boss, "removed", true);
		((Vector<Object>)Game.list("enemies")).addElement(boss);
		Game.waitFor(() -> Game.running() && Game.integer(Game.canvas, "stageIndex") == stage + 1);
		assertEquals(3, Game.call(Game.player(), "getPower"));
	}

	@Test
	public void hitsCostHpThenLivesAfterEachSpellOfInvincibilityUntilDead() throws Exception
	{
		freeze();
		Object player = Game.create("Player", 0);
		// A 10 point hit on a fresh player leaves 90 hp and 20 ticks of invincibility, with lives
		// unchanged.
		Game.call(player, "hurt", 10);
		assertArrayEquals(new Object[] { 90, 20, 3, false }, new Object[] { Game.call(player, "getHp"), Game.call(player, "getInvincibleTime"), Game.call(player, "getLives"), Game.get(player, "dead") });
		// 20 updates run the invincibility down to 0.
		for(int tick = 0; tick < 20; ++tick)
		{
			Game.call(player, "update");
		}
		assertEquals(0, Game.call(player, "getInvincibleTime"));
		// 95 points against 90 hp costs a life and refills hp to 100.
		Game.call(player, "hurt", 95);
		assertArrayEquals(new Object[] { 100, 2, false }, new Object[] { Game.call(player, "getHp"), Game.call(player, "getLives"), Game.get(player, "dead") });
		// Two more full hits back to back use up the last two lives and leave the player dead at 0
		// hp.
		Game.call(player, "hurt", 100);
		Game.call(player, "hurt", 100);
		assertArrayEquals(new Object[] { 0, 0, true }, new Object[] { Game.call(player, "getHp"), Game.call(player, "getLives"), Game.get(player, "dead") });
	}

	@Test
	public void releasingAnOlderKeyKeepsTheNewerDirection() throws Exception
	{
		Game.play();
		Object player = Game.player();
		// The key pressed last wins: releasing the earlier one must leave direction 2, checked
		// after 200 ms so the game has handled the keys.
		Game.display().keyPressed(-4);
		Game.display().keyPressed(-1);
		Game.display().keyReleased(-4);
		Thread.sleep(200);
		assertEquals(2, Game.call(player, "getDirection"));
		// With no key held the direction returns to 4.
		Game.display().keyReleased(-1);
		Game.waitFor(() -> Game.call(player, "getDirection").equals(4));
	}

	@Test
	public void anEnemyWaitsItsDelayFollowsItsPathPausesAtItsEndsFiresAndLeaves() throws Exception
	{
		freeze();
		// path 4 runs from 120, -20 to 120, 90, waits 40 ticks, then goes on to 120, 340
		Object enemy = Game.create("Enemy", 1);
		// Delay 2 keeps the enemy at 0, 0 and hidden through tick 2.
		Game.set(enemy, "pathId", 4);
		Game.set(enemy, "delay", 2);
		int shots = Game.list("enemyShots").size();
		List<String> places = new ArrayList<>();
		// From tick 3 the y position is -20 + 2 × (t − 2): -18 at tick 3 and 90 at tick 57; the 40
		// tick wait holds it there through tick 97, and it reaches 92 at tick 98.
		for(int tick = 1; !(Boolean)Game.get(enemy, "removed"); ++tick)
		{
			Game.call(enemy, "update");
			if(Arrays.asList(2, 3, 57, 97, 98).contains(tick))
			{
				places.add(Game.get(enemy, "x") + "," + Game.get(enemy, "y") + "," + Game.get(enemy, "visible"));
			}
			// The 90 to 340 leg adds 125 ticks, ending near tick 223, so 300 only stops a run that
			// never ends.
			assertTrue(tick < 300);
		}
		assertEquals(Arrays.asList("0,0,false", "120,-18,false", "120,90,true", "120,90,true", "120,92,true"), places);
		assertEquals(340, Game.get(enemy, "y"));
		// The enemy must have fired at least once along its path.
		assertTrue(Game.list("enemyShots").size() > shots);
	}

}
