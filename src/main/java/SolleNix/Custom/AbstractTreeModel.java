package SolleNix.Custom;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**Base of a <code>TreeModel</code> that keeps its listeners and tells them of changes; the subclass gives the nodes*/
public abstract class AbstractTreeModel implements TreeModel
{
	private EventListenerList listeners=new EventListenerList ();
	/**Adds a listener*/
	public void addTreeModelListener (TreeModelListener l)
	{
		listeners.add (TreeModelListener.class,l);
	}
	/**Removes a listener*/
	public void removeTreeModelListener (TreeModelListener l)
	{
		listeners.remove (TreeModelListener.class,l);
	}
	/**Tells the listeners that the tree below <code>path</code> has changed*/
	public void fireTreeStructureChanged (Object source,TreePath path)
	{
		fire (0,new TreeModelEvent (source,path));
	}
	/**Tells the listeners that the given children of <code>path</code> have changed*/
	public void fireTreeNodesChanged (Object source,TreePath path,int[] indices,Object[] children)
	{
		fire (1,new TreeModelEvent (source,path,indices,children));
	}
	/**Tells the listeners that the given children were inserted under <code>path</code>*/
	public void fireTreeNodesInserted (Object source,TreePath path,int[] indices,Object[] children)
	{
		fire (2,new TreeModelEvent (source,path,indices,children));
	}
	/**Tells the listeners that the given children were removed from <code>path</code>*/
	public void fireTreeNodesRemoved (Object source,TreePath path,int[] indices,Object[] children)
	{
		fire (3,new TreeModelEvent (source,path,indices,children));
	}
	private void fire (int type,TreeModelEvent e)
	{
		TreeModelListener[] l=listeners.getListeners (TreeModelListener.class);
		for (int i=l.length-1;i>=0;i--)
		{
			switch (type)
			{
				case 0:
					l[i].treeStructureChanged (e);
					break;
				case 1:
					l[i].treeNodesChanged (e);
					break;
				case 2:
					l[i].treeNodesInserted (e);
					break;
				default:
					l[i].treeNodesRemoved (e);
			}
		}
	}
}
