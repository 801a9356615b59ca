import javax.microedition.lcdui.Graphics;

/**
 * A strip of the ten digits 0 to 9 side by side, each digitWidth wide; draw shows the one digit
 * named by digit at the position set last.
 */
public class DigitSprite
{

	public ImageSprite sprite;

	public int digit;

	public int digitWidth;

	private int digitHeight;

	private int x;

	private int y;

	public DigitSprite(String path, int digitWidth, int digitHeight)
	{
		sprite = new ImageSprite(path);
		this.digitWidth = digitWidth;
		this.digitHeight = digitHeight;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics graphics)
	{
		graphics.drawRegion(sprite.getImage(), digit * digitWidth, 0, digitWidth, digitHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

}
