/*
 * Drives a FileTree that is shown in a real window over fresh temporary folders for each test.
 * Files are written to disk before the tree is built on the event thread, so the first listing
 * already holds them. Tests act through the tree's API, its model and transfer handler, or a Robot
 * that sends real mouse and key input. They read results back through rows, selected and the
 * recorded transfer events. Each of these reads first calls settle, which sleeps and then drains
 * the event queue, so work the tree has queued lands before an assertion checks it.
 */
package SolleNix.Custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**Tries what the tree does on a real FileTree in a window, over a temporary folder holding a.txt, b/inner.txt, c.txt and x.tmp, which the filter refuses*/
public class FileTreeTest
{
	@TempDir
	File dir;
	/**
	 * A second temporary folder for files that lie outside the tree's root, such as drop sources
	 * and copy targets.
	 */
	@TempDir
	File outside;
	File a,b,inner,c,x;
	/**
	 * Created on the event thread in setUp; tearDown disposes its window.
	 */
	FileTree tree;
	JFrame frame;
	/**Transfer events, as "COPY start a.txt more"*/
	List<String> events=Collections.synchronizedList (new ArrayList<String> ());
	/**The name of the file whose transfer the listener aborts*/
	String abort;
	/**
	 * The tests show that throwing AbortTransferException from transferStarted skips only that one
	 * file: no stop event follows for it, and the transfer goes on with the next file.
	 */
	FileTree.FileTransferListener listener=new FileTree.FileTransferListener ()
	{
		public void transferStarted (FileTree.FileTransferEvent fte)
		{
			record ("start",fte);
			// abort is null unless a test sets it, and equals(null) is false, so by default
			// nothing is aborted.
			if (fte.getSource ().getName ().equals (abort))
			{
				throw new FileTree.AbortTransferException ();
			}
		}
		public void transferStopped (FileTree.FileTransferEvent fte)
		{
			record ("stop",fte);
		}
	};

	@BeforeEach
	void setUp () throws Exception
	{
		a=write (new File (dir,"a.txt"),"abc");
		b=new File (dir,"b");
		b.mkdir ();
		inner=write (new File (b,"inner.txt"),"in");
		c=write (new File (dir,"c.txt"),"c");
		x=write (new File (dir,"x.tmp"),"x");
		// Swing components are built and shown on the event thread; the window must be visible for
		// Robot input and getLocationOnScreen to work.
		edt (new Runnable ()
		{
			public void run ()
			{
				// The filter hides x.tmp, which stays on disk so that a later refilter can show
				// it.
				tree=new FileTree (dir,new FileFilter ()
				{
					public boolean accept (File f)
					{
						return !f.getName ().endsWith (".tmp");
					}
				},null,true);
				tree.addTransferListener (listener);
				frame=new JFrame ();
				frame.add (new JScrollPane (tree));
				frame.setSize (300,400);
				frame.setVisible (true);
			}
		});
		// Lets the tree finish its first listing before any test reads rows.
		settle ();
	}

	@AfterEach
	void tearDown () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				frame.dispose ();
			}
		});
	}

	@Test
	void browseShowsTheFilteredEntriesWithSystemNamesAndIconsAndFollowsTheDisk () throws Exception
	{
		assertEquals (Arrays.asList ("a.txt","b","c.txt"),rows ());
		// Polls at most 50 times at 100 ms, so the icon has up to 5 seconds to turn into an
		// ImageIcon.
		for (int i=0;i<50&&!(renderer (0).getIcon () instanceof ImageIcon);i++)
		{
			Thread.sleep (100);
		}
		assertTrue (renderer (0).getIcon () instanceof ImageIcon);
		assertEquals (FileUtils.getDisplayName (a),renderer (0).getText ());
		write (new File (dir,"d.txt"),"d");
		c.delete ();
		// No reload is called here: the test expects a plain repaint to pick up both the new d.txt
		// and the deleted c.txt.
		repaint ();
		assertEquals (Arrays.asList ("a.txt","b","d.txt"),rows ());
		edt (new Runnable ()
		{
			public void run ()
			{
				// With a null root, the tree's hidden root is expected to have one child per entry
				// of File.listRoots.
				FileTree roots=new FileTree (null,null,null,false);
				assertEquals (File.listRoots ().length,roots.getModel ().getChildCount (roots.getModel ().getRoot ()));
			}
		});
	}

	@Test
	void refilterResortAndReloadKeepTheSelectionAndTheExpandedFolders () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				tree.setSelectedFile (inner);
				// Files compare by path, so reverse order puts c.txt before b before a.txt. b
				// stays expanded because inner.txt is selected.
				tree.setFileComparator (Collections.<File>reverseOrder ());
			}
		});
		assertEquals (Arrays.asList ("c.txt","b","b/inner.txt","a.txt"),rows ());
		assertEquals (inner,selected ());
		edt (new Runnable ()
		{
			public void run ()
			{
				// Replaces the .tmp filter, so x.tmp now shows and c.txt is hidden. In reverse
				// path order "x.tmp" comes first.
				tree.setFileFilter (new FileFilter ()
				{
					public boolean accept (File f)
					{
						return !f.getName ().startsWith ("c");
					}
				});
			}
		});
		assertEquals (Arrays.asList ("x.tmp","b","b/inner.txt","a.txt"),rows ());
		write (new File (dir,"e.txt"),"e");
		edt (new Runnable ()
		{
			public void run ()
			{
				// e.txt was written without a repaint; reload finds it and places it between x.tmp
				// and b, and the selection of inner survives.
				tree.reload ();
			}
		});
		assertEquals (Arrays.asList ("x.tmp","e.txt","b","b/inner.txt","a.txt"),rows ());
		assertEquals (inner,selected ());
	}

	@Test
	void selectByFileExpandsItsFoldersAndSkipsFilesOutsideOrFiltered () throws Exception
	{
		final File far=write (new File (outside,"far.txt"),"f");
		edt (new Runnable ()
		{
			public void run ()
			{
				tree.setSelectedFile (inner);
				assertEquals (inner,tree.getSelectedFile ());
				// far lies outside the root, so adding it leaves the selection as it was.
				tree.addSelectedFile (far);
				assertEquals (inner,tree.getSelectedFile ());
				tree.setSelectedFile (x);
				// x.tmp is filtered out, so selecting it leaves nothing selected.
				assertNull (tree.getSelectedFile ());
				tree.setSelectedFiles (new File[]{a,c});
				// With the tree's initial selection mode only the last of the two files stays
				// selected, which is why the next lines switch to discontiguous selection.
				assertArrayEquals (new File[]{c},tree.getSelectedFiles ());
				tree.getSelectionModel ().setSelectionMode (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
				tree.addSelectedFiles (new File[]{a,inner});
				assertEquals (new HashSet<File> (Arrays.asList (c,a,inner)),new HashSet<File> (Arrays.asList (tree.getSelectedFiles ())));
			}
		});
		// inner.txt shows as a row, so selecting it expanded b.
		assertTrue (rows ().contains ("b/inner.txt"));
	}

	@Test
	void f2AndEnterRenameTheFileOnDiskAndSelectIt () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				tree.setEditable (true);
			}
		});
		Robot robot=new Robot ();
		robot.setAutoDelay (20);
		Point origin=tree.getLocationOnScreen ();
		// x + 40 and y + 9 in tree coordinates aim at the first row, a.txt.
		robot.mouseMove (origin.x+40,origin.y+9);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		settle ();
		robot.keyPress (KeyEvent.VK_F2);
		robot.keyRelease (KeyEvent.VK_F2);
		settle ();
		edt (new Runnable ()
		{
			public void run ()
			{
				assertTrue (tree.isEditing ());
				// The test takes the editor as the tree's last child component, whose first child
				// is the text field.
				JTextField field=(JTextField)((Container)tree.getComponent (tree.getComponentCount ()-1)).getComponent (0);
				assertEquals ("a.txt",field.getText ());
				field.setText ("renamed.txt");
			}
		});
		robot.keyPress (KeyEvent.VK_ENTER);
		robot.keyRelease (KeyEvent.VK_ENTER);
		File renamed=new File (dir,"renamed.txt");
		// The rename happens after Enter, so the test polls for the new file before checking the
		// disk and the rows.
		await (renamed);
		assertTrue (renamed.exists ());
		assertFalse (a.exists ());
		assertEquals (renamed,selected ());
		assertEquals (Arrays.asList ("b","c.txt","renamed.txt"),rows ());
	}

	@Test
	void copyFilesAndImportFilesCopyAndTellTheListeners () throws Exception
	{
		File t=new File (dir,"t");
		t.mkdir ();
		assertArrayEquals (new File[]{new File (t,"a.txt"),new File (t,"c.txt")},tree.copyFiles (t,new File[]{a,c}));
		assertEquals ("abc",read (new File (t,"a.txt")));
		// Every event of a batch carries " more" except those of its last file.
		assertEquals (Arrays.asList ("COPY start a.txt more","COPY stop a.txt more","COPY start c.txt","COPY stop c.txt"),events);
		assertArrayEquals (new File[]{new File (t,"b")},tree.importFiles (t,new File[]{b}));
		assertEquals ("in",read (new File (t,"b/inner.txt")));
		// For a folder, its events wrap those of its contents: b starts, inner.txt starts and
		// stops, and only b's stop drops " more", because it ends the batch.
		assertEquals (Arrays.asList ("COPY start b more","COPY start inner.txt more","COPY stop inner.txt more","COPY stop b"),events.subList (4,8));
		tree.removeTransferListener (listener);
		// The listener was removed, so this copy adds no events and the count stays at 8.
		tree.copyFiles (t,new File[]{c});
		assertEquals (8,events.size ());
	}

	@Test
	void moveFilesReplacesASameNamedFileAndReturnsTheNewFiles () throws Exception
	{
		write (new File (b,"a.txt"),"old");
		// The existing b/a.txt holding "old" is replaced by the moved a.txt holding "abc".
		assertArrayEquals (new File[]{new File (b,"a.txt")},tree.moveFiles (b,new File[]{a}));
		assertEquals ("abc",read (new File (b,"a.txt")));
		assertFalse (a.exists ());
		abort="c.txt";
		// The aborted file gets a null slot in the result, stays in place, and gets no stop event.
		assertArrayEquals (new File[]{null},tree.moveFiles (b,new File[]{c}));
		assertTrue (c.exists ());
		assertEquals (Arrays.asList ("MOVE start a.txt","MOVE stop a.txt","MOVE start c.txt"),events);
		// From another file system, when /dev/shm is one, over a file of the same name
		File shm=new File ("/dev/shm").isDirectory ()?new File ("/dev/shm"):outside;
		// On systems where /dev/shm exists it is usually a separate memory file system, so this
		// move crosses file systems. createTempFile gives a unique name, and the next line places
		// a same-named file in b to be replaced.
		File m=write (File.createTempFile ("move",".txt",shm),"new");
		write (new File (b,m.getName ()),"old");
		tree.moveFiles (b,new File[]{m});
		assertEquals ("new",read (new File (b,m.getName ())));
		assertFalse (m.exists ());
	}

	@Test
	void copyCopiesByteForByteAndEmptiesTheTargetForAnEmptyFile () throws Exception
	{
		File copy=new File (outside,"copy");
		assertNull (FileTree.copy (a,copy));
		assertEquals ("abc",read (copy));
		File empty=write (new File (outside,"empty"),"");
		// The 3-byte copy from before is truncated to 0 bytes by copying an empty file over it.
		assertNull (tree.copyFile (empty,copy));
		assertEquals (0,copy.length ());
	}

	@Test
	void dragGivesTheSelectedFilesAsAFileListAndAsText () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				try
				{
					tree.enableDND (true);
					assertTrue (tree.getDragEnabled ());
					tree.getSelectionModel ().setSelectionMode (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
					tree.setSelectedFiles (new File[]{a,c});
					Clipboard clip=new Clipboard ("drag");
					// Exporting to a private Clipboard lets the test inspect what a drag would
					// carry without starting a real drag.
					tree.getTransferHandler ().exportToClipboard (tree,clip,TransferHandler.COPY);
					assertEquals (Arrays.asList (a,c),clip.getData (DataFlavor.javaFileListFlavor));
					// The text flavor holds the paths in selection order, joined by "\n".
					assertEquals (a.getPath ()+"\n"+c.getPath (),clip.getData (DataFlavor.stringFlavor));
				}
				catch (Exception e)
				{
					// Checked exceptions are wrapped so the Runnable can throw them; edt then
					// rethrows the cause.
					throw new RuntimeException (e);
				}
			}
		});
	}

	@Test
	void dropMovesIntoTheFolderUnderThePointerAndCtrlDropCopies () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				tree.enableDND (true);
			}
		});
		Robot robot=new Robot ();
		robot.setAutoDelay (20);
		// Drags a.txt (row 0) onto the middle of b (row 1). The mark equals b's row bounds, so the
		// drop goes into b.
		drag (robot,0,1,false);
		assertNotNull (overlay ());
		assertEquals (tree.getRowBounds (1),overlay ().getBounds ());
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		await (new File (b,"a.txt"));
		// TransferHandler2's drop clears the mark before it imports.
		assertNull (overlay ());
		// With no modifier key the drop action is a move, so a.txt is gone from dir.
		assertFalse (a.exists ());
		assertEquals (new File (b,"a.txt"),selected ());
		// The row is looked up after the move because a.txt no longer lists, which shifts the
		// rows. Row 0 is now b.
		int row=rows ().indexOf ("c.txt");
		drag (robot,row,0,true);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		// Control is released only after the mouse, so the drop happens as a copy.
		robot.keyRelease (KeyEvent.VK_CONTROL);
		await (new File (b,"c.txt"));
		assertEquals ("c",read (new File (b,"c.txt")));
		assertTrue (c.exists ());
	}

	@Test
	void popupMenuMakesAndDeletesFolders () throws Exception
	{
		final File made=new File (b,"New folder");
		edt (new Runnable ()
		{
			public void run ()
			{
				// Menu items are taken by index: the tests expect item 0 to make a folder in the
				// selected folder, and item 1 to delete the selection.
				tree.setSelectedFile (b);
				((JMenuItem)tree.getPopupMenu ().getComponent (0)).doClick ();
			}
		});
		assertTrue (made.isDirectory ());
		assertEquals (made,selected ());
		assertEquals (Arrays.asList ("a.txt","b","b/New folder","b/inner.txt","c.txt"),rows ());
		// held.txt makes the folder non-empty, so the delete has to remove its contents too.
		write (new File (made,"held.txt"),"h");
		edt (new Runnable ()
		{
			public void run ()
			{
				((JMenuItem)tree.getPopupMenu ().getComponent (1)).doClick ();
			}
		});
		assertFalse (made.exists ());
		assertEquals (Arrays.asList ("a.txt","b","b/inner.txt","c.txt"),rows ());
	}

	@Test
	void aChangeOnDiskRemovesAndInsertsAtTheRightIndices () throws Exception
	{
		// b's children sort as inner.txt, p, q, r, at indices 0 to 3.
		write (new File (b,"p"),"p");
		final File q=write (new File (b,"q"),"q");
		write (new File (b,"r"),"r");
		final List<String> changes=new ArrayList<String> ();
		edt (new Runnable ()
		{
			public void run ()
			{
				tree.setSelectedFile (inner);
				tree.getModel ().addTreeModelListener (new TreeModelListener ()
				{
					public void treeNodesChanged (TreeModelEvent e)
					{
					}
					public void treeNodesInserted (TreeModelEvent e)
					{
						changes.add ("inserted "+e.getChildIndices ()[0]+" "+((File)e.getChildren ()[0]).getName ());
					}
					public void treeNodesRemoved (TreeModelEvent e)
					{
						changes.add ("removed "+e.getChildIndices ()[0]+" "+((File)e.getChildren ()[0]).getName ());
					}
					public void treeStructureChanged (TreeModelEvent e)
					{
					}
				});
			}
		});
		settle ();
		// Discards model events from the setup so that only the disk change is counted.
		changes.clear ();
		q.delete ();
		write (new File (b,"s"),"s");
		repaint ();
		// Deleting q removes index 2, leaving inner.txt, p, r. Then s is inserted after r at index
		// 3. Only the first index of each event is read, since one child per event is expected.
		assertEquals (Arrays.asList ("removed 2 q","inserted 3 s"),changes);
		assertEquals (Arrays.asList ("a.txt","b","b/inner.txt","b/p","b/r","b/s","c.txt"),rows ());
	}

	@Test
	void onlyTheMiddleThirdOfAFolderRowDropsIntoIt () throws Exception
	{
		final TransferHandler2 th=(TransferHandler2)tree.getTransferHandler ();
		final Rectangle r=tree.getRowBounds (1);
		final Rectangle file=tree.getRowBounds (0);
		// Offsets within b's row: 5, 6, 12, 13, plus 9 within a.txt's row. For a row 18 pixels
		// high, DragOverlay's middle third runs from r.y+18/3=6 to r.y+36/3=12, so 6 and 12 drop
		// into b, while 5 and 13 fall to b's parent, dir.
		final int[] ys={r.y+5,r.y+6,r.y+12,r.y+13,file.y+9};
		final File[] into={dir,b,b,dir,dir};
		edt (new Runnable ()
		{
			public void run ()
			{
				for (int i=0;i<ys.length;i++)
				{
					File f=write (new File (outside,"f"+i),"f");
					Point p=new Point (r.x+5,ys[i]);
					// Action 2 is a move, and a null source stands for a drag from another
					// program. A drop on the file a.txt lands in its folder, dir.
					assertTrue (th.importData (tree,null,2,new FileTree.FileTransferable (new File[]{f}),p));
					assertTrue (new File (into[i],f.getName ()).exists (),"drop at "+(ys[i]-r.y));
					Rectangle mark=th.getOverlay (tree,null,new DataFlavor[]{DataFlavor.javaFileListFlavor},p).getBounds ();
					// dir is the hidden root and has no row, so its mark covers the tree's visible
					// area.
					assertEquals (into[i]==b?r:tree.getVisibleRect (),mark);
				}
			}
		});
	}

	@Test
	void aCopyOfAFolderTellsMoreUntilItsLastFileAndAnAbortSkipsOneFile () throws Exception
	{
		File t=new File (dir,"t");
		t.mkdir ();
		abort="inner.txt";
		// Aborting inner.txt still makes the folder t/b, skips only that file, and the copy goes
		// on to a.txt. b's stop keeps " more" because a.txt follows.
		tree.copyFiles (t,new File[]{b,a});
		assertTrue (new File (t,"b").isDirectory ());
		assertFalse (new File (t,"b/inner.txt").exists ());
		assertTrue (new File (t,"a.txt").exists ());
		assertEquals (Arrays.asList ("COPY start b more","COPY start inner.txt more","COPY stop b more","COPY start a.txt","COPY stop a.txt"),events);
	}

	@Test
	void aCopyOrMoveIntoItselfOrBelowIsSkipped () throws Exception
	{
		File sub=new File (b,"sub");
		sub.mkdir ();
		// Moving b into itself or into its own subfolder, or copying it there, yields a null slot
		// and no events.
		assertArrayEquals (new File[]{null},tree.moveFiles (b,new File[]{b}));
		assertArrayEquals (new File[]{null},tree.moveFiles (sub,new File[]{b}));
		assertArrayEquals (new File[]{null},tree.copyFiles (sub,new File[]{b}));
		assertTrue (inner.exists ());
		assertTrue (events.isEmpty ());
		File bc=new File (dir,"bc");
		bc.mkdir ();
		// bc starts with b as a string but is not below it, so this move is expected to go ahead.
		assertArrayEquals (new File[]{new File (bc,"b")},tree.moveFiles (bc,new File[]{b}));
		assertTrue (new File (bc,"b/inner.txt").exists ());
	}

	@Test
	void copyHandlesFilesOverOneMebibyteAndReturnsTheFailure () throws Exception
	{
		// A length that is not a multiple of bufsize, filled from a fixed seed so that the data is
		// the same on each run.
		byte[] data=new byte[FileTree.bufsize*2+7];
		new Random (1).nextBytes (data);
		File big=new File (outside,"big");
		Files.write (big.toPath (),data);
		File copy=new File (outside,"copy");
		assertNull (FileTree.copy (big,copy));
		assertArrayEquals (data,Files.readAllBytes (copy.toPath ()));
		// A copy into a folder that does not exist returns the IOException instead of throwing it.
		assertTrue (FileTree.copy (a,new File (outside,"missing/a.txt")) instanceof IOException);
	}

	/**Presses on row <code>from</code> and drags to the middle of row <code>to</code>, holding Ctrl for a copy*/
	void drag (Robot robot,int from,int to,boolean ctrl) throws Exception
	{
		Point origin=tree.getLocationOnScreen ();
		Rectangle f=tree.getRowBounds (from);
		Rectangle t=tree.getRowBounds (to);
		robot.mouseMove (origin.x+f.x+20,origin.y+f.y+9);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		if (ctrl)
		{
			robot.keyPress (KeyEvent.VK_CONTROL);
		}
		// Moves in ten steps of a tenth of the distance, ending 9 pixels into the target row, so
		// drag motion is reported along the way.
		for (int i=1;i<=10;i++)
		{
			robot.mouseMove (origin.x+f.x+20,origin.y+f.y+9+(t.y-f.y)*i/10);
		}
		// Gives the drag time to reach the tree's drop target before the caller releases the
		// button.
		robot.delay (500);
		settle ();
	}

	/**Waits until the file is on disk and the tree has taken it in*/
	void await (File f) throws Exception
	{
		// Waits at most 5 seconds and does not fail by itself; the caller's assertions report a
		// missing file.
		for (int i=0;i<50&&!f.exists ();i++)
		{
			Thread.sleep (100);
		}
		settle ();
	}

	/**Returns the mark of the drag over the tree, or null*/
	DragOverlay overlay ()
	{
		for (int i=0;i<tree.getComponentCount ();i++)
		{
			// TransferHandler2 adds the mark as a child of the tree while a drag is over it, and
			// removes it on exit or drop.
			if (tree.getComponent (i) instanceof DragOverlay)
			{
				return (DragOverlay)tree.getComponent (i);
			}
		}
		return null;
	}

	/**Returns the tree's rows as paths below the base folder*/
	List<String> rows () throws Exception
	{
		settle ();
		final List<String> l=new ArrayList<String> ();
		edt (new Runnable ()
		{
			public void run ()
			{
				for (int i=0;i<tree.getRowCount ();i++)
				{
					File f=(File)tree.getPathForRow (i).getLastPathComponent ();
					// Rows are reported as paths relative to the base folder, so "b/inner.txt" is
					// a child row of b.
					l.add (dir.toPath ().relativize (f.toPath ()).toString ());
				}
			}
		});
		return l;
	}

	/**Returns the renderer as it paints row <code>row</code>*/
	JLabel renderer (final int row) throws Exception
	{
		final JLabel[] l=new JLabel[1];
		edt (new Runnable ()
		{
			public void run ()
			{
				TreePath tp=tree.getPathForRow (row);
				// The row is rendered as not selected, not expanded, a leaf, and without focus.
				l[0]=(JLabel)tree.getCellRenderer ().getTreeCellRendererComponent (tree,tp.getLastPathComponent (),false,false,true,row,false);
			}
		});
		return l[0];
	}

	File selected () throws Exception
	{
		settle ();
		final File[] f=new File[1];
		edt (new Runnable ()
		{
			public void run ()
			{
				f[0]=tree.getSelectedFile ();
			}
		});
		return f[0];
	}

	/**Repaints the tree, as a person sees it, so that it finds the changes on disk*/
	void repaint () throws Exception
	{
		edt (new Runnable ()
		{
			public void run ()
			{
				// paintImmediately paints synchronously on the event thread, so painting work has
				// run before settle.
				tree.paintImmediately (tree.getVisibleRect ());
			}
		});
		settle ();
	}

	/**Lets the updates that the tree has queued on the EDT run*/
	void settle () throws Exception
	{
		// invokeAndWait with an empty task returns only after the events queued before it have
		// run.
		Thread.sleep (200);
		edt (new Runnable ()
		{
			public void run ()
			{
			}
		});
	}

	void edt (Runnable r) throws Exception
	{
		try
		{
			SwingUtilities.invokeAndWait (r);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Assertion failures are Errors; rethrowing the cause as it is lets them report as
			// failures rather than as wrapped exceptions.
			if (e.getCause () instanceof Error)
			{
				throw (Error)e.getCause ();
			}
			throw new RuntimeException (e.getCause ());
		}
	}

	void record (String kind,FileTree.FileTransferEvent fte)
	{
		String type=fte.getType ()==FileTree.FileTransferEvent.COPY?"COPY":"MOVE";
		// " failed" is appended when the event reports no success.
		events.add (type+" "+kind+" "+fte.getSource ().getName ()+(fte.getMore ()?" more":"")+(fte.getSuccess ()?"":" failed"));
	}

	static File write (File f,String s)
	{
		try
		{
			// getBytes uses the platform charset; the tests write only ASCII.
			Files.write (f.toPath (),s.getBytes ());
		}
		catch (IOException e)
		{
			// Unchecked, so write can be used inside Runnables and in final field setup.
			throw new RuntimeException (e);
		}
		return f;
	}

	static String read (File f) throws IOException
	{
		return new String (Files.readAllBytes (f.toPath ()));
	}
}
