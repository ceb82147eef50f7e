/*
 * Byte-level helpers for text held as single-byte characters: parsing unsigned decimal numbers,
 * folding case and stripping accents with Latin-1 byte tables, and comparing byte arrays under
 * those foldings. The single-byte methods are the core, and the char, String and byte[] overloads
 * all funnel into them, so editing a table in EnleverCasse(byte) or EnleverAccent(byte) changes
 * every overload. Comparisons use Java's signed bytes, so 0x80-0xFF are negative and order before
 * ASCII unless a folding first maps them to ASCII. The three comparison families share one
 * per-byte loop and differ only in how unequal lengths are treated, each with a dispatcher picking
 * the variant from the accent and case flags.
 */
package divers;

public class ByteTools {
	/**
	 * Accumulates base-10 digits left to right with no sign, separator or digit check, so "123"
	 * gives ((1)*10+2)*10+3 = 123, an empty array gives 0, and values past Integer.MAX_VALUE wrap
	 * per Java int arithmetic.
	 */
	public static int valeur_int(byte[] s) {
		int res = 0;
		for (int i = 0; i < s.length; i++) {
			res = res * 10 + s[i] - '0';
		}
		return res;
	}

/**
 * Same digit accumulation as valeur_int but in long, so it wraps only past Long.MAX_VALUE.
 */
public static long valeur_long(byte[] s) {
		long res = 0;
		for (int i = 0; i < s.length; i++) {
			res = res * 10 + s[i] - '0';
		}
		return res;
	}
	
	/**
	 * Reads digits up to the first '.', then adds each later digit scaled by 0.1, 0.01 and so on:
	 * "12.5" gives 12, then 5*0.1, so 12.5. With no '.', i reaches s.length and the fractional
	 * loop does not run.
	 */
	public static float valeur_float(byte[] s) {
		float res = 0;
		int i;
		for (i = 0; (i < s.length) && (s[i] != '.'); i++) {
			res = res * 10 + s[i] - '0';
		}
		double decimale = 1;
		for (int j = i + 1; j < s.length; j++) {
			decimale /= 10;
			res += (float) ((s[j] - '0') * decimale);
		}
		return res;
	}
	
	/**
	 * Same parse as valeur_float, kept entirely in double.
	 */
	public static double valeur_double(byte[] s) {
		double res = 0;
		int i;
		for (i = 0; (i < s.length) && (s[i] != '.'); i++) {
			res = res * 10 + s[i] - '0';
		}
		double decimale = 1;
		for (int j = i + 1; j < s.length; j++) {
			decimale /= 10;
			res += ((s[j] - '0') * decimale);
		}
		return res;
	}

	/**
	 * True only when EnleverAccent changes the case-folded byte, that is for letters in its
	 * tables; ASCII and unmapped bytes give false.
	 */
	public static boolean estAccentue(byte b) {
		return EnleverCasse(b) != EnleverAccentEtCasse(b);
	}

	/**
	 * The char is narrowed to its low 8 bits before lookup, so only code points 0-255 are
	 * classified as themselves.
	 */
	public static boolean estAccentue(char c) {
		return EnleverCasse(c) != EnleverAccentEtCasse(c);
	}
	
	/**
	 * Uppercase means ASCII A-Z or Latin-1 0xC0-0xD6 and 0xD8-0xDE written as signed values, with
	 * 0xD7 left out; these ranges must stay in step with EnleverCasse(byte).
	 */
	public static boolean estMajuscule(byte b) {
		return (b >= 65 && b <= 90)	|| 
		(b >= -64 && b <= -42) || (b >= -40 && b <= -34);
	}
	
	public static boolean estMajuscule(char c) {
		byte b = (byte) c;
		return (b >= 65 && b <= 90)	|| 
		(b >= -64 && b <= -42) || (b >= -40 && b <= -34);
	}
	/**
	 * Reinterprets a signed byte as an unsigned code 0-255: -32 becomes 224.
	 */
	public static char Char(byte c) {
		return (char) (c >= 0 ? c : c + 256);
	}

	/**
	 * Encodes and decodes with the platform default charset; the byte tables only line up with
	 * letters when that charset stores them as single Latin-1 bytes.
	 */
	public static String EnleverCasse(String s) {
		return new String(EnleverCasse(s.getBytes()));
	}

	public static String EnleverAccent(String s) {
		return new String(EnleverAccent(s.getBytes()));
	}

	public static String EnleverAccentEtCasse(String s) {
		return new String(EnleverAccentEtCasse(s.getBytes()));
	}

	public static char EnleverCasse(char c) {
		return Char(EnleverCasse((byte) c));
	}

	public static char EnleverAccent(char c) {
		return Char(EnleverAccent((byte) c));
	}

	public static char EnleverAccentEtCasse(char c) {
		return Char(EnleverAccentEtCasse((byte) c));
	}

	/**
	 * Returns a new array of the same length; the input is left as it was.
	 */
	public static byte[] EnleverCasse(byte[] buffer) {
		byte[] res = new byte[buffer.length];
		for (int i = 0; i < res.length; i++)
			res[i] = EnleverCasse(buffer[i]);
		return res;
	}

	public static byte[] EnleverAccent(byte[] buffer) {
		byte[] res = new byte[buffer.length];
		for (int i = 0; i < res.length; i++)
			res[i] = EnleverAccent(buffer[i]);
		return res;
	}

	public static byte[] EnleverAccentEtCasse(byte[] buffer) {
		byte[] res = new byte[buffer.length];
		for (int i = 0; i < res.length; i++)
			res[i] = EnleverAccentEtCasse(buffer[i]);
		return res;
	}

	/**
	 * Adding 32 moves each uppercase range onto its lowercase counterpart: 'A' (65) becomes 'a'
	 * (97), and -64 (0xC0) becomes -32 (0xE0).
	 */
	public static byte EnleverCasse(byte b) {
		if (b >= 65 && b <= 90)
			b += 32;
		else if (b >= -64 && b <= -42)
			b += 32;
		else if (b >= -40 && b <= -34)
			b += 32;
		return b;
	}
	

	// Maps Latin-1 accented letters (bytes 0xC0-0xFF) to their base letter
	public static byte EnleverAccent(byte b) {
		// Non-negative bytes are ASCII and 0x80-0xBF holds no letters, so both come back
		// unchanged.
		if (b >= 0 || b < -64)
			return b;
		if (b >= -32 && b <= -27)
			return 'a';
		if (b >= -64 && b <= -59)
			return 'A';
		if (b == -25)
			return 'c';
		if (b == -57)
			return 'C';
		if (b >= -24 && b <= -21)
			return 'e';
		if (b >= -56 && b <= -53)
			return 'E';
		if (b >= -20 && b <= -17)
			return 'i';
		if (b >= -52 && b <= -49)
			return 'I';
		if (b == -15)
			return 'n';
		if (b == -47)
			return 'N';
		if (b >= -14 && b <= -10)
			return 'o';
		if (b >= -46 && b <= -42)
			return 'O';
		if (b >= -7 && b <= -4)
			return 'u';
		if (b >= -39 && b <= -36)
			return 'U';
		if (b == -3 || b == -1)
			return 'y';
		if (b == -35)
			return 'Y';
		return b;
	}

	/**
	 * Case is folded before accents, so -64 first becomes -32 and then plain 'a'; an accented
	 * capital therefore never yields a capital here.
	 */
	public static byte EnleverAccentEtCasse(byte b) {
		return EnleverAccent(EnleverCasse(b));
	}


	/**
	 * Picks one of four prefix comparisons from the two flags; the two-argument overload is the
	 * case with neither flag.
	 */
	public static int DebutMotsEgaux(byte[] buffer1, byte[] buffer2, boolean sansAccent, boolean sansCasse) {
		if (sansAccent) {
			if (sansCasse)
				return DebutMotsEgauxSansAccentNiCasse(buffer1, buffer2);
			else
				return DebutMotsEgauxSansAccent(buffer1, buffer2);
		}
		else {
			if (sansCasse)
				return DebutMotsEgauxSansCasse(buffer1, buffer2);
			else
				return DebutMotsEgaux(buffer1, buffer2);
		}
	}

	/**
	 * Compares only the first min(length) bytes as signed values and returns -1 or 1 at the first
	 * difference, else 0, so "ab" and "abc" give 0 in either order.
	 */
	public static int DebutMotsEgaux(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (buffer1[iChar] < buffer2[iChar])
				return -1;
			if (buffer1[iChar] > buffer2[iChar])
				return 1;
		}
		return 0;
	}

	public static int DebutMotsEgauxSansAccent(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (EnleverAccent(buffer1[iChar]) < EnleverAccent(buffer2[iChar]))
				return -1;
			if (EnleverAccent(buffer1[iChar]) > EnleverAccent(buffer2[iChar]))
				return 1;
		}
		return 0;
	}

	public static int DebutMotsEgauxSansCasse(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (EnleverCasse(buffer1[iChar]) < EnleverCasse(buffer2[iChar]))
				return -1;
			if (EnleverCasse(buffer1[iChar]) > EnleverCasse(buffer2[iChar]))
				return 1;
		}
		return 0;
	}

	public static int DebutMotsEgauxSansAccentNiCasse(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			// Both sides are folded, so an accented capital and its plain lowercase base compare
			// equal.
			if (EnleverAccentEtCasse(buffer1[iChar]) < EnleverAccentEtCasse(buffer2[iChar]))
				return -1;
			if (EnleverAccentEtCasse(buffer1[iChar]) > EnleverAccentEtCasse(buffer2[iChar]))
				return 1;
		}
		return 0;
	}

	public static int EstAuDebut(byte[] buffer1, byte[] buffer2, boolean sansAccent, boolean sansCasse) {
		if (sansAccent) {
			if (sansCasse)
				return EstAuDebutSansAccentNiCasse(buffer1, buffer2);
			else
				return EstAuDebutSansAccent(buffer1, buffer2);
		}
		else {
			if (sansCasse)
				return EstAuDebutSansCasse(buffer1, buffer2);
			else
				return EstAuDebut(buffer1, buffer2);
		}
	}

	/**
	 * Returns 0 when buffer1 equals buffer2 or is a prefix of it, and 1 when buffer2 is a shorter
	 * prefix of buffer1: ("ab","abc") gives 0, ("abc","ab") gives 1.
	 */
	public static int EstAuDebut(byte[] buffer1, byte[] buffer2) {
		int d = DebutMotsEgaux(buffer1, buffer2);
		if (d != 0)
			return d;
		if (buffer1.length > buffer2.length)
			return 1;
		else
			return 0;
	}

	/**
	 * Same prefix rule as EstAuDebut, with accents folded per byte.
	 */
	public static int EstAuDebutSansAccent(byte[] buffer1, byte[] buffer2) {
		int d = DebutMotsEgauxSansAccent(buffer1, buffer2);
		if (d != 0)
			return d;
		if (buffer1.length > buffer2.length)
			return 1;
		else
			return 0;
	}

	public static int EstAuDebutSansCasse(byte[] buffer1, byte[] buffer2) {
		int d = DebutMotsEgauxSansCasse(buffer1, buffer2);
		if (d != 0)
			return d;
		if (buffer1.length > buffer2.length)
			return 1;
		else
			return 0;
	}

	public static int EstAuDebutSansAccentNiCasse(byte[] buffer1, byte[] buffer2) {
		int d = DebutMotsEgauxSansAccentNiCasse(buffer1, buffer2);
		if (d != 0)
			return d;
		if (buffer1.length > buffer2.length)
			return 1;
		else
			return 0;
	}

	public static int CompareBytes(byte[] buffer1, byte[] buffer2, boolean sansAccent, boolean sansCasse) {
		if (sansAccent) {
			if (sansCasse)
				return CompareBytesSansAccentNiCasse(buffer1, buffer2);
			else
				return CompareBytesSansAccent(buffer1, buffer2);
		}
		else {
			if (sansCasse)
				return CompareBytesSansCasse(buffer1, buffer2);
			else
				return CompareBytes(buffer1, buffer2);
		}
	}

	public static int CompareBytesSansAccentNiCasse(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (EnleverAccentEtCasse(buffer1[iChar]) < EnleverAccentEtCasse(buffer2[iChar]))
				return -1;
			if (EnleverAccentEtCasse(buffer1[iChar]) > EnleverAccentEtCasse(buffer2[iChar]))
				return 1;
		}
		// After a shared prefix the length difference decides, so the result is not limited to -1
		// or 1: "ab" against "abcd" gives -2.
		return buffer1.length - buffer2.length;
	}

	public static int CompareBytesSansAccent(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (EnleverAccent(buffer1[iChar]) < EnleverAccent(buffer2[iChar]))
				return -1;
			if (EnleverAccent(buffer1[iChar]) > EnleverAccent(buffer2[iChar]))
				return 1;
		}
		return buffer1.length - buffer2.length;
	}

	public static int CompareBytesSansCasse(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (EnleverCasse(buffer1[iChar]) < EnleverCasse(buffer2[iChar]))
				return -1;
			if (EnleverCasse(buffer1[iChar]) > EnleverCasse(buffer2[iChar]))
				return 1;
		}
		return buffer1.length - buffer2.length;
	}

	/**
	 * Plain signed-byte order: every byte from 0x80 up sorts before every ASCII byte.
	 */
	public static int CompareBytes(byte[] buffer1, byte[] buffer2) {
		for (int iChar = 0; iChar < buffer1.length && iChar < buffer2.length; iChar++) {
			if (buffer1[iChar] < buffer2[iChar])
				return -1;
			if (buffer1[iChar] > buffer2[iChar])
				return 1;
		}
		return buffer1.length - buffer2.length;
	}
}
