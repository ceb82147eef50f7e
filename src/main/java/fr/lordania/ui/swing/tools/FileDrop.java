/*
 * Lets files be dropped on a component and its descendants, and passes them to a listener. The
 * constructor builds one drop listener, and makeDropTarget attaches it to the component and
 * recursively to each child it holds at that moment. A drag is accepted for copying only when it
 * offers a file list or a uri-list flavor. On drop, the file list is read directly if present;
 * otherwise each line of the uri-list text becomes a File. If reading fails, the drop ends
 * unsuccessfully and the listener is not called.
 */
package fr.lordania.ui.swing.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts files dropped on a component and on all its descendants (they would otherwise keep
 * their own drop handling and refuse files), and hands them to a {@link Listener}.
 * Desktops that drag a "text/uri-list" instead of a file list are accepted too.
 */
public class FileDrop {
	static final Logger logger = LoggerFactory.getLogger(FileDrop.class);

	public static interface Listener {
		void filesDropped(File[] files);
	}

	static final DataFlavor URI_LIST_FLAVOR;
	static {
		DataFlavor flavor = null;
		try {
			// Stays null when the class cannot be loaded; isFileFlavor then matches only the Java
			// file list flavor.
			flavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			logger.debug("No text/uri-list flavor", e);
		}
		URI_LIST_FLAVOR = flavor;
	}

	public FileDrop(Component c, final Listener listener) {
		makeDropTarget(c, new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				if (isFileFlavor(dtde.getCurrentDataFlavors())) dtde.acceptDrag(DnDConstants.ACTION_COPY);
				else dtde.rejectDrag();
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				// Repeats the flavor check on each move, so the drag stays accepted or rejected as
				// the pointer moves.
				dragEnter(dtde);
			}

			@Override
			public void drop(DropTargetDropEvent dtde) {
				Transferable tr = dtde.getTransferable();
				if (!isFileFlavor(tr.getTransferDataFlavors())) {
					dtde.rejectDrop();
					return;
				}
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				List<File> files = new ArrayList<>();
				try {
					if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						for (Object f : (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor))
							files.add((File) f);
					} else {
						// Lines may end in CRLF or LF, and lines starting with # are comments. Any
						// other line must be a file URI the File constructor accepts, or it throws
						// and the whole drop fails.
						for (String line : ((String) tr.getTransferData(URI_LIST_FLAVOR)).split("\r?\n")) {
							line = line.trim();
							if (!line.isEmpty() && !line.startsWith("#")) files.add(new File(new URI(line)));
						}
					}
				} catch (Exception e) {
					logger.error("Can't read the dropped files : {}", e.getLocalizedMessage());
					dtde.dropComplete(false);
					return;
				}
				listener.filesDropped(files.toArray(new File[files.size()]));
				dtde.dropComplete(true);
			}
		});
	}

	static boolean isFileFlavor(DataFlavor[] flavors) {
		for (DataFlavor flavor : flavors)
			if (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(URI_LIST_FLAVOR)) return true;
		return false;
	}

	static void makeDropTarget(Component c, DropTargetAdapter dropListener) {
		// Each component gets its own DropTarget, all sharing the one listener and active from
		// creation.
		new DropTarget(c, DnDConstants.ACTION_COPY, dropListener, true);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				makeDropTarget(child, dropListener);
	}
}
