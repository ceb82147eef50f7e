package fr.lordania.token;

import fr.lordania.tools.WeightedObject;

import java.util.List;

/**
 * A bare token only gives its string. Other abilities come from the nested interfaces and are
 * tested with instanceof.
 */
public interface Token {

	String string();

	interface ClassIdentified {
		boolean hasClassId();
		String getClassId();
		void setClassId(String classId);
	}

	interface Morphosyntaxed {
	boolean hasMorphosyntax();

	String getMorphosyntax();

	List<WeightedObject<String>> getMorphosyntaxWeights();

	void addMorphosyntax(String morphosyntax,int weight);

	void addMorphosyntax(String morphosyntax, double weight);

	void clearMorphosyntaxWeights();
}

	/**
	 * The POS tag is stored apart from the weights. setBestMorphosyntax chooses which weighted
	 * label getMorphosyntax reports.
	 */
	interface POSTagged extends Morphosyntaxed {
		void setBestMorphosyntax(String morphosyntax);

		void setPOSTag(String postag);

		String getPOSTag();

		boolean hasPOSTag();
	}

	interface Chunked {
		/**
		 * Ajoute un Chunk au token.
		 * @param chunk le Chunk à ajouter.
		 */
		void addChunk(Chunk chunk);

		/**
		 * Suprimme un Chunk du token.
		 * @param chunk le Chunk à supprimer.
		 */
		void removeChunk(Chunk chunk);


		/**
		 * Retourne les Chunks du token.
		 * @return la liste des Chunks du token.
		 */
		List<Chunk >getChunks();

		/**
		 * Indique si le token contient le Chunk passé en paramètre
		 * @param chunk le Chunk à tester.
		 * @return true si le token contient <tt>chunk</tt>, false sinon
		 */
		boolean containsChunk(Chunk chunk);

		/**
		 * Indique si le token contient un Chunk dont le tag est tag.
		 * Retourne le Chunk correspondant si trouvé, null sinon.
		 * @param tag le tag à tester.
		 * @return le Chunk portant <tt>tag</tt>, null sinon
		 */
		Chunk containsTag(String tag);
	}

	interface Chunk {
		String getTag();

		void setTag(String tag);
	}

}
