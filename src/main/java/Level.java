import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage's background, /map/N.png, scrolling under the play. scrollX and scrollY place the
 * player's world on the screen, where loadLevel sets them; the background's own travel is kept
 * in distance, so shots, enemies and the player share screen places.
 */
public class Level
{

	public int scrollX;

	public int scrollY;

	private boolean vertical;

	private String path;

	private Image background;

	private int distance;

	public Level(int index, boolean vertical)
	{
		this.vertical = vertical;
		path = "/map/" + index + ".png";
		background = GameCanvas.loadImageCached(path);
	}

	public boolean isVertical()
	{
		return vertical;
	}

	public void scroll(int step)
	{
		distance += step;
	}

	/**
	 * A vertical stage moves its background down the screen, another one to the left; two copies
	 * cover the seam.
	 */
	public void draw(Graphics graphics)
	{
		if(vertical)
		{
			int offset = distance % background.getHeight();
			graphics.drawImage(background, 0, offset, 0);
			graphics.drawImage(background, 0, offset - background.getHeight(), 0);
		}
		else
		{
			int offset = distance % background.getWidth();
			graphics.drawImage(background, -offset, 0, 0);
			graphics.drawImage(background, background.getWidth() - offset, 0, 0);
		}
	}

	public void dispose()
	{
		GameCanvas.releaseImage(path);
		background = null;
	}

}
