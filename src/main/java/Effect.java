import javax.microedition.lcdui.Graphics;

/**
 * The pick-up a killed enemy leaves: it drifts down the screen until the player collects it or it
 * falls off the bottom.
 */
public class Effect
{

	public boolean removed;

	private int x;

	private int y;

	private AnimatedSprite sprite;

	public Effect(int x, int y, String name, String file)
	{
		this.x = x;
		this.y = y;
		sprite = new AnimatedSprite(GameCanvas.loadSpriteCached(name, file));
	}

	public void update()
	{
		y += 2;
		if(y > 340)
		{
			removed = true;
		}
		sprite.update();
	}

	public void draw(Graphics graphics)
	{
		sprite.draw(graphics, x, y);
	}

	public boolean hitsPlayer(Player player)
	{
		return sprite.overlaps(x, y, player.getSprite(), player.x - GameCanvas.stage.scrollX, player.y);
	}

}
