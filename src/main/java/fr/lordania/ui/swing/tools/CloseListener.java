package fr.lordania.ui.swing.tools;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Closes a frame when {@link #confirmWindowClosing(JFrame)} agrees: runs the close action, or
 * else disposes the frame.
 */
public class CloseListener extends WindowAdapter {
	/** the confirmation question, null: no question */
	protected String message;
	protected String title;
	protected Action closeAction;

	public CloseListener(String message, String title, Action closeAction) {
		this.message = message;
		this.title = title;
		this.closeAction = closeAction;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (!(e.getWindow() instanceof JFrame)) return;
		JFrame frame = (JFrame) e.getWindow();
		// the frame's own close operation would hide it whatever the answer
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		if (confirmWindowClosing(frame)) {
			if (closeAction != null) closeAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "close"));
			else frame.dispose();
		}
	}

	protected boolean confirmWindowClosing(JFrame frame) {
		if (message == null) return true;
		return JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
