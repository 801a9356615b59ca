import javax.microedition.lcdui.Image;

/**
 * One whole image, taken from GameCanvas's image cache and given back to it by release.
 */
public class ImageSprite
{

	private String path;

	private Image image;

	public ImageSprite(String path)
	{
		this.path = path;
		image = GameCanvas.loadImageCached(path);
	}

	public Image getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	public void release()
	{
		GameCanvas.releaseImage(path.toLowerCase());
		image = null;
	}

}
