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
		byte[] data = null;
		data = MainMidlet.readResource(path);
		image = Image.createImage(data, 0, data.length);
		data = null;
		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}
	
	public SpriteImage(SpriteImage spriteImage, int frameIndex) throws Exception
	{
		this.path = spriteImage.path;
		byte[] data = null;
		// Swaps the last four characters of the base path for the frame number and ".png", so
		// "tank.png" with frame 2 loads "tank2.png".
		data = MainMidlet.readResource(new StringBuffer().append(path.substring(0, path.length() - 4)).append(frameIndex).append(".png").toString());
		image = Image.createImage(data, 0, data.length);
		data = null;
		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}
	
	public void draw(Graphics gc, int drawX, int drawY)
	{
		// Anchor 20 is TOP|LEFT, so the position is the top-left corner.
		gc.drawImage(image, drawX, drawY, 20);
	}
}
