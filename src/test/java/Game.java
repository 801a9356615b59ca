import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real Mid started in MicroEmulator's headless mode, once in each test JVM. Keys go through
 * the emulator's display and are handled on its event thread; the game's fields and methods are
 * reached by reflection, since its classes live in the emulator's MIDlet class loader.
 */
class Game
{

	static Object canvas;

	static Class<?> type;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void start() throws Exception
	{
		if(canvas == null)
		{
			new Thread(() -> Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "Mid" })).start();
			waitFor(() -> MIDletBridge.getMIDletAccess() != null && display() != null && display().getCurrent() != null);
			canvas = display().getCurrent();
			type = canvas.getClass();
		}
	}

	/** Brings the game to the main menu, opened and taking keys: its 180 px title has slid to its place. */
	static void menu() throws Exception
	{
		start();
		if(state() != 1)
		{
			call(canvas, "startTransition", 1);
		}
		waitFor(() -> state() == 1 && running());
		while(!(Boolean)get(canvas, "menuRevealed"))
		{
			press(35);
			Thread.sleep(100);
		}
		waitFor(() -> integer(canvas, "menuScrollX") == 240 - 180 + 15);
	}

	/** Moves down the main menu to the item and selects it. */
	static void choose(int item) throws Exception
	{
		menu();
		while(integer(canvas, "menuSelection") != item)
		{
			int next = (integer(canvas, "menuSelection") + 1) % 4;
			press(-2);
			waitFor(() -> integer(canvas, "menuSelection") == next);
		}
		press(-5);
	}

	/**
	 * Starts the current stage afresh with the first-key help already seen: in play as a soft key
	 * on the pause screen does, elsewhere through the story and its soft key.
	 */
	static void play() throws Exception
	{
		start();
		if(state() == 2)
		{
			call(canvas, "startTransition", 2);
		}
		else
		{
			choose(0);
			waitFor(() -> state() == 13 && running());
			press(-7);
		}
		waitFor(() -> state() == 2 && running());
		set(canvas, "firstHelpPending", false);
	}

	/** Waits for the end of a game tick: the stage scrolls once each tick. */
	static int tick() throws Exception
	{
		Object stage = get(type, "stage");
		int distance = integer(stage, "distance");
		waitFor(() -> integer(stage, "distance") != distance);
		Thread.sleep(5);
		return integer(stage, "distance");
	}

	static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + integer(canvas, "state"));
			}
			Thread.sleep(2);
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key)
	{
		display().keyPressed(key);
		display().keyReleased(key);
	}

	static int state() throws Exception
	{
		return integer(canvas, "state");
	}

	static boolean running() throws Exception
	{
		return (Boolean)get(canvas, "running");
	}

	static Object player() throws Exception
	{
		return get(type, "player");
	}

	/** One of the canvas's object lists, static or not. */
	static Vector<?> list(String name) throws Exception
	{
		return (Vector<?>)field(type, name).get(canvas);
	}

	/** Makes an object of one of the game's classes. */
	static Object create(String name, Object... arguments) throws Exception
	{
		return Class.forName(name, true, type.getClassLoader()).getConstructors()[0].newInstance(arguments);
	}

	static Image paint() throws Exception
	{
		Image image = Image.createImage(240, 320);
		call(canvas, "paint", image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Reads a field of owner, or a static one where owner is a Class. */
	static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	static int integer(Object owner, String name) throws Exception
	{
		return (Integer)get(owner, name);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner, value);
	}

	static Object call(Object owner, String name, Object... arguments) throws Exception
	{
		for(Method method : (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredMethods())
		{
			if(method.getName().equals(name) && method.getParameterCount() == arguments.length)
			{
				method.setAccessible(true);
				return method.invoke(owner, arguments);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Field field = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

}
