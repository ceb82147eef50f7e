package lpl.tal.tokenizer;

import lpl.ml.patterns.ViterbiPattern;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSCategoryObs;
import lpl.tal.category.MSObservation;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.patterns.CountTable;

/**
 * One token found in a text: its class (index of a {@link TokenDescription} of the
 * {@link TokensDefinition}, or a negative special class), its text, its absolute starting
 * position, and the morphosyntactic data attached to it later.
 */
public class TokenRealization
{
	/**
	 * Index in {@link TokensDefinition#getTokenDescriptionList()} when >= 0, otherwise one of the
	 * special classes (see {@link #getId(TokensDefinition)}).
	 */
	public int		token_description_index;

	/** token text */
	public String	value;

	/** position of the first character in the text given to the tokenizer */
	public int		starting_position;

	/**
	 * Morphosyntactic data (MorphosyntacticPropositionList, CountTable, MSObservation or
	 * FullMorphosyntacticInformation), null until a morphosyntaxer sets it.
	 */
	public Object	data = null;

	public TokenRealization(int token_description_index, String value, int starting_position)
	{
		this.token_description_index = token_description_index;
		this.value = value;
		this.starting_position = starting_position;
	}

	public String getValue() { return value; }

	public int getStartingPosition() { return starting_position; }

	public int getTokenDescriptionIndex() { return token_description_index; }

	public void setTokenDescriptionIndex(int token_description_index)
	{
		this.token_description_index = token_description_index;
	}

	public Object getData() { return data; }

	public void setData(Object data) { this.data = data; }

	/**
	 * The class id: the id of the description for an index >= 0, otherwise the name of the special
	 * class, as LPLToken.setClassId maps them back. Null for any other negative index.
	 */
	public String getId(TokensDefinition tokens_definition)
	{
		if (token_description_index >= 0)
			return tokens_definition.getTokenDescription(token_description_index).getId();
		switch (token_description_index)
		{
		case TokensDefinition.INTERCLASS_TOKEN_INDEX:			return TokensDefinition.INTERCLASS_TOKEN;
		case TokensDefinition.NOT_IN_THE_LEXICON_TOKEN_INDEX:	return "not_in_the_lexicon";
		case TokensDefinition.PROPER_NOUN_TOKEN_INDEX:			return "proper_noun";
		case TokensDefinition.IN_THE_LEXICON_TOKEN_INDEX:		return "lexicon";
		case TokensDefinition.NULL_TEXT_INDEX:					return TokensDefinition.NULL_TEXT;
		default:												return null;
		}
	}

	/**
	 * Half-open spans [start, start+length[ intersect: adjacent tokens ("L'" and "homme") do not
	 * overlap.
	 */
	public boolean overlaps(TokenRealization token)
	{
		return (starting_position < token.starting_position + token.value.length())
			&& (token.starting_position < starting_position + value.length());
	}

	/** one line: position, class id and text, tab separated */
	public String printToken(TokensDefinition tokens_definition)
	{
		return starting_position + "\t" + getId(tokens_definition) + "\t" + value;
	}

	/**
	 * log P(form | category) = log P(category | form) + log P(form) - log P(category), with
	 * P(category | form) the probability of that category in the observation of this token,
	 * P(form) its number of occurrences over the lexicon cumulative frequency and P(category)
	 * the non-conditional pattern. Negative infinity when the token has no such information.
	 */
	public float computeFormLogprobability(int global_tree_index, float logarithm_of_lexicon_cumulative_frequency, ViterbiPattern non_conditional_viterbi_pattern)
	{
		final MSObservation observation = getMSObservation();
		if (observation == null || non_conditional_viterbi_pattern == null || observation.number_of_occurrences <= 0)
			return Float.NEGATIVE_INFINITY;
		float category_proba = 0;
		for (int i = 0; i < observation.getListSize(); i++)
		{
			final MSCategoryObs category_obs = observation.getMSCategoryObs(i);
			if (category_obs.index == global_tree_index)
				category_proba = category_obs.proba;
		}
		if (category_proba <= 0)
			return Float.NEGATIVE_INFINITY;
		return (float)(Math.log(category_proba)
				+ Math.log(observation.number_of_occurrences) - logarithm_of_lexicon_cumulative_frequency
				- non_conditional_viterbi_pattern.getLogProbability(global_tree_index, 0));
	}

	/**
	 * - log P(form | category) = - log(count(form, category) / count(category)), the counts of
	 * the form from this token's data and the counts of the category from the non-conditional
	 * count table. 0 (no weight) when either count is unknown.
	 */
	public float computeFormCatLogprobability(CategoriesDefinition categories_definition, int ms_category_index, CountTable non_conditional_count_table)
	{
		if (non_conditional_count_table == null)
			return 0;
		final int category_count = non_conditional_count_table.getNumberOfOccurrences(ms_category_index);
		if (category_count <= 0)
			return 0;
		float form_category_count = -1;
		if (data instanceof CountTable)
			form_category_count = ((CountTable)data).getNumberOfOccurrences(ms_category_index);
		else
		{
			final MSObservation observation = getMSObservation();
			if (observation != null)
			{
				form_category_count = 0;
				for (int i = 0; i < observation.getListSize(); i++)
				{
					final MSCategoryObs category_obs = observation.getMSCategoryObs(i);
					if (category_obs.index == ms_category_index)
						form_category_count = category_obs.proba * observation.number_of_occurrences;
				}
			}
		}
		if (form_category_count < 0)
			return 0;
		return (float)-Math.log(form_category_count / category_count);
	}

	private MSObservation getMSObservation()
	{
		if (data instanceof MSObservation)
			return (MSObservation)data;
		if (data instanceof FullMorphosyntacticInformation
				&& ((FullMorphosyntacticInformation)data).getProjectedInformation() instanceof MSObservation)
			return (MSObservation)((FullMorphosyntacticInformation)data).getProjectedInformation();
		return null;
	}
}
