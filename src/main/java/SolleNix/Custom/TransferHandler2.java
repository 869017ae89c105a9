package SolleNix.Custom;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A <code>TransferHandler</code> that makes its component a drop target. While a drag is over it,
 * the drag is accepted where <code>canImport</code> takes its action, <code>getOverlay</code>'s mark
 * is painted over the component, and a drop is handed to <code>importData</code>.
 */
public abstract class TransferHandler2 extends TransferHandler
{
	/**The component that the drag in progress started from, null when it started in another program*/
	private static JComponent dragsource;
	private DragOverlay overlay;
	/**Makes <code>c</code> a drop target served by this handler*/
	public TransferHandler2 (final JComponent c)
	{
		new DropTarget (c,new DropTargetAdapter ()
		{
			@Override
			public void dragEnter (DropTargetDragEvent dtde)
			{
				dragOver (dtde);
			}
			@Override
			public void dragOver (DropTargetDragEvent dtde)
			{
				DataFlavor[] flavors=dtde.getCurrentDataFlavors ();
				Point drop=dtde.getLocation ();
				if ((canImport (c,dragsource,flavors,drop)&dtde.getDropAction ())==0)
				{
					dtde.rejectDrag ();
					mark (c,null);
				}
				else
				{
					dtde.acceptDrag (dtde.getDropAction ());
					mark (c,getOverlay (c,dragsource,flavors,drop));
				}
			}
			@Override
			public void dropActionChanged (DropTargetDragEvent dtde)
			{
				dragOver (dtde);
			}
			@Override
			public void dragExit (DropTargetEvent dte)
			{
				mark (c,null);
			}
			@Override
			public void drop (DropTargetDropEvent dtde)
			{
				mark (c,null);
				int action=dtde.getDropAction ();
				if ((canImport (c,dragsource,dtde.getCurrentDataFlavors (),dtde.getLocation ())&action)==0)
				{
					dtde.rejectDrop ();
					return;
				}
				dtde.acceptDrop (action);
				dtde.dropComplete (importData (c,dragsource,action,dtde.getTransferable (),dtde.getLocation ()));
			}
		});
	}
	/**Returns the drop actions (COPY, MOVE) that <code>c</code> takes at <code>drop</code>, 0 for none*/
	public abstract int canImport (JComponent c,JComponent source,DataFlavor[] flavors,Point drop);
	/**Imports dropped data with the drop action (1 copy, 2 move); returns whether it succeeded*/
	public abstract boolean importData (JComponent c,JComponent source,int action,Transferable t,Point drop);
	/**Returns the mark that shows where a drop at <code>drop</code> lands, or null for none*/
	public abstract DragOverlay getOverlay (JComponent c,JComponent source,DataFlavor[] flavors,Point drop);
	@Override
	public void exportAsDrag (JComponent comp,InputEvent e,int action)
	{
		dragsource=comp;
		super.exportAsDrag (comp,e,action);
	}
	@Override
	protected void exportDone (JComponent source,Transferable data,int action)
	{
		dragsource=null;
	}
	/**Replaces the mark painted over <code>c</code>*/
	private void mark (JComponent c,DragOverlay o)
	{
		if (overlay!=null)
		{
			c.remove (overlay);
			c.repaint (overlay.getBounds ());
		}
		overlay=o;
		if (o!=null)
		{
			c.add (o,0);
			c.repaint (o.getBounds ());
		}
	}
}
