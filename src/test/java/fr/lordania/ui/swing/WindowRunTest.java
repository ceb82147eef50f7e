/*
 * Opens the Swing window on one listed task, waits for the models to preload, fires Run through
 * its action, then checks the task state and output file. Assume skips the test where there is no
 * display.
 */
package fr.lordania.ui.swing;

import static org.junit.Assert.*;

import fr.lordania.ui.ProcessUnit;
import fr.lordania.ui.TaggerUI;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window (needs a display: run under xvfb-run; skipped when headless). */
public class WindowRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** TaggerUI --gui lists the task, Run tags it with the window's own pipe */
	@Test
	public void runOneTask() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File in = tmp.newFile("in.txt"), outDir = tmp.newFolder("out");
		Files.write(in.toPath(), "Le chat dort.".getBytes(StandardCharsets.UTF_8));
		TaggerUI ui = new TaggerUI();
		// parseArgs returning true means the arguments were accepted; -d names the output folder.
		assertTrue(ui.parseArgs(new String[] {"--gui", "-w", "pos", "-d", outDir.getPath(), in.getPath()}));
		PrintStream out = System.out, err = System.err;
		// A one-element array lets the lambda on the event thread hand the window back.
		POSTaggerGUI[] gui = new POSTaggerGUI[1];
		try {
			// Swing objects are built and shown on the event thread, and invokeAndWait blocks
			// until that is done.
			EventQueue.invokeAndWait(() -> {
				gui[0] = new POSTaggerGUI(ui);
				gui[0].setVisible(true);
			});
			waitRunEnabled(gui[0]); // the preload of the models
			// Run is fired on the event thread with a null event, as a click would fire it.
			EventQueue.invokeAndWait(() -> gui[0].actionRun.actionPerformed(null));
			// Run is disabled while the task runs and enabled again when it ends.
			waitRunEnabled(gui[0]);
			ProcessUnit pu = gui[0].processList.getProcessUnitAtRow(0);
			assertEquals(ProcessUnit.State.DONE, pu.status);
			// The output is named after the input plus .out, inside the -d folder.
			String res = new String(Files.readAllBytes(new File(outDir, "in.txt.out").toPath()), StandardCharsets.UTF_8);
			assertTrue(res, res.contains("chat/"));
		} finally {
			// Every frame is disposed, and System.out and System.err are restored whatever the
			// window did with them.
			EventQueue.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames()) f.dispose();
			});
			System.setOut(out);
			System.setErr(err);
		}
	}

	static void waitRunEnabled(POSTaggerGUI gui) throws Exception {
		// Polls every 100 ms for up to 1200 tries, about two minutes, before failing with "still
		// busy".
		for (int i = 0; i < 1200 && !gui.actionRun.isEnabled(); i++) Thread.sleep(100);
		assertTrue("still busy", gui.actionRun.isEnabled());
	}
}
