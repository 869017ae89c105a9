/*
 * Builds the tree on the Swing event thread, turns on editing, drag and drop and the popup menu,
 * and registers a listener that prints both the start and the end of each file transfer. The tree
 * is shown in a scrolling window that ends the program when it is closed.
 */
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import SolleNix.Custom.FileTree;

/**Shows a FileTree on the folder named by the argument, or on the file system's roots, and prints its transfers*/
public class FileTreeExample
{
	public static void main (final String[] args)
	{
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				// With no argument the root is null; getAbsoluteFile resolves a relative argument
				// against the working directory.
				FileTree tree=new FileTree (args.length>0?new File (args[0]).getAbsoluteFile ():null,null,null,true);
				tree.setEditable (true);
				tree.enableDND (true);
				tree.enablePopupMenu (true);
				tree.addTransferListener (new FileTree.FileTransferListener ()
				{
					public void transferStarted (FileTree.FileTransferEvent fte)
					{
						print ("started",fte);
					}
					public void transferStopped (FileTree.FileTransferEvent fte)
					{
						print ("stopped",fte);
					}
				});
				JFrame frame=new JFrame ("FileTree");
				frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
				frame.add (new JScrollPane (tree));
				frame.setSize (400,500);
				frame.setVisible (true);
			}
		});
	}
	static void print (String what,FileTree.FileTransferEvent fte)
	{
		// Any type other than MOVE is printed as COPY.
		String type=fte.getType ()==FileTree.FileTransferEvent.MOVE?"MOVE":"COPY";
		System.out.println (type+" "+what+": "+fte.getSource ()+" -> "+fte.getDestination ()+" success="+fte.getSuccess ());
	}
}
