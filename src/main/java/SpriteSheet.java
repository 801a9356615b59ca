import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, as a .sprite text file lists them: line 1 holds the bounds (left,
 * top, right, bottom) around the sprite's centre, line 2 each frame as x, y, width and height in
 * the image, and every further line one animation as a list of frame numbers. A sheet is shared
 * through GameCanvas.loadSpriteCached; each object keeps its own AnimatedSprite over it.
 */
public class SpriteSheet
{

	private Image image;

	int[] bounds;

	private int[] frames;

	private int[][] animations;

	public SpriteSheet(String spriteFile, String imageFile)
	{
		image = GameCanvas.loadImageCached(imageFile);
		String[] lines = GameCanvas.splitString(readText(spriteFile).trim(), '\n');
		bounds = numbers(lines[0]);
		frames = numbers(lines[1]);
		animations = new int[lines.length - 2][];
		for(int index = 2; index < lines.length; ++index)
		{
			animations[index - 2] = numbers(lines[index]);
		}
	}

	public int getFrameCount(int animation)
	{
		return animations[animation].length;
	}

	/**
	 * Draws frame number frame of the animation centred on x, y.
	 */
	public void draw(Graphics graphics, int animation, int frame, int x, int y)
	{
		int position = animations[animation][frame] * 4;
		int width = frames[position + 2];
		int height = frames[position + 3];
		graphics.drawRegion(image, frames[position], frames[position + 1], width, height, 0, x - width / 2, y - height / 2, Graphics.TOP | Graphics.LEFT);
	}

	private static int[] numbers(String line)
	{
		String[] parts = GameCanvas.splitString(line.trim(), ',');
		int[] values = new int[parts.length];
		for(int index = 0; index < parts.length; ++index)
		{
			values[index] = Integer.parseInt(parts[index].trim());
		}
		return values;
	}

	private String readText(String path)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			InputStream stream = getClass().getResourceAsStream(path);
			int read;
			while((read = stream.read()) != -1)
			{
				text.append((char)read);
			}
			stream.close();
		}
		catch(Exception e1)
		{
			System.out.println(path + " = null");
		}
		return text.toString();
	}

}
