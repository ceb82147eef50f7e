/*
 * Holds, for one form, a list of proposed category strings, each with a frequency and an optional
 * data object, and keeps the inherited number_of_occurrences equal to the sum of all frequencies
 * added. incrementEntry merges by exact category string with a linear scan. mergeObservation
 * builds a new list from two lists by replaying their entries through incrementEntry, and
 * mergeObservations folds a whole vector the same way, so the inputs are left unchanged.
 */
package lpl.tal.morphosyntax;

import java.util.Vector;

import lpl.tal.category.MSInformation;

/*
 * Liste des categories morphosyntaxiques proposees pour une forme, avec leur frequence
 */
public class MorphosyntacticPropositionList extends MSInformation {

	/**
	 * Keeps insertion order, and each category string appears at most once.
	 */
	public Vector<Proposition> list_of_propositions= null;

	public MorphosyntacticPropositionList() {
		list_of_propositions = new Vector<Proposition>();
	}

	/*
	 * Ajoute la frequence a la categorie, ou cree une nouvelle proposition
	 */
	public void incrementEntry(String mc, int frecuence, Object data) {
		// A matching entry only gains frequency and keeps its first data: adding ("A", 3, x) and
		// then ("A", 2, y) leaves one entry with frequency 5 and data x, and number_of_occurrences
		// rises by 5.
		for (int pos=0; pos < list_of_propositions.size(); pos++) {
			if (mc.equals(list_of_propositions.get(pos).msc)) {
				list_of_propositions.get(pos).incrementFrequency(frecuence);
				number_of_occurrences += frecuence;
				return;
			}
		}

		list_of_propositions.add(new Proposition(mc,frecuence,data));
		number_of_occurrences += frecuence;
	}

	public void incrementEntry(String mc, int frequency) {
		incrementEntry(mc,frequency,null);
	}



	/**
	 * Reports 0 when the list field is null.
	 */
	@Override
	public int getListSize() {
		return (list_of_propositions == null) ? 0 : list_of_propositions.size();
	}

	@Override
	public String toString() {
		String string_representation = new String();

		for (int pos=0; pos < list_of_propositions.size(); pos++) {
			string_representation = string_representation + list_of_propositions.get(pos).toString() +"\n";
		}
		return string_representation;
	}


	public Proposition get(int pos) {
		return list_of_propositions.get(pos);
	}


	/**
	 * A null vector gives null and an empty vector gives an empty list; otherwise frequencies of
	 * the same category add up across all lists.
	 */
	public static MorphosyntacticPropositionList mergeObservations(Vector<MorphosyntacticPropositionList> input_vector_of_observations)
	{
		MorphosyntacticPropositionList merging_observation=null;


		if (input_vector_of_observations == null) {
			return null;
		}

		merging_observation  = new MorphosyntacticPropositionList();
		for (int pos=0; pos < input_vector_of_observations.size(); pos++) {
			merging_observation = merging_observation.mergeObservation(input_vector_of_observations.get(pos));
		}
		return merging_observation; 
	}
	/**
	 * Copies this list's entries into a new list and then adds the other list's entries; when the
	 * other list is null the copy alone is returned.
	 */
	public MorphosyntacticPropositionList mergeObservation (MorphosyntacticPropositionList observation) {
		MorphosyntacticPropositionList ms_p = null;
		
		ms_p= new MorphosyntacticPropositionList();
		for (int index1 =0; index1< getListSize(); index1++) {
			Proposition p1= get(index1);
			ms_p.incrementEntry(p1.msc, p1.frequency, p1.getData());
		}
		
		if (observation==null) {
			return ms_p;
		}
		
		for (int index1 =0; index1< observation.getListSize(); index1++) {
			Proposition p1= observation.get(index1);
			ms_p.incrementEntry(p1.msc, p1.frequency, p1.getData());
		}
		return ms_p;
	}

	public String getMSC(int index) {
		return (list_of_propositions.get(index)).msc;
	}

	public int getFrequency(int index) {
		return (list_of_propositions.get(index)).frequency;
	}
	
	public Object getData(int index) {
		return (list_of_propositions.get(index)).data;
	}
	
	/*
	 * Une categorie proposee, avec sa frequence et une donnee associee
	 */
	public static class Proposition {
		/**
		 * Category string, compared with equals when entries merge.
		 */
		public String msc;
		public int frequency;
		public Object data = null;

		public Proposition (String msc,int frequency,Object data) {
			this.frequency = frequency;
			this.msc = msc;
			this.data = data;
		}

		public Proposition (String msc,int frequency) {
			this(msc,frequency,null);
		}
		
		public void incrementFrequency(int frequency) {
			this.frequency += frequency;
		}

		public Object getData() {
			return data;
		}

		@Override
		public String toString() {
			return new String(msc + "\t" + frequency);
		}

	}


}
