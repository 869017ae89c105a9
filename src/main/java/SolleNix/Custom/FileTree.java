/*
 * Shows a directory tree in a JTree, backed by a lazy model that lists each directory on demand,
 * caches the listing and refreshes it when the directory's lastModified changes. The hidden root
 * is a String, and its children are base's entries, or the filesystem roots when base is null.
 * Every cached child is wrapped as a SpecialFile, whose display name and icon the renderer fills
 * in on a background thread and then announces with a nodes-changed event. Drag and drop, the
 * popup menu and the public copy and move methods all go through copyFiles and moveFiles, which
 * notify FileTransferListeners before and after each entry and let them skip it. The selection
 * helpers turn Files into TreePaths by walking up the parents to base.
 */
package SolleNix.Custom;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FileTree extends JTree
{
	/**
	 * Root node object. It is the String "root", which the model reports as a non-leaf and uses as
	 * the cache key for the top-level listing.
	 */
	private String top;
	/**
	 * Directory whose entries form the first visible level. When it is null, the filesystem roots
	 * are shown instead.
	 */
	private File base;
	/**
	 * Passed straight to listFiles, so a null filter lists every entry.
	 */
	private FileFilter fltr;
	/**
	 * Passed to Arrays.sort, where a null comparator falls back to File's natural path order.
	 */
	private Comparator<File> ord;
	private boolean specialicons;
	private boolean popupenabled;
	private JPopupMenu filemenu;
	/**
	 * The model's cache is shared between the renderer's background task and the EDT.
	 */
	private FileTreeModel ftm;
	private ArrayList<FileTransferListener> transferlisteners;
	/**
	 * Makes low-priority daemon threads, so neither drop copies nor renderer lookups keep the JVM
	 * alive.
	 */
	private ThreadFactory tf;
	/**
	 * Runs the renderer's deferred name and icon lookups. It is built with 1 and the daemon
	 * factory.
	 */
	private ThreadController tc;	
	/**'Standard' buffer size for transferring data*/
	final static int bufsize=1048576;
	/**New subclass of <code>JTree</code> designed to show directory/file structures<br><b>#######WARNING!#######</b><br>This component locks on some actions, so don't use it on the swing EDT unless you know what you're doing!*/
	public FileTree (File base,FileFilter fltr,Comparator<File> ord,boolean specialicons)
	{
		super ();
		this.base=base;
		this.fltr=fltr;
		this.ord=ord;
		this.specialicons=specialicons;
		this.top="root";
		this.ftm=new FileTreeModel ();
		this.transferlisteners=new ArrayList<>();
		this.tf=new ThreadFactory ()
		{
			public Thread newThread(Runnable r)
			{
				Thread t=new Thread (r);
				t.setPriority (Thread.MIN_PRIORITY);
				t.setDaemon (true);
				return t;
			}
		};
		this.tc=new ThreadController (1,tf);
		// The model has to be set before the renderer and editor, which query it through the tree.
		this.setModel (ftm);
		this.setRootVisible (false);
		this.setShowsRootHandles (true);
		this.setExpandsSelectedPaths (true);
		this.setScrollsOnExpand (true);
		this.setRowHeight (18);
		// addSelectedFiles checks this mode and then selects only the last file.
		this.getSelectionModel ().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
		FileTreeCellRenderer ftcr=new FileTreeCellRenderer ();
		this.setCellRenderer (ftcr);
		this.setCellEditor (new DefaultTreeCellEditor (this,ftcr)
		{
			File value;
			@Override
			public Component getTreeCellEditorComponent (JTree tree,Object value,boolean isselected,boolean expanded,boolean leaf,int row)
			{
				Component c=super.getTreeCellEditorComponent (tree,value,isselected,expanded,leaf,row);
				// Reuses the renderer's icon, so a cell being edited keeps its special icon rather
				// than the default one.
				editingIcon=((JLabel)renderer.getTreeCellRendererComponent (tree,value,isselected,expanded,leaf,row,true)).getIcon ();
				if (value!=null)
				{
					File f=(File)value;
					// Kept so that getCellEditorValue can rebuild the edited file inside the same
					// parent directory.
					this.value=f;
					((JTextField)editingComponent).setText (f.getName ());
				}
				return c;
			}
			@Override
			public Object getCellEditorValue ()
			{
				// The edit yields a sibling File with the typed name. valueForPathChanged then
				// compares it with the old file and renames on disk.
				File parent=value.getParentFile ();
				return new File (parent,((JTextField)editingComponent).getText ());
			}
		});
		this.setTransferHandler (new TransferHandler2 (this)
		{
			@Override
			public int getSourceActions (JComponent c)
			{
				return COPY_OR_MOVE;
			}
			public boolean importData (JComponent c,JComponent source,int action,Transferable t,Point drop)
			{
				if (t.isDataFlavorSupported (DataFlavor.javaFileListFlavor))
				{
					try
					{
						// The drop point is mapped to the nearest row, so a drop below the last
						// row still targets that row.
						int row=getClosestRowForLocation (drop.x,drop.y);
						TreePath tp=getPathForRow (row);
						File target=(File)tp.getLastPathComponent ();
						if (target.isDirectory ())
						{
							Rectangle r=getRowBounds (row);
							// Only a drop on the middle third of a directory row goes into that
							// directory; the top and bottom thirds go to its parent. For example,
							// with r.y=36 and height 18, y from 42 to 48 drops inside and y=40
							// drops into the parent.
							if (drop.y<r.y+(r.height/3)||drop.y>r.y+((r.height*2)/3))
							{
								target=target.getParentFile ();
							}
						}
						// A file row can never be a destination, so its folder is used. This also
						// covers a directory replaced by its parent above, since that parent is
						// itself a directory.
						if (target.isFile ())
						{
							target=target.getParentFile ();
						}
						List<?> files=(List<?>)t.getTransferData (DataFlavor.javaFileListFlavor);
						final File[] fs=files.toArray (new File[files.size ()]);
						File[] aux=null;
						// A move runs on the calling thread and its results get selected. A copy
						// runs on a new daemon thread and returns at once, so copied files are not
						// selected here.
						if (action==MOVE)
						{
							aux=moveFiles (target,fs);
						}
						if (action==COPY)
						{
							final File copytarget=target;
							tf.newThread (new Runnable ()
							{
								public void run()
								{
									copyFiles (copytarget,fs);
								}
							}).start ();
						}
						// aux can hold nulls for skipped entries; addSelectedFile ignores those.
						if (aux!=null)
						{
							addSelectedFiles (aux);
						}
						return true;
					}
					catch (Exception e)
					{
						return false;
					}
				}
				return false;
			}

			@Override
			public Transferable createTransferable (JComponent c)
			{
				return new FileTransferable (getSelectedFiles ());
			}

			public int canImport (JComponent c,JComponent source,DataFlavor[] flavors,Point drop)
			{
				for (int i=0;i<flavors.length;i++)
				{
					// Any drag that offers a file list is accepted for both actions. Whether to
					// copy or move is left to the handler.
					if (DataFlavor.javaFileListFlavor.equals (flavors[i]))
					{
						return COPY_OR_MOVE;
					}
				}
				return NONE;
			}
			
			public DragOverlay getOverlay (JComponent c,JComponent source,DataFlavor[] flavors,Point drop)
			{
				return DragOverlay.getTreeOverlay (FileTree.this,drop,true,false);
			}
		});
		JMenuItem newfolder=new JMenuItem ("New folder");
		JMenuItem deletefolder=new JMenuItem ("Delete folder");
		newfolder.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				// The new folder goes into the selected folder, a selected file's folder, or the base.
				File dir=getSelectedFile ();
				if (dir==null)
				{
					dir=FileTree.this.base;
				}
				else if (dir.isFile ())
				{
					dir=dir.getParentFile ();
				}
				if (dir!=null)
				{
					// The name is fixed. If a "New folder" already exists there, mkdir returns
					// false and the existing folder gets selected instead.
					File f=new File (dir,"New folder");
					f.mkdir ();
					setSelectedFile (f);
				}
			}
		});
		deletefolder.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				File f=getSelectedFile ();
				// Only directories are deleted from this item; a selected plain file is left
				// alone.
				if (f!=null&&f.isDirectory ())
				{
					delete (f);
					repaint ();
				}
			}
		});
		filemenu=new JPopupMenu ();
		filemenu.add (newfolder);
		filemenu.add (deletefolder);
		this.popupenabled=false;
		this.addMouseListener (new MouseAdapter ()
		{
			@Override
			public void mousePressed (MouseEvent me)
			{
				maybeShowPopup (me);
			}
			@Override
			public void mouseReleased (MouseEvent me)
			{
				maybeShowPopup (me);
			}
			private void maybeShowPopup (MouseEvent me)
			{
				// The trigger is checked on both press and release because platforms differ over
				// which of the two events carries the popup trigger.
				if (popupenabled)
				{
					if (me.isPopupTrigger ())
					{
						filemenu.show (me.getComponent (),me.getX (),me.getY ());
					}
				}
			}
		});
	}
	/**Adds files transfer listener*/
	public void addTransferListener (FileTransferListener ftl)
	{
		// Locks on the list itself, the same lock the transfer loops hold while iterating it from
		// other threads.
		synchronized (transferlisteners)
		{
			transferlisteners.add (ftl);
		}
	}
	/**Removes files transfer listener*/
	public void removeTransferListener (FileTransferListener ftl)
	{
		synchronized (transferlisteners)
		{
			transferlisteners.remove (ftl);
		}
	}
	/**Copies files into a directory*/
	public synchronized File[] importFiles (File dir,File[] files)
	{
		// Same as copyFiles: the top-level results are returned and nothing is counted as pending
		// outside the array.
		return copyFiles (dir,files,true,false);
	}
	/**Copies files into directory <code>dir</code>*/
	public synchronized File[] copyFiles (File dir,File[] files)
	{
		return copyFiles (dir,files,true,false);
	}
	/**Moves files to directory <code>dir</code>*/
	public synchronized File[] moveFiles (File dir,File[] files)
	{
		// Locks on the tree instance, so moves and synchronized copies never run at the same time.
		return moveFiles (dir,files,true);
	}
	/**Moves files to directory <code>dir</code>*/
	private File[] moveFiles (File dir,File[] files,boolean results)
	{
		// Each slot stays null for an entry that was skipped.
		File[] aux=new File[files.length];
		for (int i=0;i<files.length;i++)
		{
			String src=files[i].getPath ();
			String dst=dir.getPath ();
			// Skips moving a folder onto itself or into its own subtree by comparing path prefixes
			// with a separator appended. For src "/a/b", dst "/a/b/c" is skipped but "/a/bc" is
			// allowed.
			if (dst.equals (src)||dst.startsWith (src.endsWith (File.separator)?src:src+File.separator))
			{
				continue;
			}
			File des=new File (dir,files[i].getName ());
			// Moving an entry into the folder that already holds it is skipped.
			if (des.equals (files[i]))
			{
				continue;
			}
			// Unlike copyFiles, this counts only the remaining top-level entries, since a move
			// does not recurse.
			boolean hasmore=i<files.length-1;
			boolean abort=false;
			synchronized (transferlisteners)
			{
				for (Iterator<FileTransferListener> i2=transferlisteners.iterator ();i2.hasNext ();)
				{
					FileTransferListener ftl=i2.next ();
					try
					{
						// A listener aborts by throwing. Later listeners are still notified, and
						// the entry is then skipped without a stop event.
						ftl.transferStarted (new FileTransferEvent (files[i],des,FileTransferEvent.MOVE,null,hasmore,true));
					}
					catch (AbortTransferException ate)
					{
						abort=true;
					}
				}
			}
			if (abort)
			{
				continue;
			}
			// Files.move replaces an existing target, and copies the file when it goes to another
			// file system.
			boolean success=true;
			try
			{
				Files.move (files[i].toPath (),des.toPath (),StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ioe)
			{
				success=false;
			}
			synchronized (transferlisteners)
			{
				for (Iterator<FileTransferListener> i2=transferlisteners.iterator ();i2.hasNext ();)
				{
					FileTransferListener ftl=i2.next ();
					// Stop events carry no exception for moves; failure shows only through the
					// success flag.
					ftl.transferStopped (new FileTransferEvent (files[i],des,FileTransferEvent.MOVE,null,hasmore,success));
				}
			}
			if (results)
			{
				aux[i]=des;
			}
		}
		// Repaints once after the whole batch, not per file.
		repaint ();
		return aux;
	}
	/**Copies files into a directory, recursing into subdirectories so that listener events arrive in order*/
	private File[] copyFiles (File dir,File[] files,boolean results,boolean outermore)
	{
		File[] aux=new File[files.length];
		for (int i=0;i<files.length;i++)
		{
			String src=files[i].getPath ();
			String dst=dir.getPath ();
			// Same self-and-subtree guard as in moveFiles, applied at every recursion level.
			if (dst.equals (src)||dst.startsWith (src.endsWith (File.separator)?src:src+File.separator))
			{
				continue;
			}
			File des=new File (dir,files[i].getName ());
			if (des.equals (files[i]))
			{
				continue;
			}
			// hasmore is false only for the last transfer of the whole operation, and for a directory
			// only on its stop event. Entries still pending at any outer level and the contents of a
			// non-empty directory both count as more.
			File[] list=files[i].listFiles ();
			// For example, copying one directory D holding one file x gives D start true, x start
			// and stop true (outermore), and D stop false.
			boolean hasmore=i<files.length-1||outermore||list!=null&&list.length!=0;
			boolean abort=false;
			synchronized (transferlisteners)
			{
				for (Iterator<FileTransferListener> i2=transferlisteners.iterator ();i2.hasNext ();)
				{
					FileTransferListener ftl=i2.next ();
					try
					{
						ftl.transferStarted (new FileTransferEvent (files[i],des,FileTransferEvent.COPY,null,hasmore,true));
					}
					catch (AbortTransferException ate)
					{
						abort=true;
					}
				}
			}
			if (abort)
			{
				continue;
			}
			Exception e=null;
			// A file that is neither a regular file nor a directory gets start and stop events but
			// copies nothing, and is reported as a success.
			if (files[i].isFile ())
			{
				e=copyFile (files[i],des);
			}
			if (files[i].isDirectory ())
			{
				// mkdir's result is not checked. If the folder cannot be made, the nested copies
				// report their own errors.
				des.mkdir ();
				// Nested copies pass results=false because their results are not returned. The
				// directory's own stop event still follows, so hasmore stays true through the
				// subtree.
				if (list==null)
				{
					e=new IOException ("Cannot list "+files[i]);
				}
				else
				{
					copyFiles (des,list,false,true);
				}
				hasmore=i<files.length-1||outermore;
			}
			synchronized (transferlisteners)
			{
				for (Iterator<FileTransferListener> i2=transferlisteners.iterator ();i2.hasNext ();)
				{
					FileTransferListener ftl=i2.next ();
					ftl.transferStopped (new FileTransferEvent (files[i],des,FileTransferEvent.COPY,e,hasmore,e==null));
				}
			}
			if (results)
			{
				aux[i]=des;
			}
		}
		return aux;
	}
	/**Deletes a file, or a folder with all that it holds; a link is deleted, not followed*/
	private static void delete (File f)
	{
		// A symbolic link is deleted as itself, so the target's contents are never removed.
		File[] files=Files.isSymbolicLink (f.toPath ())?null:f.listFiles ();
		for (int i=0;files!=null&&i<files.length;i++)
		{
			delete (files[i]);
		}
		// Children are deleted first because File.delete only removes empty directories.
		f.delete ();
	}
	/**Returns TreePath for file*/
	private TreePath getPath (File f)
	{
		ArrayList<File> aux=new ArrayList<File> ();
		while (f!=null)
		{
			// The walk stops at base, because base's children sit directly under the hidden root.
			if (base!=null&&base.equals (f))
			{
				break;
			}
			aux.add (f);
			f=f.getParentFile ();
		}
		Collections.reverse (aux);
		Object parent=top;
		TreePath path=new TreePath (parent);
		for (Iterator<File> i=aux.iterator ();i.hasNext ();)
		{
			f=i.next ();
			// A step is added only when the current parent lists a nonzero count. A failed listing
			// gives -1, which still counts as nonzero.
			if (ftm.getChildCount (parent)!=0)
			{
				path=path.pathByAddingChild (f);
				parent=f;
			}
		}
		return path;
	}
	/**Copies file <code>a</code> to <code>b</code> and repaints the tree*/
	public Exception copyFile (File a,File b)
	{
		// Returns null on success and the exception otherwise; the repaint happens in both cases.
		Exception e=copy (a,b);
		repaint ();
		return e;
	}
	/**Copies file <code>a</code> to <code>b</code> without repainting*/
	public static Exception copy (File a,File b)
	{
		// Empty files are written directly, so an existing b is emptied. A zero-length buffer would
		// make read return 0 instead of -1, and the loop would never end.
		if (a.length ()==0)
		{
			try
			{
				new FileOutputStream (b).close ();
				return null;
			}
			catch (Exception e)
			{
				return e;
			}
		}
		FileInputStream in=null;
		FileOutputStream out=null;
		try
		{
			in=new FileInputStream (a);
			out=new FileOutputStream (b);
			byte[] buf;
			if (a.length ()>bufsize)
			{
				buf=new byte[bufsize];
			}
			else
			{
				// The buffer is sized min(length, bufsize). A 300-byte file uses a 300-byte
				// buffer, while 5 MiB uses 1048576 bytes.
				buf=new byte[(int)a.length ()];
			}
			int l=0;
			// The copy runs until read reports end of stream, not a fixed number of bytes, so a
			// file that grows during the copy is copied in full.
			while ((l=in.read (buf))!=-1)
			{
				out.write (buf,0,l);
			}
		}
		catch (IOException e)
		{
			try
			{
				in.close ();
			}
			catch (Exception e2)
			{
			}
			try
			{
				out.close ();
			}
			catch (Exception e2)
			{
			}
			return e;
		}
		finally
		{
			try
			{
				in.close ();
			}
			catch (Exception e)
			{
			}
			try
			{
				out.close ();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}
	/**Sets file filter*/
	public void setFileFilter (FileFilter fltr)
	{
		this.fltr=fltr;
		reload ();
	}
	/**Sets file comparator*/
	public void setFileComparator (Comparator<File> ord)
	{
		this.ord=ord;
		reload ();
	}
	/**(Re)loads files*/
	public void reload ()
	{
		// Dropping every cached listing makes each directory list again with the current filter
		// and comparator.
		ftm.clearCache ();
		reload (new TreePath (top));
	}
	/**(Re)loads files*/
	private void reload (TreePath path)
	{
		// State is captured before collapsing, because collapsing and clearing toggled paths
		// discard expansion, and the structure event can drop the selection.
		File[] selected=getSelectedFiles ();
		Enumeration<TreePath> expanded=getExpandedDescendants (path);
		TreePath editing=getEditingPath ();
		collapsePath (path);
		clearToggledPaths ();
		// Tells the tree that everything under path is invalid, so it asks the model for children
		// again.
		ftm.fireTreeStructureChanged (ftm,path);
		if (selected!=null)
		{
			setSelectedFiles (selected);
		}
		if (expanded!=null)
		{
			while (expanded.hasMoreElements ())
			{
				try
				{
					expandPath (expanded.nextElement ());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (editing!=null)
		{
			startEditingAtPath (editing);
		}
	}
	/**Enables DND*/
	public void enableDND (boolean f)
	{
		this.setDragEnabled (f);
	}
	/**Returns the popup menu*/
	public JPopupMenu getPopupMenu ()
	{
		return filemenu;
	}
	/**Enables popup menu*/
	public void enablePopupMenu (boolean f)
	{
		this.popupenabled=f;
	}
	/**Returns selected files*/
	public File[] getSelectedFiles ()
	{
		TreePath[] paths=getSelectionPaths ();
		if (paths==null)
		{
			return null;
		}
		File[] aux=new File[paths.length];
		for (int i=0;i<paths.length;i++)
		{
			aux[i]=(File)paths[i].getLastPathComponent ();
		}
		return aux;
	}
	/**Returns selected file*/
	public File getSelectedFile ()
	{
		TreePath selected=getSelectionPath ();
		if (selected==null)
		{
			return null;
		}
		return (File)selected.getLastPathComponent ();
	}
	/**Adds Files to the selection*/
	public void addSelectedFiles (File[] files)
	{
		if (getSelectionModel ().getSelectionMode ()==TreeSelectionModel.SINGLE_TREE_SELECTION)
		{
			// The files array must not be empty here, because its last element is read directly.
			// In single mode each added path replaces the last, so only the last file is selected.
			addSelectedFile (files[files.length-1]);
		}
		else
		{
			for (int i=0;i<files.length;i++)
			{
				addSelectedFile (files[i]);
			}
		}
	}
	/**Adds File to the selection*/
	public void addSelectedFile (File f)
	{
		// A file the filter rejects is not selected. Files that do not exist skip the filter
		// check. A null entry, left by a skipped transfer, is ignored.
		if (f==null||f.exists ()&&fltr!=null&&!fltr.accept (f))
		{
			return;
		}
		ArrayList<File> aux=new ArrayList<File> ();
		boolean inside=false;
		while (f!=null)
		{
			// Matching relies on File.equals, so paths must have the same form as base, for
			// example both absolute.
			if (base!=null&&base.equals (f))
			{
				inside=true;
				break;
			}
			aux.add (f);
			f=f.getParentFile ();
		}
		// Files outside the base directory are ignored.
		if (base!=null&&!inside)
		{
			return;
		}
		Collections.reverse (aux);
		Object parent=top;
		TreePath path=new TreePath (parent);
		for (Iterator<File> i=aux.iterator ();i.hasNext ();)
		{
			// Expanding each ancestor before stepping down makes the model load that level's
			// children.
			expandPath (path);
			f=i.next ();
			if (ftm.getChildCount (parent)!=0)
			{
				// Only the deepest path stays selected; each intermediate path is deselected as
				// the walk moves past it.
				removeSelectionPath (path);
				path=path.pathByAddingChild (f);
				parent=f;
				addSelectionPath (path);
			}
		}
		scrollPathToVisible (path);
	}
	/**Sets the selection to the given files*/
	public void setSelectedFiles (File[] files)
	{
		clearSelection ();
		addSelectedFiles (files);
	}
	/**Sets the selection to the given file*/
	public void setSelectedFile (File f)
	{
		clearSelection ();
		addSelectedFile (f);
	}
	private class FileTreeModel extends AbstractTreeModel
	{
		/**
		 * Keyed by node: the root String or a File. Each value is the sorted array of SpecialFile
		 * children.
		 */
		Map<Object,File[]> cache;
		/**
		 * The lastModified value seen when each listing was cached. For the filesystem roots it is
		 * -1, which never changes.
		 */
		Map<Object,Long> modified;
		/**
		 * Paths that already have an update queued, so a stale directory schedules at most one at
		 * a time.
		 */
		ArrayList<TreePath> invalid;
		private FileTreeModel ()
		{
			this.cache=new HashMap<Object,File[]> ();
			this.modified=new HashMap<Object,Long> ();
			this.invalid=new ArrayList<TreePath> ();
		}
		/**Clears cache*/
		private void clearCache ()
		{
			cache.clear ();
		}
		/**Updates the Swing model with the data from the cache*/
		private void update (TreePath tp,File[] oldchildren)
		{
			// createCache replaces the cached listing, so later lookups see the new array while
			// oldchildren still holds the old one.
			File[] newchildren=createCache (tp.getLastPathComponent ());
			List list=new ArrayList ();
			if (oldchildren!=null)
			{
				list.addAll (Arrays.asList (oldchildren));
			}
			if (newchildren!=null)
			{
				list.removeAll (Arrays.asList (newchildren));
			}
			int[] rem=new int[list.size ()];
			Object[] remv=new Object[rem.length];
			for (int i=0;i<rem.length;i++)
			{
				Object o=list.get (i);
				remv[i]=o;
				// Indexes come from the old array and inserted indexes from the new one. For old
				// [a,b,c] and new [a,c,d], b is removed at 1 and d inserted at 2.
				rem[i]=Arrays.asList (oldchildren).indexOf (o);
			}
			try
			{
				if (rem.length>0)
				{
					// Events are fired only for real differences, so entries that stay put keep
					// their expansion and selection.
					fireTreeNodesRemoved (this,tp,rem,remv);
				}
			}
			catch (Exception e)
			{
			}
			if (newchildren!=null)
			{
				list=new ArrayList (Arrays.asList (newchildren));
			}
			else
			{
				list=new ArrayList ();
			}
			if (oldchildren!=null)
			{
				list.removeAll (Arrays.asList (oldchildren));
			}
			int[] add=new int[list.size ()];
			Object[] addv=new Object[add.length];
			for (int i=0;i<add.length;i++)
			{
				Object o=list.get (i);
				addv[i]=o;
				add[i]=Arrays.asList (newchildren).indexOf (o);
			}
			try
			{
				if (add.length>0)
				{
					fireTreeNodesInserted (this,tp,add,addv);
				}
			}
			catch (Exception e)
			{
			}
			invalid.remove (tp);
		}
		/**Creates the cache*/
		private File[] createCache (Object o)
		{
			File[] files=null;
			long lmodif=0;
			if (o instanceof File)
			{
				// The filter is applied when listing, so filtered entries never enter the cache.
				files=((File)o).listFiles (fltr);
				lmodif=((File)o).lastModified ();
			}
			else if (base==null)
			{
				String ver=System.getProperty ("java.version");
				// On Windows with a Java version string below 1.6, the roots come from probing
				// drive letters A to Z for existence.
				if (System.getProperty ("os.name").toLowerCase ().startsWith ("win")&&ver.startsWith ("1.")&&Float.parseFloat (ver.substring (0,3))<1.6)
				{
					List<File> l=new ArrayList<File> ();
					for (char c='A';c<='Z';c++)
					{
						File f=new File (c+":\\");
						if (f.exists ())
						{
							l.add (f);
						}
					}
					files=new File[l.size ()];
					files=l.toArray (files);
				}
				else
				{
					files=File.listRoots ();
				}
				lmodif=-1;
			}
			else if (base.exists ())
			{
				files=base.listFiles (fltr);
				lmodif=base.lastModified ();
			}
			if (files!=null)
			{
				// The array is stored before sorting and wrapping, but the same array is changed
				// in place, so the cache ends up holding the sorted SpecialFiles.
				cache.put (o,files);
				Arrays.sort (files,ord);
				for (int i=0;i<files.length;i++)
				{
					// Wrapping gives each node somewhere to keep its display name and icon.
					// File.equals still compares paths, so wrapped and plain Files match.
					files[i]=new SpecialFile (files[i]);
				}
				modified.put (o,lmodif);
			}
			return files;
		}
		/**Returns children of (nullable) <code>o</code> or calculates them if unavailable from the cache*/
		private File[] getChildren (final Object o)
		{
			final File[] nodes=cache.get (o);
			Long modif=modified.get (o);
			if (nodes==null||modif==null)
			{
				// A missing listing or timestamp makes the listing be built on the spot and
				// cached.
				return createCache (o);
			}
			long lmodif=0;
			if (o instanceof File)
			{
				lmodif=((File)o).lastModified ();
			}
			else if (base!=null)
			{
				lmodif=base.lastModified ();
			}
			else
			{
				lmodif=-1;
			}
			// A changed timestamp does not block the caller. The stale listing is returned now,
			// and the diff runs later on the EDT.
			if (modif.longValue ()!=lmodif)
			{
				final TreePath tp;
				if (o instanceof File)
				{
					tp=getPath ((File)o);
				}
				else
				{
					tp=new TreePath (top);
				}
				// invalid.contains compares TreePaths by their elements, so each distinct
				// directory path queues only once until update removes it.
				if (!invalid.contains (tp))
				{
					SwingUtilities.invokeLater (new Runnable ()
					{
						public void run ()
						{
							update (tp,nodes);
						}
					});
					invalid.add (tp);
				}
			}
			return nodes;
		}
		public boolean isLeaf (Object o)
		{
			if (o instanceof String)
			{
				return false;
			}
			// Every File that is not a directory is a leaf, including one that no longer exists.
			return !((File)o).isDirectory ();
		}
		public Object getChild (Object parent,int index)
		{
			if (parent==null)
			{
				return null;
			}
			File[] nodes=getChildren (parent);
			if (nodes!=null)
			{
				return nodes[index];
			}
			return null;
		}
		public int getChildCount (Object parent)
		{
			if (parent==null)
			{
				// A null parent or an unreadable directory reports -1, and the selection and path
				// code treat that as nonzero.
				return -1;
			}
			File[] nodes=getChildren (parent);
			if (nodes!=null)
			{
				return nodes.length;
			}
			return -1;
		}
		public int getIndexOfChild (Object parent,Object child)
		{
			if (parent==null||child==null)
			{
				return -1;
			}
			File[] nodes=getChildren (parent);
			if (nodes!=null)
			{
				for (int i=0;i<nodes.length;i++)
				{
					if (nodes[i].equals (child))
					{
						return i;
					}
				}
			}
			return -1;
		}
		public Object getRoot ()
		{
			return top;
		}
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			// Gets the sibling File built by the cell editor. Nothing happens on disk when the
			// name is unchanged.
			File oldfile=(File)path.getLastPathComponent ();
			File newfile=(File)newValue;
			if (!oldfile.equals (newfile))
			{
				// renameTo's result is not checked. The new file is then selected, and
				// addSelectedFile accepts it even if it does not exist.
				oldfile.renameTo (newfile);
				addSelectedFile (newfile);
			}
			repaint ();
		}
	}
	class FileTreeCellRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * Files with a lookup pending. add returns false for a duplicate, so each file is queued
		 * at most once while its task is pending.
		 */
		Set<SpecialFile> queue;
		public FileTreeCellRenderer ()
		{
			this.queue=Collections.synchronizedSet (new HashSet<SpecialFile> ());
		}
		private void delayed (final JTree tree,final Object value,final boolean sel,final boolean expanded,final boolean leaf,final TreePath ftp,final boolean hasFocus)
		{
			// Runs on the controller thread. If the row now shows another node, the stale lookup
			// is dropped.
			if (ftp==null||!ftp.getLastPathComponent ().equals (value))
			{
				return;
			}
			if (value instanceof SpecialFile)
			{
				final SpecialFile f=(SpecialFile)value;
				final boolean[] enabled=new boolean[1];
				try
				{
					// isEnabled is read on the EDT, which blocks this worker thread until it
					// returns.
					SwingUtilities.invokeAndWait (new Runnable ()
					{
						public void run ()
						{
							enabled[0]=tree.isEnabled ();
						}
					});
				}
				catch (InterruptedException ie)
				{
				}
				catch (InvocationTargetException ite)
				{
				}
				getSpecial (f,enabled[0]);
				if (ftp==null||!ftp.getLastPathComponent ().equals (value))
				{
					return;
				}
				Object par=f.getParentFile ();
				// Files directly under base, and the filesystem roots, have the hidden root as
				// their model parent.
				if (par==null||base!=null&&par.equals (base))
				{
					par=top;
				}
				final Object fparent=par;
				SwingUtilities.invokeLater (new Runnable ()
				{
					public void run ()
					{
						try
						{
							// Reports the changed node on the EDT, so the row repaints with the
							// new name and icon.
							ftm.fireTreeNodesChanged (ftm,ftp.getParentPath (),new int[]{ftm.getIndexOfChild (fparent,f)},new Object[]{f});
						}
						catch (Exception e)
						{
						}
						// An empty directory is expanded and then collapsed, which refreshes its
						// expand handle.
						if (f.isDirectory ()&&ftm.getChildCount (f)<1)
						{
							tree.expandPath (ftp);
							tree.collapsePath (ftp);
						}
					}
				});

			}
		}
		/**
		 * Synchronized on the renderer, so only one name and icon lookup runs at a time.
		 */
		private synchronized void getSpecial (SpecialFile sf,boolean enabled)
		{
			String special=FileUtils.getDisplayName (sf);
			if (special==null||special.length()==0)
			{
				String name=sf.getName ();
				if (name==null||name.length ()==0)
				{
					// Roots have an empty name, so the path is used with its trailing separator
					// removed; "C:\" becomes "C:".
					String path=sf.getPath ();
					if (path.endsWith (File.separator))
					{
						path=path.substring (0,path.length ()-1);
					}
					special=path;
				}
				else
				{
					special=name;
				}
			}
			sf.setSpecialName (special);
			if (specialicons)
			{
				// An icon is stored only when one is found, so a missing icon leaves the default
				// one.
				ImageIcon icon=FileUtils.getSpecialIcon (sf,enabled);
				if (icon!=null)
				{
					sf.setSpecialIcon (icon);
				}
			}
		}
		@Override
		public Component getTreeCellRendererComponent (final JTree tree,final Object value,final boolean sel,final boolean expanded,final boolean leaf,int row,final boolean hasFocus)
		{
			super.getTreeCellRendererComponent (tree,value,sel,expanded,leaf,row,hasFocus);
			final TreePath tp=tree.getPathForRow (row);
			// A row whose path no longer matches the value keeps only the default rendering.
			if (tp==null||!tp.getLastPathComponent ().equals (value))
			{
				return this;
			}
			if (value instanceof SpecialFile)
			{
				final SpecialFile f=(SpecialFile)value;
				String name=f.getSpecialName ();
				if (name!=null)
				{
					setText (name);
				}
				Icon icon=f.getSpecialIcon ();
				if (icon!=null)
				{
					setIcon (icon);
				}
				// Only a file with neither a name nor an icon queues a lookup. Until the lookup
				// finishes it shows its plain name.
				if (name==null&&icon==null)
				{
					name=f.getName ();
					if (name==null||name.length ()==0)
					{
						String path=f.getPath ();
						if (path.endsWith (File.separator))
						{
							path=path.substring (0,path.length ()-1);
						}
						name=path;
					}
					setText (name);
					if (queue.add (f))
					{
						tc.run (new Runnable ()
						{
							public void run ()
							{
								delayed (tree,value,sel,expanded,leaf,tp,hasFocus);
								// Removing the file after the lookup lets a later render queue it
								// again if it still has no name or icon.
								queue.remove (f);
							}
						});
					}
				}
			}
			return this;
		}
	}
	/**Entry for the cache, patched with some advanced functionality*/
	private static class SpecialFile extends File
	{
		Icon i;
		String name;
		SpecialFile (File f)
		{
			// Only the path is copied, so the special name and icon start out as null.
			super (f.getPath ());
		}
		Icon getSpecialIcon ()
		{
			return i;
		}
		void setSpecialIcon (Icon i)
		{
			this.i=i;
		}
		String getSpecialName ()
		{
			return name;
		}
		void setSpecialName (String name)
		{
			this.name=name;
		}
	}
	/**Class for drag'n'drop data*/
	static class FileTransferable implements Transferable
	{
		private File[] files;
		public FileTransferable (File[] f)
		{
			files=f;
		}
		public Object getTransferData (DataFlavor flavor)
		{
			if (DataFlavor.javaFileListFlavor.equals (flavor))
			{
				// The list is a view over the array returned by getSelectedFiles.
				return Arrays.asList (files);
			}
			else if (DataFlavor.stringFlavor.equals (flavor))
			{
				StringBuffer buf=new StringBuffer ();
				for (int i=0;i<files.length;i++)
				{
					// The paths are joined with newlines, with none after the last path.
					buf.append (files[i].getPath ());
					if (i<files.length-1)
					{
						buf.append ("\n");
					}
				}
				return buf.toString ();
			}
			else
			{
				return null;
			}
		}
		public DataFlavor[] getTransferDataFlavors ()
		{
			return new DataFlavor[]{DataFlavor.javaFileListFlavor,DataFlavor.stringFlavor};
		}
		public boolean isDataFlavorSupported (DataFlavor flavor)
		{
			if (flavor==null)
			{
				return false;
			}
			DataFlavor[] flavors=getTransferDataFlavors ();
			for (int i=0;i<flavors.length;i++)
			{
				if (flavor.equals (flavors[i]))
				{
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Thrown from transferStarted to skip the current entry.
	 */
	public static class AbortTransferException extends RuntimeException
	{
	}
	/**FileTransferEvent - informs you about a transfer of files*/
	public static class FileTransferEvent
	{
		public final static int MOVE=1;
		public final static int COPY=2;
		File source;
		File destination;
		int type;
		Exception e;
		/**
		 * False only on the last event of an operation. For a copied directory, that is its stop
		 * event after all its contents.
		 */
		boolean more;
		boolean success;
		FileTransferEvent (File source,File destination,int type,Exception e,boolean more,boolean success)
		{
			this.source=source;
			this.destination=destination;
			this.type=type;
			this.e=e;
			this.more=more;
			this.success=success;
		}
		/**Returns the source file*/
		public File getSource ()
		{
			return source;
		}
		/**Returns the destination file*/
		public File getDestination ()
		{
			return destination;
		}
		/**Returns the type of transfer: MOVE or COPY*/
		public int getType ()
		{
			return type;
		}
		/**If error has occured during transfer, this returns the corresponding Exception, otherwise it's null*/
		public Exception getError ()
		{
			return e;
		}
		/**True if there are more transfers after this one*/
		public boolean getMore ()
		{
			return more;
		}
		/**Returns true if transfer of the file is successful or false otherwise*/
		public boolean getSuccess ()
		{
			return success;
		}
	}
	/**FileTransferListener - reacts to the files transferring*/
	public static interface FileTransferListener
	{
		/**Fired whenever files starts being transferred<br><i>Abort the transfer by throwing AbortTransferException</i>*/
		void transferStarted (FileTransferEvent fte);
		/**Fired whenever files stops being transferred*/
		void transferStopped (FileTransferEvent fte);
	}
}
