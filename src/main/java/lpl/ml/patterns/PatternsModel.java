package lpl.ml.patterns;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.ml.category.ImportCategoriesDefinition;
import lpl.statistics.Descriptive;
import lpl.statistics.Random;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSCategory;
import lpl.tal.patterns.PatternsDefinition;
import lpl.tal.patterns.ProbabilityTable;
import lpl.tal.sample.Sample;
import lpl.util.array.ArrayOfInt;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;

public class PatternsModel extends ImportCategoriesDefinition
{
	public static final int ENTRY_NOT_FOUND = -1;
	// null probability (for example an empty or unspecified entry)
	public static final float NULL_PROBABILITY = 2;
	public static final String DO_NOT_ENTER = "do_not_enter";
	/**
	 * NULL_PROBABILITY (2) and this marker (3) are both above 1 and above any log probability, so
	 * they cannot be mistaken for a real probability or a log sum; callers test for them with ==.
	 */
	public static final float NO_ASSOCIATED_PROBABILITY = 3;
	
	// this is the tables of probabilities
	private ProbabilityTable[] probability_tables = null;
	// that's the set of patterns for our model
	private Pattern[] patterns = null;
	// distinct category indexes range, this is to dimension other arrays
	public int category_index_range = -1;
	// variables necessary for the method nextEvolutionStep
	// holds the current pattern index
	public int g_current_pattern_index = -1;
	// holds the current probability ( the probability of having arrived at the current category)
	public float g_log_probability = (float)0.0;
	// temporary holds pattern occurrences during parsing (if null not initialized)
	public int[] g_pattern_occurrences = null;
	// holds the solution
	public ReductionSolution g_solution = null;
	// the model's total entropy
	public float total_entropy = (float)0.0;
	// the unigram model entropy
	public float unigram_entropy = (float)0.0;
	// the index of the root node leaf pattern
	public int root_node_leaf_pattern_index = -1;
	/**
	 * Set by simulateSample; simulateRootSequence draws until this category is reached.
	 */
	public int root_node_close_category_index = -1;
	
	/**
	 * Number of times createNode redrew a node, reset by simulateSample.
	 */
	public int count = -1;
	
	public PatternsModel()
	{
	}
	
	public PatternsModel(int pcategory_index_range, 
		ProbabilityTable[] pprobability_tables, Pattern[] ppatterns)
	{
		this.category_index_range = pcategory_index_range;
		this.probability_tables = pprobability_tables;
		this.patterns = ppatterns;
	}
	
	// very important : Vector patterns must contain patterns in order of index
	public PatternsModel(int pcategory_index_range, 
		Vector patterns, Vector probability_tables)
	{
		// Elements of the Vectors must be ProbabilityTable and Pattern objects; any other type
		// fails the casts with ClassCastException.
		this.category_index_range = pcategory_index_range;
		// store all probability tables
		this.probability_tables = new ProbabilityTable[probability_tables.size()];
		for (int i = 0; i < probability_tables.size(); i++)
			this.probability_tables[i] = (ProbabilityTable)probability_tables.get(i); 
		// store all patterns
		this.patterns = new Pattern[patterns.size()];
		for (int i = 0; i < patterns.size(); i++)
			this.patterns[i] = (Pattern)patterns.get(i); 
	}
	
	public int getNumberOfPatterns()
	{
		return (patterns.length);
	}

	public int getPatternLastCategoryIndex(int pi)
	{
		return (patterns[pi].getPatternIdLastCategoryIndex());
	}
	
	public Pattern getPattern(int pi)
	{
		return (patterns[pi]);
	}
	
	public int[] getPatternId(int pi)
	{
		return (patterns[pi].getPatternId());
	}
	
	public int getTargetPatternIndexForEntry(int pattern_index, int entry_index)
	{
		return (patterns[pattern_index].getTargetPatternIndexForEntry(entry_index));
	}

	public Pattern getTargetPatternForEntry(
		Pattern pattern, int entry_index)
	{
		return (patterns[pattern.getTargetPatternIndexForEntry(entry_index)]);
	}

	public float getProbabilityForEntry(int pattern_index, int entry_index)
	{
		return (probability_tables[patterns[pattern_index].getTableIndex()].
			getProbabilityForEntry(entry_index));
	}
	
	/**
	 * Uses the first entry whose target matches; -1 means no such entry, which differs from
	 * NULL_PROBABILITY.
	 */
	public float searchForProbabilityTransition(int pattern_index, int t_pattern_index)
	{
		int entry = -1;
		for (int i = 0; i < patterns[pattern_index].getNumberOfEntries(); i++)
			if (patterns[pattern_index].getTargetPatternIndexForEntry(i) == t_pattern_index)
				{entry = i; break;}
		if (entry != -1)
			return (getProbabilityForEntry(pattern_index, entry));
		return ((float)-1);
	}
	
	public int getCategoryIndexForEntry(int pattern_index, int entry_index)
	{
		return (probability_tables[patterns[pattern_index].getTableIndex()].
			getCategoryIndexForEntry(entry_index));
	}
	
	public int getNumberOfEntries(int pattern_index)
	{
		return (patterns[pattern_index].getNumberOfEntries());
	}
	
	// print the patterns model
	public void print()
	{
		String s = new String();
		s += "PATTERNS MODEL : Number of patterns = " + patterns.length;
		s += "\t number of tables = " + probability_tables.length;
		s += "\t category indexes range = " + this.category_index_range;
		System.out.println(s);
		
		for (int i = 0; i < patterns.length; i++)
		{
			s = new String();
			s += "\t Pattern " + i + " = " + ArrayOfInt.toString(getPatternId(i));
			s += "\t Number of entries = " + getNumberOfEntries(i);
			System.out.println(s);
			for (int j = 0; j < getNumberOfEntries(i); j++)
			{
				s = new String();
				s += "\t \t Category " +  getCategoryIndexForEntry(i, j);
				s += " : Target pattern = " + 
					ArrayOfInt.toString(getPatternId(getTargetPatternIndexForEntry(i, j)));
				s += "\t proba = " + getProbabilityForEntry(i, j);
				System.out.println(s);
			}
		}
	}	

	public void print(PatternsDefinition pd)
	{
		String s = new String();
		s += "PATTERNS MODEL : Number of patterns = " + patterns.length;
		s += "\t number of tables = " + probability_tables.length;
		s += "\t category indexes range = " + this.category_index_range;
		System.out.println(s);
		
		for (int i = 0; i < patterns.length; i++)
		{
			s = new String();
			s += "\t Pattern " + i + " = ";
			s += pd.getPatternFullStringIdFromGlobalTreeIndex(getPatternId(i));
			s += "\t Number of entries = " + getNumberOfEntries(i);
			System.out.println(s);
			for (int j = 0; j < getNumberOfEntries(i); j++)
			{
				s = new String();
				s += "\t \t Category ";
				s +=  pd.categories_definition.toString(getCategoryIndexForEntry(i, j));
				s += " : Target pattern = ";
				s += pd.getPatternFullStringIdFromGlobalTreeIndex(
					getPatternId(getTargetPatternIndexForEntry(i, j)));
				s += "\t proba = " + getProbabilityForEntry(i, j);
				System.out.println(s);
			}
		}
	}	
	
	public void savePatterns(File f, String fn)
	{
		// The field order written here is the one both loaders read back.
		FileWriter fw = new FileWriter(0, f, fn);
		fw.WriteInteger(this.category_index_range);
		fw.WriteEOL();
		fw.WriteInteger(this.patterns.length);
		fw.WriteEOL();
		for (int i = 0; i < this.patterns.length; i++)
			Pattern.write(fw, patterns[i]);
		fw.WriteInteger(this.probability_tables.length);
		fw.WriteEOL();
		for (int i = 0; i < this.probability_tables.length; i++)
			ProbabilityTable.write(fw, probability_tables[i]);
		fw.close();
	}
	
	/**
	 * Reads the layout written by savePatterns in the same order: range, pattern count, patterns,
	 * table count, tables.
	 */
	public static PatternsModel loadPatternsModel(File f, String fn)
	{
		FileReader fr = new FileReader(0, f, fn);
		int category_index_range = fr.ReadInteger();
		int np = fr.ReadInteger();
		Pattern[] patterns = new Pattern[np];
		for (int i = 0; i < np; i++)	
			patterns[i] = Pattern.read(fr);
		np = fr.ReadInteger();
		ProbabilityTable[] probability_tables = new ProbabilityTable[np];
		for (int i = 0; i < np; i++)	
			probability_tables[i] = ProbabilityTable.read(fr);
		fr.close();
		return (new PatternsModel(category_index_range, probability_tables, patterns));
	}

	public static Pattern[] loadPatterns(File f, String fn)
	{
		// The whole file is read, tables included, so the format must stay in step with
		// savePatterns even though only the patterns are returned.
		FileReader fr = new FileReader(0, f, fn);
		int category_index_range = fr.ReadInteger();
		int np = fr.ReadInteger();
		Pattern[] patterns = new Pattern[np];
		for (int i = 0; i < np; i++)	
			patterns[i] = Pattern.read(fr);
		np = fr.ReadInteger();
		ProbabilityTable[] probability_tables = new ProbabilityTable[np];
		for (int i = 0; i < np; i++)	
			probability_tables[i] = ProbabilityTable.read(fr);
		fr.close();
		return ((new PatternsModel(category_index_range, 
			probability_tables, patterns)).patterns);
	}

	// print the patterns model
	public void print(PatternsDefinition pd, File f, String fn)
	{
		FileWriter fw = new FileWriter(0, f, fn);
		String s = new String();
		s += "PATTERNS MODEL : Number of patterns = " + patterns.length;
		s += "\t number of tables = " + probability_tables.length;
		s += "\t category indexes range = " + this.category_index_range;
		fw.WritelnString(s);
		
		for (int i = 0; i < patterns.length; i++)
		{
			s = new String();
			s += "\t Pattern " + i + " = ";
			s += pd.getPatternFullStringIdFromGlobalTreeIndex(getPatternId(i));
			s += "\t Number of entries = " + getNumberOfEntries(i);
			s += "\t status = " + patterns[i].suffix_tree_type; 
			s += "\t table = " + patterns[i].table_index; 
			fw.WritelnString(s);
			for (int j = 0; j < getNumberOfEntries(i); j++)
			{
				s = new String();
				// Entries marked NO_ASSOCIATED_PROBABILITY print no probability, and entries with
				// target -1 print no target pattern, as it has no pattern id. Probabilities are
				// printed as natural logs.
				if (getProbabilityForEntry(i, j) == NO_ASSOCIATED_PROBABILITY)
				{
					s += "\t \t Category ";
					s +=  pd.categories_definition.toString(getCategoryIndexForEntry(i, j));
					s += " : Target pattern = ";
					s += pd.getPatternFullStringIdFromGlobalTreeIndex(
						getPatternId(getTargetPatternIndexForEntry(i, j)));
				}
				else if (getTargetPatternIndexForEntry(i, j) == -1)
				{
					s += "\t \t Category ";
					s +=  pd.categories_definition.toString(getCategoryIndexForEntry(i, j));
					s += "\t proba = " + Math.log(getProbabilityForEntry(i, j));
				}
				else
				{
					s += "\t \t Category ";
					s +=  pd.categories_definition.toString(getCategoryIndexForEntry(i, j));
					s += " : Target pattern = ";
					s += pd.getPatternFullStringIdFromGlobalTreeIndex(
						getPatternId(getTargetPatternIndexForEntry(i, j)));
					s += "\t proba = " + Math.log(getProbabilityForEntry(i, j));
				}
				fw.WritelnString(s);
			}
		}
		fw.close();
	}
	
	public void printCategoryStatus(PatternsDefinition pd, File f, String fn)
	{
		pd.categories_definition.printCategoryStatus(f, fn);
	}
	
	// create an array of target pattern indexes for a given pattern index
	public int[] createArrayOfTargetPatternIndexes(int pattern_index)
	{
		// Indexed by category index, so every category index must be below category_index_range.
		// Categories with no entry keep -1; a repeated category keeps its last entry.
		int[] ti = new int[category_index_range];
		for (int i = 0; i < ti.length; i++) ti[i] = -1;
		// update the array with actual defined pattern indexes
		for (int i = 0; i < getNumberOfEntries(pattern_index); i++)
			ti[getCategoryIndexForEntry(pattern_index, i)] = 
				getTargetPatternIndexForEntry(pattern_index, i);
		return (ti);
	}

	// create an array of probabilities for a given pattern index
	public float[] createArrayOfLogproba(int pattern_index)
	{
		// Categories with no entry keep NULL_PROBABILITY.
		float[] ti = new float[category_index_range];
		for (int i = 0; i < ti.length; i++) ti[i] = NULL_PROBABILITY;
		// update the array with actual defined probabilities
		for (int i = 0; i < getNumberOfEntries(pattern_index); i++)
		{
			ti[getCategoryIndexForEntry(pattern_index, i)] = 
				getProbabilityForEntry(pattern_index, i);
			
			// Marker values are kept as they are, so they stay above every real log value: 0.25
			// becomes about -1.386.
			if (ti[getCategoryIndexForEntry(pattern_index, i)] != NULL_PROBABILITY && 
				ti[getCategoryIndexForEntry(pattern_index, i)] != NO_ASSOCIATED_PROBABILITY)
			{
				ti[getCategoryIndexForEntry(pattern_index, i)] = 
					(float)Math.log(ti[getCategoryIndexForEntry(pattern_index, i)]);
			}
		}
		return (ti);
	}
	
	public ProbabilityTable getProbabilityTable(int pattern_index)
	{
		return (this.probability_tables[patterns[pattern_index].table_index]);
	}

	public int searchForCategoryEntryIndex(int pattern_index, int category_index)
	{
		return (this.probability_tables[patterns[pattern_index].table_index].
			searchForCategoryEntryIndex(category_index));
	}
	
	public int searchForTargetPatternEntryIndex(
		int pattern_index, int target_pattern_index)
	{
		return (this.patterns[pattern_index].
			searchForTargetPatternEntryIndex(target_pattern_index));
	}

	public int searchForCategoryEntryIndex(Pattern pattern, int category_index)
	{
		return (this.probability_tables[pattern.table_index].
			searchForCategoryEntryIndex(category_index));
	}
	
	/**
	 * Resets the log probability to 0; the solution chain starts from the start pattern only when
	 * backtracking is allowed.
	 */
	public void initializeEvolution(int start_pattern_index, boolean allow_backtrack)
	{
		this.g_current_pattern_index = start_pattern_index;
		this.g_log_probability = (float)0.0;
		if (allow_backtrack)
			this.g_solution = new ReductionSolution(null, this.g_current_pattern_index, -1);
	}
	
	// very important : we assume this method is called successively on entries of the tree
	public float nextEvolutionStep(PatternsDefinition pd, int category_index, boolean allow_backtrack)
	{
		// With allow_backtrack, g_solution must already exist, so initializeEvolution must be
		// called with the same flag first. A missing entry ends the process.
		int entry_index = searchForCategoryEntryIndex(this.g_current_pattern_index, category_index);
		if (entry_index == PatternsModel.ENTRY_NOT_FOUND)
		{
			System.err.println("Warning : Null probability transition from pattern index " +
				pd.getPatternStringIdFromGlobalTreeIndex(
					patterns[this.g_current_pattern_index].pattern_id) +
				" to category index " + pd.getCategoriesDefinition().getIdFromGlobalTreeIndex(category_index));
			System.exit(0);
			return (NULL_PROBABILITY);
		}
		else 
		{
			// As in the CategoriesDefinition variant, the log of the entry value is summed.
			this.g_log_probability += Math.log((double)
				(getProbabilityForEntry(this.g_current_pattern_index, entry_index)));
		}
		// now if the current category is a closing category :
		// - if backtracking is allowed : backtrack to the pattern of the matching category and then move to target pattern
		// - if backtracking is not allowed : move directly to target pattern for the current category
		if (allow_backtrack && 
			categories_definition.hasNodeStateOfType(category_index, (byte) 3))
		{
			// A closing category sends the walk back to the pattern recorded before its matching
			// opening; the whole constituent is then consumed there as one step on its state 2
			// category.
			this.g_current_pattern_index = 
				this.g_solution.backtrackToOpeningCategoryToClose(pd.categories_definition, 0);
			// Closing the root node ends a sentence, so the walk restarts from the root node leaf
			// pattern instead of following a target.
			if (categories_definition.isRootNodeCategoryFromGlobalTreeIndex(category_index))
			{
				// if the current category is the final category then we must insert
				// the pattern reached by backtracking together with this final category
				this.g_solution = new ReductionSolution(this.g_solution, 
					this.g_current_pattern_index, category_index);
				// restart from the root node leaf pattern
				this.g_current_pattern_index = root_node_leaf_pattern_index;
			}
			else
			{ 
				// Looks up the state 2 category of the closed constituent in the backtracked
				// pattern, not the closing category itself.
				entry_index = searchForCategoryEntryIndex(this.g_current_pattern_index, 
					categories_definition.getAssociatedGlobalTreeIndex(category_index, 
					(byte) 2));
				if (entry_index == PatternsModel.ENTRY_NOT_FOUND)
				{
					System.err.println("Warning : Null probability transition from pattern index " +
						pd.getPatternStringIdFromGlobalTreeIndex(
							patterns[this.g_current_pattern_index].pattern_id) +
						" to category index " + pd.getCategoriesDefinition().getIdFromGlobalTreeIndex(category_index));
					System.exit(0);
					return (NULL_PROBABILITY);
				}
				else 
				{
					this.g_current_pattern_index = getTargetPatternIndexForEntry(
						this.g_current_pattern_index, entry_index);
				}
			}
		}
		else
		{
			this.g_current_pattern_index = getTargetPatternIndexForEntry(
				this.g_current_pattern_index, entry_index);
		}
		if (allow_backtrack)
		{
			if (this.g_current_pattern_index == root_node_leaf_pattern_index)
				this.g_solution = new ReductionSolution(null, this.g_current_pattern_index, -1);
			else
				this.g_solution = new ReductionSolution(this.g_solution, this.g_current_pattern_index, 
					category_index);
		}
		// update pattern occurrences if necessary
		if (this.g_pattern_occurrences != null)
		{
			// A target index can be -1 for an entry leading to no pattern, so it is not counted.
			if (this.g_current_pattern_index >= 0)
				this.g_pattern_occurrences[this.g_current_pattern_index]++;
		}
		return (this.g_log_probability);
	}
	
	// very important : we assume this method is called successively on entries of the tree
	public float nextEvolutionStep(CategoriesDefinition cd, int category_index, boolean allow_backtrack)
	{
		return (nextEvolutionStep(cd, category_index, allow_backtrack, false));
	}

	public float nextEvolutionStep(CategoriesDefinition cd, int category_index, 
		boolean allow_backtrack, boolean allow_new_segment)
	{
		// Returns NULL_PROBABILITY on a missing entry without changing g_log_probability or the
		// current pattern, unless allow_new_segment restarts from pattern 0.
		int entry_index = searchForCategoryEntryIndex(this.g_current_pattern_index, category_index);
		if (entry_index == PatternsModel.ENTRY_NOT_FOUND)
		{
			if (allow_new_segment)
			{
				// if new segment is allowed, we re-start evolution from pattern 0
				g_current_pattern_index = 0;
				entry_index = searchForCategoryEntryIndex(this.g_current_pattern_index, category_index);
			}
			else
			{
				return (NULL_PROBABILITY);
			}
		}
		// Entry values are raw probabilities here; a value of 0.5 adds about -0.693.
		this.g_log_probability += Math.log((double)
			(getProbabilityForEntry(this.g_current_pattern_index, entry_index)));
		// now if the current category is a closing category :
		// - if backtracking is allowed : backtrack to the pattern of the matching category and then move to target pattern
		// - if backtracking is not allowed : move directly to target pattern for the current category
		if (allow_backtrack && 
			cd.hasNodeStateOfType(category_index, (byte) 3))
		{
			// backtrackToOpeningCategoryToClose gives -1 here when no pattern can be backtracked
			// to; then either the walk restarts at pattern 0 or it stays on -1.
			this.g_current_pattern_index = 
				this.g_solution.backtrackToOpeningCategoryToClose(cd, 0);
			if (this.g_current_pattern_index != -1)
			{
				// get the entry index of the associated category
				entry_index = searchForCategoryEntryIndex(this.g_current_pattern_index, 
					cd.getAssociatedGlobalTreeIndex(category_index, 
					(byte) 2));
				if (entry_index == PatternsModel.ENTRY_NOT_FOUND)
				{
					if (allow_new_segment)
					{
						// if new segment is allowed, we re-start evolution from pattern 0
						g_current_pattern_index = 0;
						// get the entry index of the current category
						entry_index = searchForCategoryEntryIndex(0, category_index);	
					}
					else
					{
						return (NULL_PROBABILITY);
					}
				}
				this.g_current_pattern_index = getTargetPatternIndexForEntry(
					this.g_current_pattern_index, entry_index);
			}
			else
			{
				if (allow_new_segment)
				{
					// if new segment is allowed, we re-start evolution from pattern 0
					g_current_pattern_index = 0;
					// get the entry index of the associated category
					entry_index = searchForCategoryEntryIndex(g_current_pattern_index, 
						cd.getAssociatedGlobalTreeIndex(category_index, (byte) 2));	
					this.g_current_pattern_index = getTargetPatternIndexForEntry(
						this.g_current_pattern_index, entry_index);
				}
			}
		}
		else
		{
			if (this.g_current_pattern_index == -1 && allow_new_segment)
			{
				// if new segment is allowed, we re-start evolution from pattern 0
				g_current_pattern_index = 0;
			}
			this.g_current_pattern_index = getTargetPatternIndexForEntry(
				this.g_current_pattern_index, entry_index);
		}
		if (allow_backtrack)
		{
			if (this.g_current_pattern_index == root_node_leaf_pattern_index)
			{
				this.g_solution = new ReductionSolution(null, this.g_current_pattern_index, -1);
			}
			else
				this.g_solution = new ReductionSolution(this.g_solution, this.g_current_pattern_index, 
					category_index);
		}
		// update pattern occurrences if necessary
		if (this.g_pattern_occurrences != null)
		{
			if (this.g_current_pattern_index >= 0)
				this.g_pattern_occurrences[this.g_current_pattern_index]++;
		}
		// Leaves no -1 index for the next call, whose first lookup indexes the current pattern.
		if (this.g_current_pattern_index == -1)
		{
			// the null pattern was reached : re-start evolution from pattern 0
			g_current_pattern_index = 0;
		}
		return (this.g_log_probability);
	}
	
	// compute probability of a specified category sequence from a given start pattern
	// the probability is written as the log probability
	public float computeLogProbability(PatternsDefinition pd, int start_pattern_index, 
		int[] category_indexes, boolean allow_backtrack)
	{
		initializeEvolution(start_pattern_index, allow_backtrack);
		float p = (float)0.0;
		for (int i = 0; i < category_indexes.length; i++)
		{
			p = nextEvolutionStep(pd, category_indexes[i], allow_backtrack);
			if (p == PatternsModel.NULL_PROBABILITY)
				System.err.println("Warning : Null probability transition from pattern index " +
					 this.g_current_pattern_index + " to category index " + category_indexes[i]);
		}
		// Returns the running sum after the last category, or 0 for an empty sequence.
		return (p);
	}
	
	// compute the array of log probabilities of a specified category sequence from a given start pattern
	public float[] computeArrayOfLogProbabilities(PatternsDefinition pd, int start_pattern_index, 
		int[] category_indexes, boolean allow_backtrack)
	{
		float p = (float)0.0;
		// allocate array of log probabilities
		float[] probabilities = new float[category_indexes.length];
		// in charge of recording pattern indexes at opening categories
		StackPattern stack = new StackPattern();
		// Keeps pattern indexes on its own stack and leaves the g_ evolution fields alone. Each
		// element is the log of that single step, not a running sum.
		int current_pi = start_pattern_index;
		int pi = -1;
		int entry_index = -1;
		for (int i = 0; i < category_indexes.length; i++)
		{
			// search for the entry index corresponding to the demanded category
			entry_index = searchForCategoryEntryIndex(current_pi, category_indexes[i]);
			// get corresponding probability
			float proba = getProbabilityForEntry(current_pi, entry_index);
			// update log probability array
			probabilities[i] += Math.log((double)proba);
			// if current category is opening then record the current pattern index
			if (pd.categories_definition.getNodeStateFromGlobalTreeIndex(
				category_indexes[i]) == 1)
			{
				// save current pattern index on stack
				stack.push(current_pi);
				current_pi = getTargetPatternIndexForEntry(current_pi, entry_index);
			}
			// if current category is closing then backtrack through the tree
			else if (pd.categories_definition.getNodeStateFromGlobalTreeIndex(
				category_indexes[i]) == 3)
			{
				// Resumes from the pattern saved at the matching opening and moves on the state 2
				// category of the closed constituent.
				pi = stack.pop();
				entry_index = searchForCategoryEntryIndex(pi, 
					pd.categories_definition.getAssociatedGlobalTreeIndex(
					category_indexes[i], (byte) 2));
				current_pi = getTargetPatternIndexForEntry(pi, entry_index);
			}
			// simple case
			else
			{
				current_pi = getTargetPatternIndexForEntry(current_pi, entry_index);
			}
			System.out.println(i + "  " + category_indexes[i] + 
				"  " + current_pi);
			// warn on null probability transitions
			if (proba == PatternsModel.NULL_PROBABILITY)
				System.err.println("Warning : Null probability transition from pattern index " +
					 this.g_current_pattern_index + " to category index " + category_indexes[i]);
		}
		return (probabilities);
	}

	// Return the bigram pattern index associated with a given category
	private int searchAssociatedBigramPatternIndex(int category_index)
	{
		for (int i = 0; i < patterns.length; i++)
		{
			if (patterns[i].getBigramAssociatedCategoryIndex() == category_index)
				return (i);
		}
		return (-1);
	}
	
	// sum the entropies of the entries of the first pattern's table,
	// skipping non terminal categories of state 2
	public float computeUnigramEntropy()
	{
		// Pattern 0 is taken as the unigram pattern.
		int unigram_pattern_index = 0;
		ProbabilityTable unigram_table = probability_tables[patterns[unigram_pattern_index].
			table_index];
		float entropy = (float)0.0;
		for (int i = 0; i < unigram_table.getNumberOfEntries(); i++)
		{
			if (categories_definition.isTerminalFromGlobalTreeIndex(
				unigram_table.getCategoryIndexForEntry(i)) ||
				categories_definition.getNodeStateFromGlobalTreeIndex(
				unigram_table.getCategoryIndexForEntry(i)) != 2)
				entropy += Descriptive.entropy(unigram_table.
					getProbabilityForEntry(i));
		}
		return (entropy);
	}
	
	
	// compute unigram probability distribution
	public float[] computeUnigramDistribution()
	{
		int unigram_pattern_index = 0;
		ProbabilityTable unigram_table = probability_tables[patterns[unigram_pattern_index].
			table_index];
		// Categories that are skipped, or absent from the table, keep 0.
		float[] dist = new float[category_index_range];
		for (int i = 0; i < unigram_table.getNumberOfEntries(); i++)
		{
			if (categories_definition.isTerminalFromGlobalTreeIndex(
				unigram_table.getCategoryIndexForEntry(i)) ||
				categories_definition.getNodeStateFromGlobalTreeIndex(
				unigram_table.getCategoryIndexForEntry(i)) != 2)
				dist[unigram_table.getCategoryIndexForEntry(i)] = 
					unigram_table.getProbabilityForEntry(i);
		}
		return (dist);
	}

	// report forbidden category pairs whose mean transition probability is a new maximum
	public void searchForMinimalProbabilityPair(PatternsDefinition pd, boolean use_occurences)
	{
		int p1 = -1, p2;
	
		// sums for each bigram pair encountered in all the bigram tables
		float[][] psum = new float[categories_definition.
			number_of_global_tree_categories][categories_definition.
		    number_of_global_tree_categories];
		// occurrences for each bigram pair encountered
		int[][] poccur = new int[categories_definition.
			number_of_global_tree_categories][categories_definition.
			  number_of_global_tree_categories];
		
		for (int i = 0; i < patterns.length; i++) 
		{
			// Needs g_pattern_occurrences filled by computePatternOccurences first; patterns never
			// reached are ignored.
			if (this.g_pattern_occurrences[i] == 0) continue;
			if (patterns[i].pattern_id == null || patterns[i].pattern_id.length == 0) continue;
			p1 = patterns[i].getPatternIdLastCategoryIndex();
			if (categories_definition.getNodeStateFromGlobalTreeIndex(p1) == 3) 
				continue;
			// get table from entry
			ProbabilityTable t = probability_tables[patterns[i].table_index];
			for (int j = 0; j < t.getNumberOfEntries(); j++)
			{
				p2 = t.getCategoryIndexForEntry(j);
				// skip transitions on terminal categories
				if (categories_definition.isTerminalFromGlobalTreeIndex(p2)) continue;
				if (categories_definition.getNodeStateFromGlobalTreeIndex(p2) == 2) 
					continue;
				if (use_occurences)
				{
					psum[p1][p2] += this.g_pattern_occurrences[i] * t.getProbabilityForEntry(j);
					poccur[p1][p2] += this.g_pattern_occurrences[i];
				}
				else
				{
					psum[p1][p2] += t.getProbabilityForEntry(j);
					poccur[p1][p2]++;
				}
			}
		}
		float min = (float)0.0;
		float vmin = (float)0.0;
		boolean all;
		int i = 1, mi = 0, mj = 0;
		for (int p = 0; p < psum.length; p++) 
		{
			// verify forbidden transitions
			byte nsp = categories_definition.getNodeStateFromGlobalTreeIndex(p);
			for (int q = 0; q < psum.length; q++) 
			{
				byte nsq = categories_definition.getNodeStateFromGlobalTreeIndex(q);
				all = true;
				if (nsp == 2 && nsq != 3) 
					all = false;
				if (nsp == 3 && nsq != 3) 
					all = false;
				// Only pairs whose first category has state 2 or 3 and whose second is not closing
				// are examined.
				if (all) // only forbidden transitions are examined
					continue;
				// For a pair never seen, 0/0 gives NaN, and NaN never compares greater than min,
				// so that pair is never reported.
				vmin = psum[p][q]/poccur[p][q];
				// we display the info about current transition, cause it is impossible !!!
				if (min < vmin) 
				{
					min = vmin;
					System.err.println("Pair " + 
						pd.getCategoriesDefinition().getIdFromGlobalTreeIndex(p)
						 + "\t" + pd.getCategoriesDefinition().getIdFromGlobalTreeIndex(q) +
						"\tproba = " + min);
				}
			}
		}
	}

	
	// compute unigram status for each category
	public boolean[] computeUnigramStatusForCategories()
	{
		// A category stays true unless it appears before the last position of some reached pattern
		// id. Needs g_pattern_occurrences filled first.
		boolean[] dist = new boolean[this.categories_definition.number_of_global_tree_categories];
		for (int i = 0; i < dist.length; i++) dist[i] = true;
		// scan through all occurring patterns : every category of a pattern id
		// except the last one is not a unigram
		for (int p = 0; p < this.patterns.length; p++)
		{
			if (this.g_pattern_occurrences[p] == 0) continue;
			if (patterns[p].pattern_id == null || patterns[p].pattern_id.length == 0) continue;
			for (int j = 0; j < patterns[p].pattern_id.length - 1; j++)
				dist[patterns[p].pattern_id[j]] = false;
		}
		return (dist);
	}
	
	
	public float computeModelEntropy(PatternsDefinition pd, MSCategory[] seq, boolean allow_backtrack)
	{
		// Overwrites g_pattern_occurrences and the evolution state, since the weights come from
		// parsing seq again.
		computePatternOccurences(pd, seq, allow_backtrack);
		float parsing = (float)0.0;
		// weight each pattern entropy by the pattern occupancy
		float[] occ = Descriptive.occupancy(g_pattern_occurrences);
		this.total_entropy = (float)0.0;
		for (int i = 0; i < patterns.length; i++)
		{
			if (occ[i] != (float)0.0)
			{
				ProbabilityTable ti = probability_tables[patterns[i].table_index];
				float h = (float)0.0;
				for (int j = 0; j < ti.getNumberOfEntries(); j++)
					if ((categories_definition.isTerminalFromGlobalTreeIndex(
						ti.getCategoryIndexForEntry(j)) ||
						categories_definition.getNodeStateFromGlobalTreeIndex(
						ti.getCategoryIndexForEntry(j)) != 2))
						h += Descriptive.entropy(ti.getProbabilityForEntry(j));
				this.total_entropy += (occ[i] * h);
			}
		}
		return (this.total_entropy);
	}

	// compute occurrence of looked for instances of patterns along a category sequence
	public void computePatternOccurences(PatternsDefinition pd, MSCategory[] seq, boolean allow_backtrack)
	{
		// searchAssociatedBigramPatternIndex gives -1 when no bigram pattern matches the state 2
		// root category, and the increment below then fails on index -1.
		this.root_node_leaf_pattern_index = searchAssociatedBigramPatternIndex(
			this.categories_definition.getGlobalTreeIndex(
			this.categories_definition.root_node_category_index, (byte) 2, 0));
		initializeEvolution(this.root_node_leaf_pattern_index, allow_backtrack);
		// initialize pattern occurrences for the current model
		this.g_pattern_occurrences  = new int[patterns.length];
		// The start pattern is counted once before any step, since nextEvolutionStep counts only
		// patterns reached.
		this.g_pattern_occurrences[this.root_node_leaf_pattern_index]++;
		float lp = (float)0.0;
		for (int i = 0; i < seq.length; i++)
		{
			lp = nextEvolutionStep(pd, seq[i].index, allow_backtrack);
			if (lp == PatternsModel.NULL_PROBABILITY)
			{
				System.err.println("Warning : Null probability transition from pattern index " +
					pd.getPatternStringIdFromGlobalTreeIndex(
						patterns[this.g_current_pattern_index].pattern_id) +
					" to category index " + pd.getCategoriesDefinition().getIdFromGlobalTreeIndex(
						seq[i].index));
				System.exit(0);
			}
		}
	}
	

	public void createCumulativeProbabilityTables()
	{
		for (int i = 0; i < probability_tables.length; i++)
		{
			probability_tables[i].createCumulativeProbabilityEntry();
			probability_tables[i].setCumulativeProbabilityEntry(
				createCumulativeProbabilityEntry(probability_tables[i]));
		}
	}

	// simulate sample with a given size
	// the sample is simulated by sucessively simulating root sequence
	// as long as the sample size is not reached
	public Sample simulateSample(PatternsDefinition pd, Random r, int sample_size)
	{
		Sample s = new Sample("simulation");
		// Only table 0 is checked, which is enough because createCumulativeProbabilityTables
		// always builds every table together.
		if (!probability_tables[0].isCumulativeProbabilityEntryInitialized())
			this.createCumulativeProbabilityTables();
		int start_index = -1;
		// initialize the root node close index and the start pattern index
		root_node_close_category_index = categories_definition.getGlobalTreeIndex(
			categories_definition.root_node_category_index, (byte) 3, 0);
		start_index = this.searchForRootNodePatternIndex((byte) 2);
		int c = 0;
		int lc = 0;
		this.count = 0;
		Vector seq = new Vector ();
		// Whole root sequences are appended, so the sample can exceed sample_size by up to one
		// sentence.
		while (seq.size() < sample_size)
		{
			seq = generateRootSequence(pd, r, start_index, true, seq);
			if (lc != seq.size()) 
			{
				lc = seq.size();
				c++;
			}
		}
		MSCategory[] ms = new MSCategory[seq.size()];
		for (int i = 0; i < seq.size(); i++)
			ms[i] = (MSCategory)seq.get(i);
		s.setMSCategorySequence(ms);
		s.setCategoriesDefinition(pd.categories_definition);
		return (s);
	}
	
	
	/**
	 * seq is appended to in place and the same Vector is returned. Node state 1 emits the opening
	 * category, 2 the state 2 category and 0 the closing one.
	 */
	public Vector generateRootSequence(PatternsDefinition pd, Random r, int start_index, 
		boolean allow_backtrack, Vector seq)
	{
		// create root node
		IntNode root = createNode(pd, r, 
			new IntNode(categories_definition.getGlobalTreeIndex(
			categories_definition.root_node_category_index, (byte) 2, 0),
			patterns[start_index]));
		// create derivation tree
		IntTree tree = new IntTree();
		tree.root_node.addChildNode(root);
		// create derived sequence
		int current_category;
		int prev_category = -1;
		tree.initializeTreeTraversal();
		while (tree.traverse() != null)
		{
			current_category = tree.getCurrentNode().getId();
			
			if (tree.getCurrentNodeState() == 1)
			{
				int lc = categories_definition.getAssociatedGlobalTreeIndex(current_category,
					(byte) 1);
				seq.add(new MSCategory(lc, null));
			}
			else if (tree.getCurrentNodeState() == 2)
			{
				int oc = categories_definition.
					getAssociatedGlobalTreeIndex(current_category, (byte) 2);
				seq.add(new MSCategory(oc, null));
			}
			else if (tree.getCurrentNodeState() == 0)
			{
				int cc = categories_definition.
					getAssociatedGlobalTreeIndex(current_category, (byte) 3);
				seq.add(new MSCategory(cc, null));
			}
		}
		return (seq);
	}
	
	// create a node and all its required sub-nodes
	public IntNode createNode(PatternsDefinition pd, Random r, IntNode node)
	{
		int cindex = -1;
		int entry = -1;
		MSCategory c;

		Pattern p = (Pattern)node.getData();
		// Terminal nodes end the recursion; others first step through their opening category so
		// that drawing starts from the pattern that follows it.
		int cid = node.getId();
		// if node is terminal, terminate this line
		if (categories_definition.isTerminalFromGlobalTreeIndex(cid))
			return (node);
		else
		{
			// retrieve the opening category associated with the current node
			cindex = categories_definition.getAssociatedGlobalTreeIndex(cid, 
				(byte) 1);
		}
		// if the current node is an internal node, create its direct child nodes
		// expand node until we draw a closing category
		p = getTargetPatternForEntry(p, this.searchForCategoryEntryIndex(p, cindex));
		// main loop that generated child nodes
		while (categories_definition.getNodeStateFromGlobalTreeIndex(cindex) != 3)
		{
			// The loop ends only when a closing category is drawn; closing categories are never
			// added as child nodes.
			cindex = this.probability_tables[p.table_index].
				drawRandomCategoryIndex(r);
			// add child nodes recursively 
			if (categories_definition.getNodeStateFromGlobalTreeIndex(cindex) != 3) 
			{
				// add current category as child node
				node.addChildNode(new IntNode(cindex, p));
				// update corresponding pattern
				p = getTargetPatternForEntry(p, this.searchForCategoryEntryIndex(p, cindex));
			}
		}
		// check that the drawn closing category matches the current node,
		// otherwise draw the child nodes again
		if (node.getId() != categories_definition.getAssociatedGlobalTreeIndex(cindex, 
			(byte) 2))
		{
			// A closing category that belongs to another node rejects the whole row: the children
			// are dropped and the node is drawn again. Each retry adds a stack frame and
			// increments count.
			node.removeChildNodes();
			count++;
			return(createNode(pd, r, node));
		}
		// expend all child nodes
		IntNode n;
		for (int i = 0; i < node.getChildNumber(); i++)
		{			
			// Children are expanded only after their parent's row has been accepted, so a retry
			// never discards grandchildren.
			n = createNode(pd, r, node.getChild(i));
		}
		return (node);
	}
		
	
	// simulate a root sequence from a given start pattern and append it to the given sequence
	public Vector simulateRootSequence(PatternsDefinition pd, Random r, int start_index, 
		boolean allow_backtrack, Vector seq)
	{
		// Requires root_node_close_category_index to be set, as simulateSample does; the loop ends
		// only once the root closing category is drawn with the stack matching it.
		MSCategory mc = null;
		MSCategory p = null;
		int current_category_index = -1;
		boolean err = false; 
		// temporary buffer for sentence
		Vector seqb = new Vector ();
		// initialize evolution once for all on the given start pattern index
		initializeEvolution(start_index, allow_backtrack);
		// in charge of recording opening categories
		StackPattern stack = new StackPattern();
		int c = 0;
		while (current_category_index != this.root_node_close_category_index)
		{
			Pattern pt = this.patterns[this.g_current_pattern_index];
			current_category_index = this.probability_tables[pt.table_index].
				drawRandomCategoryIndex(r);
			// abort the sentence when too many draws are needed
			if (++c != 1 && c > 10 * seqb.size())
			{
				// Draws, rejected ones included, may not exceed ten per kept category: with 3
				// kept, the 31st draw aborts; a rejected first draw aborts at the second.
				err = true;
				break;
			}
			
			// if current category is opening then record its index
			if (categories_definition.getNodeStateFromGlobalTreeIndex(current_category_index) == 1)
				stack.push(current_category_index);
			else if (categories_definition.getNodeStateFromGlobalTreeIndex(current_category_index) == 3)
			{
				// if current closing category matches last opening one 
				if (categories_definition.getAssociatedGlobalTreeIndex(current_category_index, 
					(byte) 1) == stack.peek())
					stack.pop();
				// if ending category is not the root node then forbid drawing
				else if (current_category_index != this.root_node_close_category_index)
					current_category_index = -1;
				// if stack is not empty then forbid drawing
				else if (current_category_index == this.root_node_close_category_index && 
					!stack.isEmpty())
					current_category_index = -1;
			}
			
			// A rejected closing category (-1) is not fed to the evolution and does not lengthen
			// the sentence.
			if (current_category_index != -1)
			{
				// update evolution step
				nextEvolutionStep(pd, current_category_index, allow_backtrack);
				seqb.add(new MSCategory(current_category_index, null));
			}
		}
		// An aborted sentence is dropped whole; seq is returned unchanged.
		if (err)
		{
			System.err.println("At token " + seq.size() + " sentence aborted : " + c + "  on pattern " +
				pd.getPatternStringIdFromGlobalTreeIndex(
				this.patterns[this.g_current_pattern_index].pattern_id) +
				" with category " + 
				pd.categories_definition.getIdFromGlobalTreeIndex(current_category_index));
		}
		else
		{
			for (int i = 0; i < seqb.size(); i++) seq.add(seqb.get(i)); 
			System.out.println("Sentence size = " + seqb.size());
		}
		return (seq);
	}
	
	public double[] createCumulativeProbabilityEntry(ProbabilityTable t)
	{
		// Holds n+1 bounds with a[0] = 0. Excluded entries get zero width and the total is not
		// renormalised. For probabilities {0.5, 0.3, 0.2} with the middle one excluded: {0, 0.5,
		// 0.5, 0.7}.
		double[] a = new double[t.probabilities.length+1];
		a[0] = 0.0;
		for (int i = 0; i < t.probabilities.length; i++)
		{
			// non terminal opening categories and the root node category of state 2
			// get no probability mass
			if ((!this.categories_definition.isTerminalFromGlobalTreeIndex(t.indexes[i]) 
				&& categories_definition.getNodeStateFromGlobalTreeIndex(t.indexes[i]) == 1) ||
				categories_definition.isRootNodeCategoryFromGlobalTreeIndex(t.indexes[i], 2))
				a[i+1] = a[i];
			else
				a[i+1] = a[i] + t.probabilities[i];
		}
		return (a);
	}
	
	// search for the root node of given state
	public int searchForRootNodePatternIndex(byte what_pattern)
	{
		int start_index = -1;
		int c = categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
			what_pattern, 0);
		// The first pattern of length 1 on the root category of the given state wins; -1 if there
		// is none.
		for (int i = 0; i < patterns.length; i++)
		{
			if (patterns[i].getLength() == 1 && 
				patterns[i].getPatternIdFirstCategoryIndex() == c)
			{
				start_index = i; break;
			}
		}
		return (start_index);
	}
	
	public void printPatternOccurences(PatternsDefinition pd)
	{
		// Needs g_pattern_occurrences to be filled; only reached patterns are listed, and their
		// counts are totalled.
		int tot = 0;
		for (int i = 0; i < patterns.length; i++)
		{
			if (this.g_pattern_occurrences[i] != 0)
			{
				System.out.println(i + "\t" +
					pd.getPatternStringIdFromGlobalTreeIndex(this.patterns[i].pattern_id) +
					"\t" + this.g_pattern_occurrences[i]);
				tot += this.g_pattern_occurrences[i];
			}
		}
		System.out.println("Total \t" + tot);
	}


}
