import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{

	@Test
	public void exitScreenGoesBackOnLeftSoftAndEndsTheMidletOnRightSoft() throws Exception
	{
		Game.menu();
		Object mid = MIDletBridge.getCurrentMIDlet();
		Game.press(-1);
		Game.waitFor(() -> Game.integer(Game.canvas, "menuSelection") == 3);
		Game.press(-5);
		Game.waitFor(() -> Game.state() == -2 && Game.get(Game.canvas, "endImage") != null);
		Game.press(-6);
		Game.waitFor(() -> Game.state() == 1);
		Game.press(-5);
		Game.waitFor(() -> Game.state() == -2);
		// the MIDlet ends on the press, so there is no display left for the release
		Game.display().keyPressed(-7);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != mid);
	}

}
