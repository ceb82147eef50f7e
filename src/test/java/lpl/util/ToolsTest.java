package lpl.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import divers.Tri;
import lpl.io.file.FileWriter;
import lpl.statistics.Random;
import lpl.util.sort.Sort;
import lpl.util.tree.IntTree;
import talvaLio.Categorie;

/** The sorting, tree, random, file and category tools under the taggers and their training. */
public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Slip: a null entry reached the word comparison and threw. */
	@Test
	public void nullEntrySortsAsEmptyWord() {
		String[] words = {"b", null, "A"};
		assertEquals("[1, 2, 0]", Arrays.toString(Tri.triAlphabetique(0, 2, words)));
		assertEquals("[1, 2, 0]", Arrays.toString(Tri.triAlphabetique(0, 2, new Vector<>(Arrays.asList(words)))));
		assertEquals("[1, 2, 0]", Arrays.toString(Sort.triAlphabetique(0, 2, words)));
	}

	/** Slip: descending by data pushed the node left, so up() went one level too far. */
	@Test
	public void upAfterDescendingByData() {
		IntTree tree = new IntTree();
		tree.addChildAndDown(1, "a");
		tree.addChildAndDown(2, "b");
		tree.upToRootNode();
		tree.descendreDataNonNul(1);
		tree.descendreDataNonNul(2);
		tree.up();
		assertEquals(1, tree.getCurrentNodeId());
	}

	/** Slip: a seed that is not negative was only reported, and the first draw threw NullPointerException. */
	@Test(expected = IllegalArgumentException.class)
	public void randomRefusesNonNegativeSeed() {
		new Random(5).ran3();
	}

	/** Slip: past the 1 MB memory buffer, the buffered mode lost the whole file. */
	@Test
	public void bufferedFileWriterPastOneMegabyte() {
		File file = new File(tmp.getRoot(), "big.bin");
		FileWriter writer = new FileWriter(1, file);
		writer.WriteBytes(new byte[3 << 20]);
		writer.WritelnString("fin");
		writer.close();
		assertEquals((3 << 20) + 4, file.length());
	}

	/** Slip: the weights went to the first positions, whatever categories the vector named. */
	@Test
	public void observationWeighsTheNamedCategories() {
		Categorie[] categories = new Categorie[3];
		for (int i = 0; i < 3; i++) {
			categories[i] = new Categorie();
			categories[i].setIdentifiant("NVA".substring(i, i + 1));
			categories[i].setIndice(i);
		}
		assertArrayEquals(new float[] {0, 0.5f, 0.5f},
				Categorie.formerObservation(categories, new Vector<>(Arrays.asList("V", "A"))), 0);
	}
}
