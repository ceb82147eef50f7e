/*
 * Stores a discrete distribution as two parallel arrays, so entry i pairs the category index
 * indexes[i] with probabilities[i]. Tables are built from a CountTable or from given arrays, saved
 * and loaded as two lines, and sampled through a cumulative array that has to be created or set
 * before any draw.
 */
package lpl.tal.patterns;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.statistics.Descriptive;
import lpl.statistics.Random;
import lpl.tal.category.CategoriesDefinition;
import lpl.util.array.ArrayOfFloat;
import lpl.util.array.ArrayOfInt;

public class ProbabilityTable  {

	public static final int INDEX_NOT_FOUND=-1;

	public int[] indexes=null;
	public float[] probabilities=null;
	/**When generating a random data, we use cumulative probabilities instead of probabilities*/
	public double[] cumulatives_probabilities=null;
 
	/**
	 * Each probability is the entry's count divided by the same total from
	 * computeTotalNumberOfCategories, so entries keep the ratios of their counts; a total of zero
	 * gives NaN or infinity by float division.
	 */
	public ProbabilityTable(CountTable count_table) {
		this.indexes=new int[count_table.size()];
		this.probabilities=new float[count_table.size()];
		
		float total_number_of_categories=count_table.computeTotalNumberOfCategories();
		for (int i=0;i<indexes.length;i++) {
			this.indexes[i]=count_table.getCategoryIndex(i);
			probabilities[i]=count_table.getFloatCategoryCount(i)/total_number_of_categories;
		}
	}
	
	/**
	 * Keeps the given arrays themselves, not copies; both must have the same length, since entries
	 * are read from them in pairs.
	 */
	public ProbabilityTable(int[] indexes,float[] probabilities) {
		this.indexes=indexes;
		this.probabilities=probabilities;
	}

	public void print() {
		for (int i=0;i<indexes.length;i++) {
			System.out.println(indexes[i]+"\t"+probabilities[i]);
		}
	}

	public void print(CategoriesDefinition categories_definition) {
		for (int i=0;i<indexes.length;i++) {
			System.out.println(categories_definition.toString(indexes[i])+"\t"+probabilities[i]);
		}
	}

	public int getCategoryIndexForEntry(int category_entry) {
		return indexes[category_entry];
	}

	public float getProbabilityForEntry(int entry) {
		return probabilities[entry];
	}

	/**
	 * Linear scan returning the first entry that holds category_index, or INDEX_NOT_FOUND (-1).
	 */
	public int searchForCategoryEntryIndex(int category_index) {
		for (int i=0;i<indexes.length;i++) {
			if (indexes[i]==category_index) {
				return i;
			}
		}
		return INDEX_NOT_FOUND;
	}

	public int getNumberOfEntries() {
		return indexes.length;
	}
	
	public float computeEntropy() {
		return Descriptive.entropy(probabilities);
	}

	//Read and write methods
	public static void write(FileWriter writer, ProbabilityTable probability_table) {
		// Indexes are written on one line and probabilities on the next; read expects this order,
		// and the cumulative array is not saved.
		ArrayOfInt.write(writer,probability_table.indexes);
		writer.WriteEOL();
		ArrayOfFloat.write(writer,probability_table.probabilities);
		writer.WriteEOL();
	}
	
	public static ProbabilityTable read(FileReader reader) {
		int[] new_indexes=ArrayOfInt.read(reader);
		float[] new_probabilities=ArrayOfFloat.read(reader);
		return new ProbabilityTable(new_indexes,new_probabilities);
	}

	//Random generation methods
	public boolean isCumulativeProbabilityEntryInitialized() {
		return (cumulatives_probabilities!=null);
	}

	/**
	 * Builds n+1 running sums starting at 0, summed in double precision; probabilities 0.2, 0.5,
	 * 0.3 give 0, 0.2, 0.7, 1.0.
	 */
	public void createCumulativeProbabilityEntry() {
		cumulatives_probabilities=new double[probabilities.length+1];
		cumulatives_probabilities[0]=0.0;
		for (int i=1;i<cumulatives_probabilities.length;i++) {
			cumulatives_probabilities[i]=cumulatives_probabilities[i-1]+probabilities[i-1];
		}
	}

	/**
	 * Needs the cumulative array to be created or set first; the draw's result is used as an entry
	 * position, which drawRandomCategoryIndex maps to a category index.
	 */
	public int drawRandomCategoryEntry(Random random) {
		random.setCumulativeDistribution(cumulatives_probabilities);
		return random.ranMultinomial();
	}

	public int drawRandomCategoryIndex(Random random) {
		return indexes[drawRandomCategoryEntry(random)];
	}

	//Setters and getters
	public void setCumulativeProbabilityEntry(double[] cumulative_probability_entry) {
		this.cumulatives_probabilities=cumulative_probability_entry;
	}

	
}
