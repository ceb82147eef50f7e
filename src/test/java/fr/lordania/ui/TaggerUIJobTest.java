/*
 * Runs TaggerUI.start as the command line does and checks its return codes. It returns 0 for a
 * finished run, 2 for a usage error and 1 for a failed task. text writes an input file into the
 * temporary folder.
 */
package fr.lordania.ui;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaggerUIJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File text(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** default pipeline (morphosyntaxer lpl + postagger lpl), raw reader, output file */
	@Test
	public void defaultPipelineOnFile() throws Exception {
		File in = text("in.txt", "Le chat dort.");
		File out = new File(tmp.getRoot(), "in.pos");
		// With -o the result goes to the named file instead of standard output.
		assertEquals(0, TaggerUI.start(new String[] {"-w", "pos", "-o", out.getPath(), in.getPath()}));
		String res = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The tags are matched loosely with \S+ because only the pipeline is under test. (?s) lets
		// \s* absorb trailing newlines.
		assertTrue(res, res.matches("(?s)\\s*Le/\\S+ chat/\\S+ dort/\\S+ \\./\\S+\\s*"));
	}

	@Test
	public void unknownReaderIsUsageError() throws Exception {
		File in = text("in.txt", "Le chat dort.");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard error is captured so the message can be searched, and restored in finally.
		System.setErr(new PrintStream(buf, true));
		try {
			assertEquals(2, TaggerUI.start(new String[] {"-r", "nosuchreader", in.getPath()}));
			// a class that is not a tokenizer
			assertEquals(2, TaggerUI.start(new String[] {"--tokenizer", "java.lang.String", in.getPath()}));
		} finally {
			System.setErr(err);
		}
		// The message names the bad reader value.
		assertTrue(buf.toString().contains("nosuchreader"));
	}

	/** an output that can't be written fails the task */
	@Test
	public void failingOutputIsReported() throws Exception {
		File in = text("in.txt", "Le chat dort.");
		// Writes to /dev/full fail with no space left, so the task must end with code 1.
		assertEquals(1, TaggerUI.start(new String[] {"-w", "MARS", "-o", "/dev/full", in.getPath()}));
	}

	/** several inputs to standard output: the writer of the first one must not close it */
	@Test
	public void severalInputsToStandardOutput() throws Exception {
		File in1 = text("in1.txt", "Le chat dort."), in2 = text("in2.txt", "Il mange une pomme.");
		PrintStream out = System.out;
		// close() fails the test, so a writer that closes standard output between the two inputs
		// is caught.
		ByteArrayOutputStream buf = new ByteArrayOutputStream() {
			@Override
			public void close() {
				fail("standard output closed");
			}
		};
		System.setOut(new PrintStream(buf, true));
		try {
			// Two input files and no -o send both results to standard output.
			assertEquals(0, TaggerUI.start(new String[] {"--tokenizer", "lpl", "-w", "pos", in1.getPath(), in2.getPath()}));
		} finally {
			System.setOut(out);
		}
		String res = buf.toString(StandardCharsets.UTF_8);
		// The results of both inputs must appear.
		assertTrue(res, res.contains("chat") && res.contains("pomme"));
	}
}
