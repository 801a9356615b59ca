import javax.microedition.lcdui.Graphics;

/**
 * One object's place in the animations of a shared SpriteSheet: which animation it shows and
 * which of its frames.
 */
public class AnimatedSprite
{

	private SpriteSheet sheet;

	private int animation;

	private int frame;

	public AnimatedSprite(SpriteSheet sheet)
	{
		this.sheet = sheet;
	}

	/**
	 * Starts the animation from its first frame, unless it is already showing.
	 */
	public void setAnimation(int animation)
	{
		if(this.animation != animation)
		{
			this.animation = animation;
			frame = 0;
		}
	}

	/**
	 * Moves on one frame and answers true when the animation has run through and starts again.
	 */
	public boolean update()
	{
		frame = (frame + 1) % sheet.getFrameCount(animation);
		return frame == 0;
	}

	public void draw(Graphics graphics, int x, int y)
	{
		sheet.draw(graphics, animation, frame, x, y);
	}

	public int getLeft()
	{
		return sheet.bounds[0];
	}

	public int getTop()
	{
		return sheet.bounds[1];
	}

	public int getRight()
	{
		return sheet.bounds[2];
	}

	public int getBottom()
	{
		return sheet.bounds[3];
	}

	/**
	 * True where the bounds of this sprite centred on x, y meet those of other centred on otherX,
	 * otherY.
	 */
	public boolean overlaps(int x, int y, AnimatedSprite other, int otherX, int otherY)
	{
		return x + getLeft() < otherX + other.getRight() && otherX + other.getLeft() < x + getRight() && y + getTop() < otherY + other.getBottom() && otherY + other.getTop() < y + getBottom();
	}

}
