/*
 * Runs the "lpl-easy" chunker behind the lpl morphosyntaxer and tagger, through TaggerUI.start on
 * a file. Each output line is reduced to its form and last column, and the chunk brackets are
 * compared in full.
 */
package fr.lordania.lpl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lordania.ui.TaggerUI;

/**
 * The EASY chunker "lpl-easy" on its shipped model files (resources/fr/chunker), through the command line.
 */
public class ChunkerEasyJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chunksNominalAndVerbalGroups() throws Exception {
		File in = tmp.newFile("in.txt");
		Files.write(in.toPath(), "Le petit chat dort.".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "in.chunks");
		// start returns 0 on success, and -o names the output file.
		assertEquals(0, TaggerUI.start(new String[] {"--morphosyntaxer", "lpl", "--postagger", "lpl", "--chunker", "lpl-easy",
				"-w", "chunks", "-o", out.getPath(), in.getPath()}));
		StringBuilder chunks = new StringBuilder();
		for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
			// Blank lines are skipped so that only token lines are compared.
			if (line.isEmpty()) continue;
			String[] cols = line.split("\t");
			// The last tab column holds the chunk path. "[utterance,[GN" at "Le" opens both the
			// utterance and the nominal group.
			chunks.append(cols[0]).append(' ').append(cols[cols.length - 1]).append('\n');
		}
		assertEquals("Le [utterance,[GN\npetit utterance,GN\nchat utterance,GN]\ndort utterance,[NV]\n. utterance]\n", chunks.toString());
	}
}
