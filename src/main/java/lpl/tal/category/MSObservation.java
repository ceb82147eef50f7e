/*
 * Builds observations as lists of MSCategoryObs, each pairing a category index with a probability,
 * and combines them. The formsObservation overloads that take representations map each string to a
 * category index through CategoriesDefinition and give it a weight. They merge the feature
 * observations of strings that share a category, then divide each category's summed weight by the
 * total weight. Other overloads return a single category with probability 1. mergeObservations and
 * mergeObservation weight each observation by an occurrence count and sum per index through
 * incrementProba, which keeps the list in ascending index order. They then divide every sum by the
 * total occurrences.
 */
package lpl.tal.category;

import java.util.Vector;

import lpl.ml.patterns.ViterbiPattern;
import lpl.tal.patterns.CountTable;

import talvaLio.PMViterbi;

	public class MSObservation extends MSInformation {
	/*Une MSObservation possede une liste de MSCategoryObs qui decrivent les differentes partitions definies par des formes (a travers les features_obs de la classe MSCategoryObs).*/
		public Vector<MSCategoryObs> mscategories_obs;
		
		////
		// constructeurs
		public MSObservation() {
			mscategories_obs = new Vector<MSCategoryObs>();
			}
		
		public MSObservation(Vector<MSCategoryObs> mc_o) {
			mscategories_obs = mc_o;
			}
	
		public MSCategoryObs getMSCategoryObs(int i) {
			return mscategories_obs.get(i);
			}
			
		public int getIndexMSCategoryObs(int i) {
			return mscategories_obs.get(i).getIndex();
			}		
		//////
		//Definition de l'abstract inherite
		
		public int getListSize() {
			return mscategories_obs.size(); 
			}
	
		/**
		 * Pairs representations.get(i) with identifiers.get(i), which must parse as a float count.
		 * The weight is count+1, divided by the pattern's unconditioned probability for that
		 * category when that probability is non-zero. A null identifiers vector falls back to the
		 * unweighted overload.
		 */
		public static MSObservation formsObservation
				(CategoriesDefinition cdef, PMViterbi vitresult, Vector<String> representations, Vector<String> identifiers, boolean debug) 
				{
			if (identifiers == null) {
				return MSObservation.formsObservation(cdef, representations, debug);
				}
				
			MSCategoryObs[] tab = new MSCategoryObs[cdef.number_of_categories];
			float[] tab_proba = new float[cdef.number_of_categories];
			int index_cat;
			float current_proba;
			float last_current_proba=0f;
			float total_proba=0f;
			float norm_proba=0f;
			if(debug) System.out.println("Number of representations = "+representations.size());
			
			for (int i = 0; i < representations.size(); i++) {
				index_cat = cdef.computeIndex(representations.get(i));
				// The +1 keeps a count of 0 from giving weight 0, so every representation
				// contributes.
				current_proba=Float.parseFloat(identifiers.get(i)) + 1.0f;
				if (vitresult.getProbasPatronNonConditionnee(index_cat)!=0f) {
				current_proba = current_proba / vitresult.getProbasPatronNonConditionnee(index_cat);
				}
				if (tab[index_cat] == null) {
					tab[index_cat] = new MSCategoryObs(index_cat, representations.get(i));
					if(debug) System.out.println("Representation " + i + " :\t" + representations.get(i)+"\t Create category : " + index_cat);
					} else {
					// tab_proba[index_cat] still holds the weight gathered so far, so passing it
					// as w1 and the new weight as w2 keeps a running weighted mean. For example,
					// weights 2 then 3 give features (2a+3b)/5.
					tab[index_cat].merge(new MSCategoryObs(index_cat, representations.get(i)), tab_proba[index_cat], current_proba);
					if(debug) System.out.println("Representation " + i + " :\t" + representations.get(i)+"\t Add to category : " + index_cat);
					}
					// Must come after the merge, or merge would count the new weight twice on the
					// existing side.
					tab_proba[index_cat] += current_proba;
					total_proba += current_proba;
					}
			
			MSObservation obs = new MSObservation();
			// Walking tab by index yields the categories in ascending index order, with absent
			// categories skipped.
			for (int i = 0; i < tab.length; i++) {
				if (tab[i] != null) {
					// Summed weights 2 and 3 with total 5 give 0.4 and 0.6. With no
					// representations no slot is filled, so this division never runs.
					tab[i].proba = tab_proba[i]/total_proba;
					obs.mscategories_obs.add(tab[i]);
					}
				}
			return obs;
			}
		public boolean containsCategoryObs(int index){
			for (int i=0;i<this.mscategories_obs.size();i++){
				if (index==this.mscategories_obs.get(i).getIndex()){
					return true;
				}
			}
			return false;
	
		}
		/**
		 * Same procedure as the PMViterbi overload, but the vectors are raw and cast to String.
		 * The category probability is exp(getLogProbability(index_cat, 0)) from the
		 * ViterbiPattern.
		 */
		public static MSObservation formsObservation
				(CategoriesDefinition cdef, ViterbiPattern vitresult, Vector representations, Vector identifiers, boolean debug) 
				{
			if (identifiers == null) {
				return MSObservation.formsObservation(cdef, representations, debug);
				}
				
			MSCategoryObs[] tab = new MSCategoryObs[cdef.number_of_categories];
			float[] tab_proba = new float[cdef.number_of_categories];
			int index_cat;
			float current_proba;
			float last_current_proba=0f;
			float total_proba=0f;
			float norm_proba=0f;
			if(debug) System.out.println("Number of representations = "+representations.size());
			
			for (int i = 0; i < representations.size(); i++) {
				index_cat = cdef.computeIndex((String)representations.get(i));
				current_proba= Float.parseFloat((String)identifiers.get(i)) + 1.0f;
				// last_current_proba is reused here to hold that probability; the division is
				// skipped when it is zero.
				last_current_proba= (float)Math.exp(vitresult.getLogProbability(index_cat,0));
				if (last_current_proba!=0f) {
				current_proba = current_proba / last_current_proba;
				}
				if (tab[index_cat] == null) {
					tab[index_cat] = new MSCategoryObs(index_cat, (String)representations.get(i));
					if(debug) System.out.println("Representation " + i + " :\t" + (String)representations.get(i)+"\t Create category : " + index_cat);
					} else {
					tab[index_cat].merge(new MSCategoryObs(index_cat, (String)representations.get(i)), tab_proba[index_cat],  current_proba);
					if(debug) System.out.println("Representation " + i + " :\t" + (String)representations.get(i)+"\t Add to category : " + index_cat);
					}

					tab_proba[index_cat] += current_proba;
					total_proba += current_proba;
				
				}
				
				
			
			MSObservation obs = new MSObservation();
			for (int i = 0; i < tab.length; i++) {
				if (tab[i] != null) {
					tab[i].proba = tab_proba[i] /total_proba;
					obs.mscategories_obs.add(tab[i]);
					}
				}
			return obs;
			}
		/***
		 * From CountTable
		 * @param categories table des comptes par categorie
		 * @param pattern modele donnant la probabilite de chaque categorie
		 * @param debug
		 * @return l'observation normalisee
		 */
		public static MSObservation formsObservation(CountTable categories, ViterbiPattern pattern, boolean debug)
		{
			CountTable observable=null;
			double result = 0d;
			double proba_patron_non_conditionnee=0d;
			// First pass computes the normaliser, which is the sum of (count+1)/p over all
			// categories, where p is exp of the pattern's log probability.
			for (int i=0;i<categories.size();i++)
			{
			 proba_patron_non_conditionnee= Math.exp(pattern.getLogProbability(categories.getCategoryIndex(i),0));
			 result+=(categories.getCategoryCount(i)+1)/proba_patron_non_conditionnee;
			}
			MSObservation obs_result=new MSObservation();
			for (int i=0;i<categories.size();i++)
			{
				proba_patron_non_conditionnee= Math.exp(pattern.getLogProbability(categories.getCategoryIndex(i),0));
				// Example: counts 0 and 2 with p 0.5 and 0.25 give weights 2 and 12, total 14, so
				// the probabilities are 1/7 and 6/7.
				double normalized_proba=((categories.getCategoryCount(i)+1)/proba_patron_non_conditionnee)/result;
				// Feature observations are left null here; only index and probability are kept.
				MSCategoryObs added=new MSCategoryObs(categories.getCategoryIndex(i), (float)normalized_proba,null);
				obs_result.mscategories_obs.add(added);
			}
			obs_result.number_of_occurrences=categories.getTotalNumberOfOccurences();
			// Keeps the occurrence count at least 1, so this observation still carries weight when
			// merged by occurrence.
			if (obs_result.number_of_occurrences==0)
				obs_result.number_of_occurrences=1;
			return obs_result;
		}

		public static MSObservation formsObservation(CategoriesDefinition cdef, MSTreeCategory scategory, boolean debug)
		{
			int index = cdef.getGlobalTreeIndex(scategory);
			// Only a terminal node of the global tree gives an observation; otherwise the caller
			// receives null.
			if (!cdef.isTerminalFromGlobalTreeIndex(index)) {
				return null;
				}
			
			MSObservation obs = new MSObservation();
			MSCategoryObs mscategory_obs = new MSCategoryObs(index, 1f, null);
			obs.mscategories_obs.add(mscategory_obs);
			return obs;
			}

		public static MSObservation formsObservation(int category_index, boolean debug)
		{
			// No check is made here; the index is used as given.
			int index = category_index;
			
			MSObservation obs = new MSObservation();
			MSCategoryObs mscategory_obs = new MSCategoryObs(index, 1f, null);
			obs.mscategories_obs.add(mscategory_obs);
			return obs;
			}
		
		
		
		public static MSObservation formsObservation
				(CategoriesDefinition cdef, Vector<String> representations, boolean debug) 
				{
			// Each representation weighs 1, so a category's probability is its share of the
			// representations. Two strings in category 5 and one in category 9 give 2/3 and 1/3.
			// The second string of category 5 is merged with w1=1, w2=1, which averages the
			// features.
			MSCategoryObs[] tab = new MSCategoryObs[cdef.number_of_categories];
			float[] tab_proba = new float[cdef.number_of_categories];
			int index_cat;
			float current_proba;
			float last_current_proba=0f;
			float total_proba=0f;
			float norm_proba=0f;
			if(debug) System.out.println("Number of representations = "+representations.size());
			
			for (int i = 0; i < representations.size(); i++) {
				index_cat = cdef.computeIndex(representations.get(i));
				current_proba=1.0f;
				if (tab[index_cat] == null) {
					tab[index_cat] = new MSCategoryObs(index_cat, representations.get(i));
					if(debug) System.out.println("Representation " + i + " :\t" + representations.get(i)+"\t Create category : " + index_cat);
					} else {
					tab[index_cat].merge(new MSCategoryObs(index_cat, representations.get(i)), tab_proba[index_cat], current_proba);
					if(debug) System.out.println("Representation " + i + " :\t" + representations.get(i)+"\t Add to category : " + index_cat);
					}
					tab_proba[index_cat] += current_proba;
					total_proba += current_proba;
					}
			
			MSObservation obs = new MSObservation();
			for (int i = 0; i < tab.length; i++) {
				if (tab[i] != null) {
					tab[i].proba = tab_proba[i]/total_proba;
					obs.mscategories_obs.add(tab[i]);
					}
				}
				
			return obs;
			}
			
			// contruction d'une MSObservation avec une seule categorie (index de l'arbre global
			// terminal). Dans ce cas le lexique est mono-morphemique. Ex la forme est chat donc
			// l'observation est [(27,1.0)] puisque la categorie 27 de l'arbre des Categories contient
			// l'element)
		public static MSObservation formsObservation(CategoriesDefinition cdef, String representation, boolean debug) {
			int index = cdef.computeGlobalTreeIndex(representation, TreeCategory.LEAF, 0);
			
			// The index is computed as a LEAF node with 0 as last argument; a non-terminal result
			// yields null.
			if (!cdef.isTerminalFromGlobalTreeIndex(index)) {
				return null;
				}			
			
			MSObservation obs = new MSObservation();
			MSCategoryObs mscategory_obs = new MSCategoryObs(index, 1f, null);
			obs.mscategories_obs.add(mscategory_obs);
			return obs;
			}
	
	public static MSObservation formsObservation(CategoriesDefinition cdef, String representation, boolean debug, boolean isterminal) {
			int index = cdef.computeGlobalTreeIndex(representation, TreeCategory.LEAF, 0);
			
			// With debug true the terminal check is skipped, and an observation is returned for
			// whatever index was computed.
			if (!debug && !cdef.isTerminalFromGlobalTreeIndex(index)) {
							return null;
				}			
		
			MSObservation obs = new MSObservation();
			MSCategoryObs mscategory_obs = new MSCategoryObs(index, 1f, null);
			obs.mscategories_obs.add(mscategory_obs);
			return obs;
			}
	
		public static MSObservation mergeObservations(Vector obs) {
		
			MSObservation obs_sum=new MSObservation();
			MSCategoryObs added=null;
			MSObservation current_obs=null;
			// Each category probability is multiplied by its observation's number_of_occurrences
			// and summed per index. Example: A with 2 occurrences {5:0.5, 9:0.5} and B with 1
			// occurrence {5:1.0} sum to 5:2.0 and 9:1.0 over 3 occurrences, giving about 0.667 and
			// 0.333.
			for (int i=0;i<obs.size();i++){
				// Every element must be an MSObservation, or the cast throws ClassCastException.
				current_obs=(MSObservation) obs.get(i);
				for (int j=0;j<current_obs.mscategories_obs.size();j++){
					added=current_obs.mscategories_obs.get(j);
					obs_sum.incrementProba(added.getIndex(), added.getProba(),current_obs.number_of_occurrences);
					}
				obs_sum.number_of_occurrences+=current_obs.number_of_occurrences;
				}
			for (int i=0;i<obs_sum.mscategories_obs.size();i++) {		
					// Turns the weighted sums back into probabilities by dividing by the total
					// occurrences gathered above.
					obs_sum.mscategories_obs.get(i).proba = obs_sum.mscategories_obs.get(i).proba/obs_sum.number_of_occurrences;
				}
			
			return obs_sum;
			}
			
			public MSObservation mergeObservation(MSObservation obs, int num_occ) {
			MSObservation obs_sum=new MSObservation();
			MSCategoryObs added=null;
			MSObservation current_obs=null;
			// This observation is weighted by its own number_of_occurrences, while obs is weighted
			// by num_occ rather than its own count. The result is a new object, and incrementProba
			// only touches entries it created itself.
			current_obs=this;
			
			for (int j=0;j<current_obs.mscategories_obs.size();j++){
				added=current_obs.mscategories_obs.get(j);
				obs_sum.incrementProba(added.getIndex(), added.getProba(),current_obs.number_of_occurrences);
				}
			obs_sum.number_of_occurrences=current_obs.number_of_occurrences;
				current_obs=obs;
				
				for (int j=0;j<current_obs.mscategories_obs.size();j++){
					added=current_obs.mscategories_obs.get(j);
					obs_sum.incrementProba(added.getIndex(), added.getProba(),num_occ);
					}
				obs_sum.number_of_occurrences+=num_occ;

			for (int i=0;i<obs_sum.mscategories_obs.size();i++) {		
					obs_sum.mscategories_obs.get(i).proba = obs_sum.mscategories_obs.get(i).proba/obs_sum.number_of_occurrences;
				}
			
			return obs_sum;
			
			}
			
			private void incrementProba(int index, float p, int number_occurrences)
			{
				MSCategoryObs added=null;
				int index_obs=0;
				// cas d'un vecteur vide
			
				if(mscategories_obs.size()==0){
					// Same result as the append branch below; this only handles the empty list
					// directly.
					added = new MSCategoryObs(index, p*number_occurrences, null);
					mscategories_obs.add(added);
					}
				else{
					//On parcourt successivement la liste des observations
					//Tant qu'on ne tombe pas sur un indice superieur ou egal a index, c'est a dire position
					//a laquelle il faudra integrer index.
					
					index_obs=0;
					// Stops at the first entry whose index is not below the target. With indices
					// [3,7], adding 5 stops at 7 and inserts to give [3,5,7]. Adding 7 increments
					// that entry, and adding 9 appends.
					while ((index_obs<mscategories_obs.size())&&(mscategories_obs.get(index_obs).getIndex()<index))
						{
							index_obs++;
							
						}
				// Placement de l'index trouve
					if(index_obs==mscategories_obs.size())
					{
						added = new MSCategoryObs(index, p*number_occurrences, null);
						mscategories_obs.add(added);
						}
					else
					{
						// An equal index adds the weighted probability to the existing sum; a
						// larger one means the index is new and goes before it.
						if(mscategories_obs.get(index_obs).getIndex()==index) //increment the sum
							mscategories_obs.get(index_obs).proba+=p*number_occurrences;
						else
						{
							added = new MSCategoryObs(index, p*number_occurrences, null);
							mscategories_obs.insertElementAt(added, index_obs);
						}
					
					}
				}
			}
			
			
			
	}
