/*
 * Reads a one-tier TextGrid written in different encodings and checks the parsed header, tier size
 * and interval texts with assertWords. Also checks that searchFileEncodingFormat rejects a file
 * that is not a TextGrid, with an IllegalArgumentException naming that file.
 */
package lpl.annotation.praat;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PraatTextGridReadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Long text format with one IntervalTier, "words", from 0 to 2.5 and two intervals. The second
	 * text has accented letters, so it only reads back right if the charset was found.
	 */
	private static final String TEXTGRID =
			"File type = \"ooTextFile\"\n"
			+ "Object class = \"TextGrid\"\n\n"
			+ "xmin = 0 \nxmax = 2.5 \ntiers? <exists> \nsize = 1 \nitem []: \n"
			+ "    item [1]:\n        class = \"IntervalTier\" \n        name = \"words\" \n"
			+ "        xmin = 0 \n        xmax = 2.5 \n        intervals: size = 2 \n"
			+ "        intervals [1]:\n            xmin = 0 \n            xmax = 1.2 \n            text = \"le chat\" \n"
			+ "        intervals [2]:\n            xmin = 1.2 \n            xmax = 2.5 \n            text = \"a \u00e9t\u00e9\" \n";

	/**
	 * The bom bytes are written first, then the content in cs, so each test controls exactly how
	 * the file begins.
	 */
	private File write(String name, byte[] bom, String content, java.nio.charset.Charset cs) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bom);
		b.write(content.getBytes(cs));
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), b.toByteArray());
		return f;
	}

	private static void assertWords(PraatTextGrid grid) {
		assertEquals("ooTextFile", grid.file_type);
		// The item list's xmax must be the file's 2.5.
		assertEquals(2.5, grid.items_list.xmax, 0);
		PraatItem tier = grid.searchItem("words");
		assertNotNull(tier);
		assertEquals(2, tier.size());
		// Elements come back in file order.
		Iterator<? extends PraatItem.PraatItemElement> it = tier.elements();
		assertEquals("le chat", it.next().getText());
		PraatInterval second = (PraatInterval) it.next();
		// The tolerance is 1e-9 because 1.2 is parsed from text as a double.
		assertEquals(1.2, second.xmin, 1e-9);
		assertEquals("a \u00e9t\u00e9", second.getText());
	}

	/** Praat's own UTF-16 (with BOM) TextGrid: the charset is found by trying the list. */
	@Test
	public void readsUtf16TextGrid() throws Exception {
		PraatTextGrid grid = new PraatTextGrid();
		// No extra bytes are passed because Java's UTF_16 encoder writes its own byte order mark.
		grid.read(write("a.TextGrid", new byte[0], TEXTGRID, StandardCharsets.UTF_16));
		assertWords(grid);
	}

	/** Slip: a UTF-8 file with a BOM never matched, since trim() keeps U+FEFF. */
	@Test
	public void readsUtf8TextGridWithBom() throws Exception {
		PraatTextGrid grid = new PraatTextGrid();
		// The three bytes are the UTF-8 byte order mark, so the first line starts with U+FEFF.
		grid.read(write("b.TextGrid", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, TEXTGRID, StandardCharsets.UTF_8));
		assertWords(grid);
	}

	/** Slip: when no charset fits, the search ran past the charset array. */
	@Test
	public void notATextGridFailsNamingTheFile() throws Exception {
		// ASCII text with no TextGrid header, so no charset in the list fits it.
		write("c.TextGrid", new byte[0], "This is not a Praat TextGrid file at all\n", StandardCharsets.US_ASCII);
		try {
			new PraatTextGrid().searchFileEncodingFormat(tmp.getRoot(), "c.TextGrid");
			fail();
		} catch (IllegalArgumentException e) {
			// The message must contain the file name.
			assertTrue(e.getMessage(), e.getMessage().contains("c.TextGrid"));
		}
	}
}
