package lpl.util.cryptography;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * Une petite classe pour aspurer l'intégrité des fichiers en local, pas très costaud mais pour ici ça devrait aller...
 */

public class Cryptographie {

	/** calcul le chksum (ou CRC) mais sur 32 bits uniquement */
	public static long CRC(byte[] b) {
		Adler32 checksum = new Adler32();
		checksum.reset();
		checksum.update(b);
		long s = checksum.getValue();
		return s;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Calcule le CRC du fichier s'il existe et si son nom est défini
	 */
	public static long CRC(File fichier) {
		if (fichier != null && fichier.exists()) {
			byte[] b = null;
			try (FileInputStream fw = new FileInputStream(fichier)) {
				b = new byte[fw.available()];
				fw.read(b);
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
			return CRC(b);
		} else
			return 0;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * on calcule le CRC et on injecte les 4 octets dans les 4 amorces de l'image chiffrée
	 */
	public static byte[] encodeImage(byte[] b) {
		byte[] b3 = null;
		long crc = CRC(b);
		// on a donc 4 octets à injecter dans la suite, il faut donc les décaler
		b3 = new byte[b.length + 4];
		byte amorce;
		for (int i = 0; i < 4; i++) {
			amorce = (byte) ((crc & (0xFFL << (24 - 8 * i))) >> (24 - 8 * i));
			b3[i] = amorce;
		}
		// puis on reprend tous les autres octets avec les clés correspondantes
		for (int i = 0; i < b.length; i++) {
			b3[4 + i] = (byte) (b[i] ^ b3[i % 4]);
		}
		return b3;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * L'algorithme de décodage ne bronche pas, mais on reconstruit l'image sans les 4 premiers octets
	 * 
	 * @return l'image réduite mais non vérifiée
	 */
	public static byte[] decodeImage(byte[] b) {
		byte[] b3 = new byte[b.length - 4];
		// les 4 premiers octets servent de clé pour tous les suivants
		for (int i3 = 0; i3 < b3.length; i3++) {
			b3[i3] = (byte) (b[i3 + 4] ^ b[i3 % 4]);
		}
		return b3;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * encode une série d'octets en une série quelconque mais qui doit reconstituer l'image initiale. A chaque rebouclage, la clé est décalée d'un
	 * octet à gauche (sur 32 bits) et son octet de poids faible reçoit la somme des deux octets de poids fort, puis chaque octet du tableau est
	 * XORé avec l'octet correspondant de la clé.
	 *
	 * @param b   le tableau d'octets à encoder, le même correspond en sortie, pas le code inverse qu'il faudra initier pour ce faire
	 * @param key la clé de codage/décodage, 32 bits en gros
	 * @param nb  le nombre de rebouclages, plus c'est grand, plus c'est fort comme chiffrement, donc à vous de voir le risque que vous pouvez ou
	 *            devez prendre
	 */
	public static void encode(byte[] b, long key, int nb) {
		// il faut assumer bien sur que tout tient dans la clé ici...
		for (int rebouclage = 0; rebouclage < nb; rebouclage++) {
			// on réinjecte à droite la somme des deux octets de poids fort
			long k = key;
			key = ((k & 0xff000000L) >> 24) + ((k & 0xff0000L) >> 16);
			key = (key & 0xffL);
			key = ((k << 8) & 0xffffff00L) | key;

			// on encode le tableau d'octets en suivant l'alternance de clé
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (b[i] ^ (byte) ((key & (255L << (24 - 8 * (i % 4)))) >> (24 - 8 * (i % 4))));
				// on peut donc lancer facilement un XOR pour coder les bits
			}
		}
	}// -------------------------------------------------------------------------------------------------------------------

	/** On décode en suivant la même méthode */
	public static void decode(byte[] b, long key, int nb) {
		encode(b, key, nb);
	}// -------------------------------------------------------------------------------------------------------------------
}
