package fr.lordania.ui.swing.tools;

import fr.lordania.ui.UITools;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message dialog showing an HTML resource.
 */
public class JHTMLDialog {
	static final Logger logger = LoggerFactory.getLogger(JHTMLDialog.class);

	/**
	 * Shows the resource (found relative to <code>base</code>, read in <code>charset</code>), after
	 * {@link UITools#replaceAll(String, Map)} with <code>replaceValues</code> (regex keys).
	 * Links open in the desktop browser.
	 */
	public static void showHtmlMessageDialog(Component parent, Class<?> base, String resource, String title,
			int messageType, String charset, Map<String, String> replaceValues) {
		URL url = base.getResource(resource);
		String html;
		try {
			if (url == null) throw new IOException("not found");
			try (InputStream in = url.openStream()) {
				html = new String(in.readAllBytes(), charset);
			}
		} catch (IOException e) {
			logger.warn("Can't read '{}' : {}", resource, e.getLocalizedMessage());
			JOptionPane.showMessageDialog(parent, "Can't read '" + resource + "'", title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		// the text is already decoded: a charset <meta> must not make the kit drop it
		pane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		pane.setText(UITools.replaceAll(html, replaceValues));
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null && Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					logger.error("Can't open '{}' : {}", e.getURL(), ex.getLocalizedMessage());
				}
			}
		});
		JOptionPane.showMessageDialog(parent, pane, title, messageType);
	}
}
