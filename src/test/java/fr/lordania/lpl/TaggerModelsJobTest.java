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
 * The POS taggers on their shipped model files (resources/fr/postagger), through the command line.
 */
public class TaggerModelsJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String run(String text, String... options) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), in.getName() + ".out");
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "-o";
		args[options.length + 1] = out.getPath();
		args[options.length + 2] = in.getPath();
		assertEquals(0, TaggerUI.start(args));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
	}

	/** default pipeline: morphosyntaxer "lpl" + written postagger "lpl" (lpl.categoriesdefinitions.xml, lpl.viterbipatterns.txt) */
	@Test
	public void writtenTagger() throws Exception {
		assertEquals("Le/Da petit/Af chat/Nc dort/Vm ./Wd Il/Pp mange/Vm une/Da pomme/Nc ./Wd",
				run("Le petit chat dort. Il mange une pomme.", "-w", "pos"));
	}

	/** oral mode: the oral tokenizer keeps the pause, the oral tagger (lpl-oral.defcat.xml, lpl-oral.pmviterbi.txt) tags it and ends the utterance */
	@Test
	public void oralTagger() throws Exception {
		assertEquals("euh/I le/Da chat/Nc #/Wm il/Pp dort/Vm ./Wd",
				run("euh le chat # il dort", "--oral", "-w", "pos"));
	}
}
