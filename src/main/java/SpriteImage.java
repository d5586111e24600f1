/*
 * Loads a PNG resource into an Image, records its size and draws it with its top-left corner at
 * the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {
	public int width;
	public int height;
	public String path = "";
	public Image image;
	
	public SpriteImage(String path) throws Exception
	{
		this.path = path;
		byte[] data = MainMidlet.readResource(path);
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}
	
	public SpriteImage(SpriteImage spriteImage, int frameIndex) throws Exception
	{
		this.path = spriteImage.path;
		// Replaces the last four characters of the path with the index and .png, so tank.png and 3
		// give tank3.png; path must be assigned first.
		byte[] data = MainMidlet.readResource(new StringBuffer().append(path.substring(0, path.length() - 4)).append(frameIndex).append(".png").toString());
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}
	
	public void draw(Graphics gc, int drawX, int drawY)
	{
		gc.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}
}
