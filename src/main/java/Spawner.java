/**
 * One record of a stage map: the group row it releases and the ticks it waits first. GameCanvas.run
 * counts the delay down, then releases the group every interval until remaining, the group row's
 * field 0, is spent.
 */
public class Spawner
{

	public int group;

	public int delay;

	public int remaining;

	public int timer;

	public Spawner(int group, int delay)
	{
		this.group = group;
		this.delay = delay;
		remaining = GameCanvas.groupValue(group, 0);
	}

}
