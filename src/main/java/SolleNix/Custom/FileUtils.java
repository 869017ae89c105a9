package SolleNix.Custom;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.filechooser.FileSystemView;

/**What the system shows for a file*/
public class FileUtils
{
	/**Returns the name that the system shows for a file*/
	public static String getDisplayName (File f)
	{
		return FileSystemView.getFileSystemView ().getSystemDisplayName (f);
	}
	/**Returns the system's icon for a file, greyed when not enabled, or null where the system has none*/
	public static ImageIcon getSpecialIcon (File f,boolean enabled)
	{
		Icon icon=FileSystemView.getFileSystemView ().getSystemIcon (f);
		if (icon==null)
		{
			return null;
		}
		BufferedImage img=new BufferedImage (icon.getIconWidth (),icon.getIconHeight (),BufferedImage.TYPE_INT_ARGB);
		Graphics g=img.createGraphics ();
		icon.paintIcon (new JLabel (),g,0,0);
		g.dispose ();
		return new ImageIcon (enabled?img:GrayFilter.createDisabledImage (img));
	}
}
