package SolleNix.Custom;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**The mark, over a component, of where a drop lands: the outline of a rectangle in the component's coordinates*/
public class DragOverlay extends JComponent
{
	/**Makes the mark of <code>r</code>*/
	public DragOverlay (Rectangle r)
	{
		setBounds (r);
	}
	@Override
	protected void paintComponent (Graphics g)
	{
		g.setColor (UIManager.getColor ("Tree.selectionBorderColor"));
		g.drawRect (0,0,getWidth ()-1,getHeight ()-1);
		g.drawRect (1,1,getWidth ()-3,getHeight ()-3);
	}
	/**
	 * Returns the mark for a drop at <code>drop</code> on the closest row of <code>tree</code>. With
	 * <code>into</code>, the middle third of a row that is not a leaf marks that row; otherwise the
	 * row's parent is marked, or the whole visible area when the parent is the hidden root. No mark
	 * between rows is drawn, whatever <code>between</code> says.
	 */
	public static DragOverlay getTreeOverlay (JTree tree,Point drop,boolean into,boolean between)
	{
		int row=tree.getClosestRowForLocation (drop.x,drop.y);
		TreePath tp=tree.getPathForRow (row);
		if (tp==null)
		{
			return null;
		}
		Rectangle r=tree.getRowBounds (row);
		boolean middle=drop.y>=r.y+(r.height/3)&&drop.y<=r.y+((r.height*2)/3);
		if (into&&middle&&!tree.getModel ().isLeaf (tp.getLastPathComponent ()))
		{
			return new DragOverlay (r);
		}
		TreePath parent=tp.getParentPath ();
		if (tree.getRowForPath (parent)<0)
		{
			return new DragOverlay (tree.getVisibleRect ());
		}
		return new DragOverlay (tree.getPathBounds (parent));
	}
}
