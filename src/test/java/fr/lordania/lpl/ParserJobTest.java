package fr.lordania.lpl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lordania.ui.TaggerUI;

/**
 * The parser "lpl" (LPLParser on the tagger's model files), through the command line.
 */
public class ParserJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String run(String text, String... options) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), in.getName() + ".out");
		String[] args = Arrays.copyOf(options, options.length + 3);
		args[options.length] = "-o";
		args[options.length + 1] = out.getPath();
		args[options.length + 2] = in.getPath();
		assertEquals(0, TaggerUI.start(args));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
	}

	@Test
	public void pennTree() throws Exception {
		assertEquals("(S (GN (Da Le) (Af petit) (Nc chat)) (Vm dort) (Wd .))",
				run("Le petit chat dort.", "--morphosyntaxer", "lpl", "--parser", "lpl", "-w", "penn"));
	}

	/** lazy, behind the tagger: every token is already tagged, the parser must still parse */
	@Test
	public void lazyBehindTagger() throws Exception {
		assertEquals("(S (GN (Da Le) (Af petit) (Nc chat)) (Vm dort) (Wd .))",
				run("Le petit chat dort.", "--lazy", "--morphosyntaxer", "lpl", "--postagger", "lpl", "--parser", "lpl", "-w", "penn"));
	}
}
