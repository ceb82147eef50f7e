package fr.lordania.ui.swing.tools;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows what is written to System.out and System.err in a text component. The text is appended
 * on the event thread, since the writers are often worker threads.
 */
public class MessageConsole {
	private final JTextComponent textComponent;
	private final Document document;

	public MessageConsole(JTextComponent textComponent) {
		this.textComponent = textComponent;
		this.document = textComponent.getDocument();
		textComponent.setEditable(false);
	}

	public void redirectOut() {
		System.setOut(new PrintStream(new ConsoleOutputStream(null, null), true));
	}

	/**
	 * @param textColor colour of the error text (null: the default colour)
	 * @param printStream where the text is written as well (null: nowhere)
	 */
	public void redirectErr(Color textColor, PrintStream printStream) {
		System.setErr(new PrintStream(new ConsoleOutputStream(textColor, printStream), true));
	}

	/** Keeps the bytes until a flush, then appends them to the document */
	class ConsoleOutputStream extends ByteArrayOutputStream {
		private final SimpleAttributeSet attributes;
		private final PrintStream printStream;

		ConsoleOutputStream(Color textColor, PrintStream printStream) {
			if (textColor != null) {
				attributes = new SimpleAttributeSet();
				StyleConstants.setForeground(attributes, textColor);
			} else attributes = null;
			this.printStream = printStream;
		}

		@Override
		public synchronized void flush() {
			if (size() == 0) return;
			final String message = toString();
			reset();
			if (printStream != null) {
				printStream.print(message);
				printStream.flush();
			}
			SwingUtilities.invokeLater(() -> {
				try {
					document.insertString(document.getLength(), message, attributes);
					textComponent.setCaretPosition(document.getLength());
				} catch (BadLocationException e) {
					// the end of the document is always a valid place
				}
			});
		}
	}
}
