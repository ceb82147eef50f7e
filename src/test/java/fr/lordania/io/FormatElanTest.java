package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** ELAN readers and writer. */
public class FormatElanTest {

	static String eaf(String extraTier) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ANNOTATION_DOCUMENT FORMAT=\"2.8\" VERSION=\"2.8\">\n"
				+ "<HEADER MEDIA_FILE=\"\" TIME_UNITS=\"milliseconds\"/>\n<TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"ts1\" TIME_VALUE=\"0\"/>"
				+ "<TIME_SLOT TIME_SLOT_ID=\"ts2\" TIME_VALUE=\"1200\"/><TIME_SLOT TIME_SLOT_ID=\"ts3\" TIME_VALUE=\"2800\"/>"
				+ "<TIME_SLOT TIME_SLOT_ID=\"ts4\" TIME_VALUE=\"4500\"/></TIME_ORDER>\n"
				+ "<TIER LINGUISTIC_TYPE_REF=\"ortho\" TIER_ID=\"IPU\">\n"
				+ "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a1\" TIME_SLOT_REF1=\"ts1\" TIME_SLOT_REF2=\"ts2\">"
				+ "<ANNOTATION_VALUE>le chat dort</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>\n"
				+ "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a2\" TIME_SLOT_REF1=\"ts3\" TIME_SLOT_REF2=\"ts4\">"
				+ "<ANNOTATION_VALUE>il pleut</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>\n</TIER>\n" + extraTier
				+ "<LINGUISTIC_TYPE GRAPHIC_REFERENCES=\"false\" LINGUISTIC_TYPE_ID=\"ortho\" TIME_ALIGNABLE=\"true\"/>\n"
				+ "<CONSTRAINT DESCRIPTION=\"Symbolic subdivision\" STEREOTYPE=\"Symbolic_Subdivision\"/>\n</ANNOTATION_DOCUMENT>\n";
	}

	static final String IDS = "le\t\t\t\t_parentAnnotationID=a1\nchat\t\t\t\t_parentAnnotationID=a1\ndort\t\t\t\t_parentAnnotationID=a1\n"
			+ "il\t\t\t\t_parentAnnotationID=a2\npleut\t\t\t\t_parentAnnotationID=a2\n";

	@Test
	public void elanAnnotationsWrittenAndReadBack() throws Exception {
		assertEquals(IDS, run(eaf(""), ".eaf", "-r", "elan-lite", "-R", "tokenizer=space", "--tokenizer", "space", "-w", "debug-maptoken"));
		assertEquals("le/ chat/ dort/ il/ pleut/\n", run(eaf(""), ".eaf", "-r", "elan-lite-text", "--tokenizer", "space", "-w", "pos"));
		File out = FormatRun.file(run(eaf(""), ".eaf", "-r", "elan-lite", "-w", "elan-lite"), ".eaf");
		String written = FormatRun.read(out);
		assertTrue(written, written.matches("(?s).*TIER_ID=\"IPU\".*<TIER TIER_ID=\"tokens\" LINGUISTIC_TYPE_REF=\"S-Tokens\">.*"
				+ "<TIER TIER_ID=\"morpho\".*LINGUISTIC_TYPE_ID=\"S-Tag\".*<CONSTRAINT.*"));
		// linguistic types that end the document: the new ones are declared before its end
		written = FormatRun.read(FormatRun.file(run(eaf("").replaceAll("<CONSTRAINT.*\n", ""), ".eaf",
				"-r", "elan-lite", "-w", "elan-lite"), ".eaf"));
		assertTrue(written, written.matches("(?s).*LINGUISTIC_TYPE_ID=\"S-Tokens\".*LINGUISTIC_TYPE_ID=\"S-Tag\".*"));
		// the tokens tier, read back: one annotation per token, referring to its IPU annotation
		assertEquals("le\t\t\t\t_parentAnnotationID=a1t0\nchat\t\t\t\t_parentAnnotationID=a1t1\ndort\t\t\t\t_parentAnnotationID=a1t2\n"
				+ "il\t\t\t\t_parentAnnotationID=a2t0\npleut\t\t\t\t_parentAnnotationID=a2t1\n",
				run(out, "-r", "elan-lite", "-R", "tier=tokens", "-R", "tokenizer=space", "--tokenizer", "space", "-w", "debug-maptoken"));
	}

	/** A selected tier without annotation is an empty packet and stops nothing. */
	@Test
	public void elanEmptyTier() throws Exception {
		assertEquals(IDS + "\n", run(eaf("<TIER LINGUISTIC_TYPE_REF=\"ortho\" TIER_ID=\"IPU2\">\n</TIER>\n"), ".eaf",
				"-r", "elan-lite", "-R", "tier=IPU;IPU2", "-R", "tokenizer=space", "--tokenizer", "space", "-w", "debug-maptoken"));
	}
}
