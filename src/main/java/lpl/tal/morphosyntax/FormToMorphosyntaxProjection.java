/*
 * Attaches morphosyntactic information from a lexicon to the tokens a Tokenizer produces, using an
 * XML token definition inherited from TokensDefinition. Loading and lookups are forwarded to one
 * MorphosyntacticLexicon. buildTokenClassInformation gives every token description a status
 * (ignore, look up the form, or look up the token class) and stores each class's propositions in
 * the lexicon under a backslash-prefixed key. The categories definition and the token description
 * list must be in place before buildTokenClassInformation, and that must run before either
 * associate method, because both read list_of_token_status. The context method overwrites the
 * shared fields current_token, previous_token and current_observation on every call.
 */
package lpl.tal.morphosyntax;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSInformation;
import lpl.tal.category.MSObservation;
import lpl.tal.patterns.CountTable;
import lpl.tal.tokenizer.TokenDescription;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.Tokenizer;
import lpl.tal.tokenizer.TokensDefinition;
import lpl.util.character.FrenchCharacter;
import lpl.util.vector.IntVector;
import lpl.xml.XmlData;

public class FormToMorphosyntaxProjection extends TokensDefinition {

	/**
	 * Status codes kept per token description in list_of_token_status; buildTokenClassInformation
	 * writes them as the literals 0, 1 and 2, so these values must stay as they are.
	 */
	public static final int IGNORE = 0;
	public static final int SEARCH_A_FORM = 1;
	public static final int SEARCH_A_TOKEN_CLASS = 2;

	public static final String ELEMENT_PROPOSITION = "proposition";
	
	public static final String ATTRIBUTE_MS_FEATURES = "msc";
	public static final String ATTRIBUTE_FREQUENCY = "frequency";

	public static final String ATTRIBUTE_TOKEN_STATUS = "status";
	public static final String VALUE_TOKEN_STATUS_IGNORE = "ignore";

	public static final String VALUE_COMPOUND_LEXICON = "compound_added";

	/**
	 * Prefix put before a token class id both when the class is stored as a lexicon branch and
	 * when it is looked up, so a class "number" lives under the key "\number".
	 */
	public static final char TOKEN_FIRST_CHAR_IN_THE_LEXICON = '\\';

	/**
	 * Class entries used by the context method as fallbacks: NOT_IN_THE_LEXICON for unknown
	 * lower-case forms and PROPER_NOUN for unknown capitalised forms.
	 */
	public static final String NOT_IN_THE_LEXICON = "not_in_the_lexicon";
	public static final String IN_THE_LEXICON = "lexicon";
	public static final String PROPER_NOUN = "proper_noun";

	/**
	 * Created by the constructor; every load, lookup and branch addition goes through it.
	 */
	public MorphosyntacticLexicon morphosyntactic_lexicon = null;

	/**
	 * One status per token description, filled by buildTokenClassInformation and null until then,
	 * so the associate methods and printTokenInformation need that call first.
	 */
	public IntVector list_of_token_status = null;

	/**
	 * Scratch fields overwritten on each call of the context method and of
	 * probabilityToStartTheSentence; they only hold the last token or observation handled.
	 */
	public TokenRealization current_token = null;
	public TokenRealization previous_token = null;
	public Object current_observation = null;
	public int additional_information_type = 0;

	/**
	 * data_node_class_type selects the kind of observation stored and merged: the code handles 1
	 * as MorphosyntacticPropositionList, 2 as MSObservation and 4 as
	 * FullMorphosyntacticInformation.
	 */
	public FormToMorphosyntaxProjection(int data_node_class_type) {
		morphosyntactic_lexicon = new MorphosyntacticLexicon(
				data_node_class_type);
	}

	// Transfert methods but needed
	public void setCategoriesDefinition(CategoriesDefinition categories_definition) {
		morphosyntactic_lexicon.setCategoriesDefinition(categories_definition);
	}
	/**
	 * Kept locally and also passed on; the null check is there because the lexicon field is public
	 * and can be replaced.
	 */
	public void setAdditionalInformationType(int info_to_add) {
		additional_information_type = info_to_add;
		if (morphosyntactic_lexicon != null) {
			morphosyntactic_lexicon
					.setAdditionalInformationType(info_to_add);
		}
	}
	/**
	 * Overloads without a weight load the lexicon with weight 1.
	 */
	public void addLexicon(File directory, String lexicon_names, boolean verbose_v) {
		this.morphosyntactic_lexicon.addLexicon(directory, lexicon_names, 1, verbose_v);
	}
	public void addLexicon(File directory, String lexicon_names, boolean verbose_v, String lexicon_description) {
		this.morphosyntactic_lexicon.addLexicon(directory, lexicon_names, 1, verbose_v, lexicon_description);
	}
	public void addLexicon(FileReader lexicon_file, boolean verbose_v) {
		this.morphosyntactic_lexicon.addLexicon(lexicon_file, 1, verbose_v);
	}
	public void addLexicon(File directory, String lexicon_names, float weight, boolean verbose_v) {
		this.morphosyntactic_lexicon.addLexicon(directory, lexicon_names, weight, verbose_v);
	}
	public void addLexicon(File directory, String lexicon_names, int encoding_option, boolean inverted_lexicon_format,
			String lexicon_description) {
			morphosyntactic_lexicon.addLexicon(directory, lexicon_names,
				 encoding_option,  inverted_lexicon_format,
						lexicon_description);
	}
	public void addLexicon(FileReader flexicon_file, int encoding_option, boolean inverted_lexicon_format) {
			morphosyntactic_lexicon.addLexicon(flexicon_file,
				  encoding_option,  inverted_lexicon_format);
	}
	public void changeFormsInformationInLexicon(File lexicon_directory,
			String lexicon_names, boolean verbose) {
		this.morphosyntactic_lexicon.changeFormsInformationInLexicon(
				lexicon_directory, lexicon_names, verbose);
	}
	public void changeFormsInformationInLexicon(File lexicon_folder,
			String lexicon_names, boolean verbose_v, String lexicon_description) {
		this.morphosyntactic_lexicon.changeFormsInformationInLexicon(
				lexicon_folder, lexicon_names, verbose_v, lexicon_description);
	}
	public void changeFormsInformationInLexicon(FileReader lexicon_file,
			boolean verbose_v) {
		this.morphosyntactic_lexicon.changeFormsInformationInLexicon(
				lexicon_file, verbose_v);
	}
	/**
	 * The context method passes 0, 1 or 2 as uses_grace_information; the lexicon decides what each
	 * value changes.
	 */
	public Object searchFormInLexicon(String form, int uses_grace_information) {
		return morphosyntactic_lexicon.searchForm(form, uses_grace_information);
	}
	public Object searchTokenClassInLexicon(String token_class) {
		// The class id is appended to the prefix character, so "proper_noun" is looked up as
		// "\proper_noun".
		return morphosyntactic_lexicon.getMorphosyntacticInformation(FormToMorphosyntaxProjection.TOKEN_FIRST_CHAR_IN_THE_LEXICON + token_class);
	}
	public float getLogOfLexiconCumulativeFrequency() {
		return morphosyntactic_lexicon.getLogOfCumulativeFrequency();
	}

	/**
	 * Decides a status from the description index: -1 and every other negative index lead to a
	 * form lookup (both branches of the data test agree), a non-negative index reads
	 * list_of_token_status. The token is then given null, the lexicon entry for its value in mode
	 * 0, or the entry of its class id; any other status leaves the data untouched. The same object
	 * is returned, changed in place.
	 */
	public TokenRealization associateMSObservation(
			TokenRealization token_realization) {
		int token_status = -1;
			int description_index = token_realization.getTokenDescriptionIndex();
			if (description_index == -1) {
				token_status = SEARCH_A_FORM;
			} else
				if (description_index < 0) {
					// Interclasse token recognized in the lexicon
					if (token_realization.getData() == null) {
						token_status = SEARCH_A_FORM;
					} else {
						token_status = SEARCH_A_FORM;
					}
				} else {
					token_status = list_of_token_status.get(description_index);
			}
		// ----
		if (token_status == IGNORE) {
			// token with morphosyntactic information but not selected => ignore
				token_realization.setData(null);
		} else
			if (token_status == SEARCH_A_FORM) {
				token_realization
						.setData(searchFormInLexicon(
							token_realization.getValue(),
							0));
			} else
				if (token_status == SEARCH_A_TOKEN_CLASS) {
					// Contains only a description of the class of a multi
					// token
					// in
					// the lookup (for example "number") (compound words)
					token_realization.setData(searchTokenClassInLexicon(
								token_realization.getId(this)));
				}
		return token_realization;
		}

	// Get information from the surrounding tokens to associate the best MS
	// information
	public Vector
			associateMSInformationUsingContextInformation(Vector token_realization_list,
				int token_realization_index) {
		// Status is chosen exactly as in associateMSObservation; the difference is in how a form
		// lookup uses the sentence position and the case of the token.
		int token_status = -1;
		current_token = (TokenRealization) token_realization_list
				.get(token_realization_index);
		int description_index = current_token.getTokenDescriptionIndex();
		if (description_index == -1) {
			token_status = SEARCH_A_FORM;
		} else
			if (description_index < 0) {
				// Interclasse token recognized in the lexicon
				if (current_token.getData() == null) {
					token_status = SEARCH_A_FORM;
				} else {
					token_status = SEARCH_A_FORM;
				}
			} else {
				token_status = list_of_token_status.get(description_index);
			}
		// ----
		if (token_status == IGNORE) {
			// token with morphosyntactic information but not selected
			// => ignore
			((TokenRealization) token_realization_list
					.get(token_realization_index)).setData(null);
		} else {
			if (token_status == SEARCH_A_FORM) {
				// probabilityToStartTheSentence only ever returns 1.0 or 0.0, so sentence-initial
				// tokens are looked up in mode 1 and all others in mode 0.
				if (probabilityToStartTheSentence(token_realization_list,
						token_realization_index) == 1.0) {
					current_observation = searchFormInLexicon(current_token
							.getValue(), 1);
				} else {
					current_observation = searchFormInLexicon(current_token
							.getValue(), 0);
				}
				// On a miss the value is tried again by case: all upper case, first letter upper
				// case, or otherwise. A direct hit is kept as is and the token gets description
				// index -4.
				if (current_observation == null) {
					// The form is not in the lexicon
					// Is it an upper case character ?
					if (FrenchCharacter.isUpperCase(current_token.getValue())) {
						// Found in mode 2: merged with the proper_noun class entry, weighted by
						// the found observation's own occurrence count, and marked -4; not found:
						// the proper_noun entry alone, marked -3.
						current_observation = searchFormInLexicon(
								current_token.getValue(), 2);
						if (current_observation != null) {
							// Form exists in the lexicon but begin may be a
							// proper noun
							if (morphosyntactic_lexicon.data_node_class_type == 2) {
								// For a type not in 1, 2 or 4 the found observation is kept
								// without merging.
								current_observation = ((MSObservation) current_observation)
										.mergeObservation((MSObservation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN),
										((MSInformation) current_observation).number_of_occurrences);
							} else if (morphosyntactic_lexicon.data_node_class_type == 1) {
								current_observation = ((MorphosyntacticPropositionList) current_observation)
										.mergeObservation((MorphosyntacticPropositionList) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN));
							} else if (morphosyntactic_lexicon.data_node_class_type == 4) {
								current_observation = ((FullMorphosyntacticInformation) current_observation)
										.mergeObservation(
												(FullMorphosyntacticInformation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN),
												((FullMorphosyntacticInformation) current_observation).getNumberOfOccurrences());
							}
							((TokenRealization) token_realization_list
									.get(token_realization_index)).setTokenDescriptionIndex(-4);
						} else {
							current_observation = searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN);
							((TokenRealization) token_realization_list
									.get(token_realization_index)).setTokenDescriptionIndex(-3);
						}
					} else
						if (FrenchCharacter.isFirstCharacterUpperCase(current_token
								.getValue())) {
							// Capitalised first letter: retried in mode 1, and the proper_noun
							// entry gets ten times the found count, so an observation seen 7 times
							// merges with weight 70; type 1 merges take no weight.
							current_observation = searchFormInLexicon(
									current_token.getValue(), 1);
							if (current_observation != null) {
								// Form exists in the lexicon but begin may be a
								// proper noun
								if (morphosyntactic_lexicon.data_node_class_type == 2) {
									current_observation = ((MSObservation) current_observation)
											.mergeObservation((MSObservation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN),
													10 *
													((MSInformation) current_observation).number_of_occurrences);
								} else if (morphosyntactic_lexicon.data_node_class_type == 1) {
									current_observation = ((MorphosyntacticPropositionList) current_observation)
											.mergeObservation((MorphosyntacticPropositionList) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN));
								} else if (morphosyntactic_lexicon.data_node_class_type == 4) {
									current_observation = ((FullMorphosyntacticInformation) current_observation)
											.mergeObservation(
													(FullMorphosyntacticInformation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN),
													10 *
													((FullMorphosyntacticInformation) current_observation).getNumberOfOccurrences());
								}
								((TokenRealization) token_realization_list
										.get(token_realization_index)).setTokenDescriptionIndex(-4);
							} else {
								current_observation = searchTokenClassInLexicon(FormToMorphosyntaxProjection.PROPER_NOUN);
								((TokenRealization) token_realization_list
										.get(token_realization_index)).setTokenDescriptionIndex(-3);
							}
						} else {
							// Neither capitalised form: retried in mode 2, merged with
							// not_in_the_lexicon on a hit and marked -4, else the
							// not_in_the_lexicon entry alone marked -2.
							current_observation = searchFormInLexicon(
									current_token.getValue(), 2);
							if (current_observation != null) {
								// Form exists in the lexicon
								if (morphosyntactic_lexicon.data_node_class_type == 2) {
									current_observation = ((MSObservation) current_observation)
											.mergeObservation((MSObservation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.NOT_IN_THE_LEXICON),
													((MSInformation) current_observation).number_of_occurrences);
								} else if (morphosyntactic_lexicon.data_node_class_type == 1) {
									current_observation = ((MorphosyntacticPropositionList) current_observation)
											.mergeObservation((MorphosyntacticPropositionList) searchTokenClassInLexicon(FormToMorphosyntaxProjection.NOT_IN_THE_LEXICON));
								} else if (morphosyntactic_lexicon.data_node_class_type == 4) {
									current_observation = ((FullMorphosyntacticInformation) current_observation)
											.mergeObservation(
													(FullMorphosyntacticInformation) searchTokenClassInLexicon(FormToMorphosyntaxProjection.NOT_IN_THE_LEXICON),
													((FullMorphosyntacticInformation) current_observation).getNumberOfOccurrences());
								}
								((TokenRealization) token_realization_list
										.get(token_realization_index)).setTokenDescriptionIndex(-4);
							} else {
								current_observation = searchTokenClassInLexicon(FormToMorphosyntaxProjection.NOT_IN_THE_LEXICON);
								((TokenRealization) token_realization_list
										.get(token_realization_index)).setTokenDescriptionIndex(-2);
								// Reports on stderr each form that only received the
								// not_in_the_lexicon class entry.
								if (current_observation != null)
									System.err.println("NIL : "
											+ current_token.getValue());
							}
						}
				} else {
						((TokenRealization) token_realization_list.get(token_realization_index)).setTokenDescriptionIndex(-4);
					}
				// Saves the information
				((TokenRealization) token_realization_list
						.get(token_realization_index))
						.setData(current_observation);
			} else
				if (token_status == SEARCH_A_TOKEN_CLASS) {
				// Token must contain only a description of the class of a multi
				// token in the lookup (for example "number")
					((TokenRealization) token_realization_list
					.get(token_realization_index))
						.setData(searchTokenClassInLexicon(current_token.getId(this)));
			}
		}
		// The same vector is returned; only the element at token_realization_index has changed.
		return token_realization_list;
	}

	/**
	 * Walks back from the previous token: reaching index 0 first gives 1.0, a token whose id is
	 * punctuation_strong or punctuation_dots gives 1.0, other punctuation is skipped, a token with
	 * a negative description index gives 0.0, a token whose status is not IGNORE gives 0.0, and
	 * ignored tokens are skipped. If the walk runs out after skipping only ignored tokens, the
	 * result is 0.0. Because the context method marks resolved tokens with -2, -3 or -4, a word
	 * already processed just before yields 0.0.
	 */
	public float probabilityToStartTheSentence(Vector token_realization_list,
			int token_realization_index) {
		if (token_realization_index == 0) {
			return 1.0f;
		}
		for (int i=token_realization_index-1; i>=0; i--) {
			previous_token = (TokenRealization) token_realization_list
					.get(i);
			if (previous_token.getId(this).startsWith("punctuation")) {
				if (previous_token.getId(
						this).equals("punctuation_strong") ||
						previous_token.getId(
						this).equals("punctuation_dots") ) return 1.0f;
			} else if (((TokenRealization) token_realization_list
					.get(i)).getTokenDescriptionIndex() < 0) {
				return 0.0f;
			} else if (list_of_token_status.get(
					previous_token.getTokenDescriptionIndex()) != IGNORE) {
				return 0.0f;
			}
		}
		return 0.0f;
	}

	// ----------------------------------------------------------------------------------------
	// Transfert methods
	// ----------------------------------------------------------------------------------------
	public void createMSObservationObjects() {
		morphosyntactic_lexicon.createMSObservationObjects();
	}

	public void setNonConditionalViterbiPattern(ViterbiPattern vp) {
		morphosyntactic_lexicon.setNonConditionalViterbiPattern(vp);
	}

	public CountTable getNonConditionalCountTable() {
		return morphosyntactic_lexicon.getNonConditionalCountTable();
	}

	public ViterbiPattern getNonConditionalViterbiPattern() {
		return morphosyntactic_lexicon.non_conditional_viterbi_pattern;
	}

	/**
	 * Descriptions must exist first, because the status list is built from
	 * list_of_token_description.
	 */
	public void buildMainLexicon() {
		buildTokenDescriptionList();
		buildTokenClassInformation();
	}
	
	/**
	 * For every class that has propositions a lexicon branch is added. Type 1 stores the list
	 * itself. Other types turn it into a CountTable keyed by computeGlobalTreeIndex of each msc
	 * with its frequency; type 2 stores the table and any other type stores both in a
	 * FullMorphosyntacticInformation. categories_definition must therefore be set unless the type
	 * is 1.
	 */
	public void buildTokenClassInformation() {
		list_of_token_status = new IntVector();
		Map<String, MorphosyntacticPropositionList> map_of_propositions = 
			FormToMorphosyntaxProjection.buildTokenClassInformation(xml_definition, list_of_token_status,
					list_of_token_description);
		Iterator<Map.Entry<String, MorphosyntacticPropositionList>> it = map_of_propositions.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, MorphosyntacticPropositionList> entry = it.next();
		
			if (morphosyntactic_lexicon.data_node_class_type == 1) {
				addTokenAsABranchInTheLexicon(entry.getKey(), entry.getValue());
			} else {
				CountTable ct = new CountTable();
				MorphosyntacticPropositionList mspl = entry.getValue();
				for (int i=0; i<mspl.getListSize(); ++i) {
					ct.incrementEntry(morphosyntactic_lexicon.categories_definition.computeGlobalTreeIndex(mspl.getMSC(i), (byte)2, 0), 
							mspl.getFrequency(i));
				}

				if (morphosyntactic_lexicon.data_node_class_type == 2) {
					addTokenAsABranchInTheLexicon(entry.getKey(), ct);
				} else {
					
					addTokenAsABranchInTheLexicon(entry.getKey(), 
							new FullMorphosyntacticInformation(mspl, ct));
				}
			}
		}
	}
	/* lecture dans un fichier xml */
	
	/* Propositions ou informations Projetables */
	static public Map<String, MorphosyntacticPropositionList> buildTokenClassInformation(TokensDefinition tokens_definition, IntVector list_of_token_status) {
		return buildTokenClassInformation(tokens_definition.getXmlDefinition(), 
				list_of_token_status, 
				tokens_definition.getTokenDescriptionList());
	}
	/* Liste des interclasses */
	static public Map<String, MorphosyntacticPropositionList> buildTokenClassInformation(TokensDefinition tokens_definition, Set<String> interclasses) {
		return buildTokenClassInformation(tokens_definition.getXmlDefinition(), interclasses);
	}
	/* Propositions ou informations Projetables */
	static public Map<String, MorphosyntacticPropositionList> buildTokenClassInformation(XmlData xml_definition, IntVector list_of_token_status,
			Vector<TokenDescription> token_descriptions) {
		// The set of ignored ids is created only when a status list is requested; with a null set,
		// ignored ids are not collected.
		Set<String> is = null;
		if (list_of_token_status != null) {
			is = new HashSet<String>();
		}
		
		Map<String, MorphosyntacticPropositionList> mtool = buildTokenClassInformation(xml_definition, is);
		
		if (list_of_token_status != null) {
			// One status per description in list order, skipping id "interclass_token": 0 if its
			// token has status="ignore", 2 if it kept at least one proposition, else 1. A token
			// "number" with two proposition elements gets 2; one with none gets 1.
			for (TokenDescription description : token_descriptions) {
				String id = description.getId();
				if (id.equals("interclass_token")) continue;
				if (is.contains(id)) {
					list_of_token_status.add(0);
				} else if (mtool.containsKey(id)) {
					list_of_token_status.add(2);
				} else {
					list_of_token_status.add(1);
				}
			}
		}
		
		return mtool;
	}
	/* Liste des interclasses */

	/* In this case, the TokensDefinition object builds lists of MorphosyntacticPropositionList objects */
	static public Map<String, MorphosyntacticPropositionList> buildTokenClassInformation(XmlData xml_definition, Set<String> interclasses_list) {
		Map<String, MorphosyntacticPropositionList> mtool = new HashMap<String, MorphosyntacticPropositionList>();
		MorphosyntacticPropositionList propositions_v = null;
		boolean ignore_this_token = false;
				
		Object attribute_value = null;
		
		String a_proposition = null;
		String a_frequency = null;
		int freq = 0;
		String an_attribut_value = null;
		
		Object id = null;

		xml_definition.initializeTreeTraversal();

		
		while (xml_definition.traverse()) {
			
			// Node states : 1 entering, 2 encoding interruption, 0 leaving
			if ((xml_definition.getCurrentNodeState() == 1)
					|| (xml_definition.getCurrentNodeState() == 2)) {
				
				if (xml_definition.getElementName(xml_definition
						.getCurrentElement()) == "token") {
					an_attribut_value = xml_definition.getAttributeValue(
							xml_definition.getCurrentElement(),
							"id");
					id = an_attribut_value; 
					ignore_this_token = false;
					
					an_attribut_value = xml_definition.getAttributeValue(
							xml_definition.getCurrentElement(),
							FormToMorphosyntaxProjection.ATTRIBUTE_TOKEN_STATUS);
					if ((an_attribut_value != null)
							&& (an_attribut_value.length() != 0)) {
						ignore_this_token = an_attribut_value
								.equals(VALUE_TOKEN_STATUS_IGNORE);
					}
					propositions_v = new MorphosyntacticPropositionList();
				} else
					if (xml_definition.getElementName(xml_definition
						.getCurrentElement()) == FormToMorphosyntaxProjection.ELEMENT_PROPOSITION) {
					attribute_value = xml_definition.getAttributeValue(
							xml_definition.getCurrentElement(),
							FormToMorphosyntaxProjection.ATTRIBUTE_MS_FEATURES);
					if ((attribute_value != null)
							&& (((String) attribute_value).length() != 0)) {
							a_proposition = (String) attribute_value;
							a_frequency = xml_definition.getAttributeValue(
									xml_definition.getCurrentElement(),
									FormToMorphosyntaxProjection.ATTRIBUTE_FREQUENCY);
							// A missing frequency counts as 0; a non-numeric one makes new Integer
							// throw NumberFormatException.
							freq = 0;
							if (a_frequency != null)
								freq = new Integer(a_frequency);
						
						propositions_v.incrementEntry(a_proposition, freq);
					}
				}
			}
			if (((xml_definition.getCurrentNodeState() == 0) || (xml_definition
					.getCurrentNodeState() == 2))
					&& (xml_definition.getElementName(xml_definition
							.getCurrentElement()) == "token")) {
					
					
					// interclass_token is never stored. Ignored ids go to the set when one is
					// given, otherwise they are dropped.
					if (!((String)id).equals("interclass_token")) {
						if (ignore_this_token) {
							if (interclasses_list != null) interclasses_list.add((String)id);
						} else {
							// Tokens without propositions are left out, and a later token with the
							// same id replaces the earlier entry.
							if (propositions_v.getListSize() != 0) mtool.put((String)id, propositions_v);
						}
					}
				}
			}

		return mtool;
	}
	
	public void addTokenAsABranchInTheLexicon(String token,
			Object msc) {
			// Same key form that searchTokenClassInLexicon reads.
			morphosyntactic_lexicon.addBranch(TOKEN_FIRST_CHAR_IN_THE_LEXICON+token, msc);
	}
	
	/**
	 * Prints one tab-separated line per description: position, index, XML index, id and status.
	 */
	public void printTokenInformation() {
		String information = null;
		for (int i = 0; i < list_of_token_description.size(); i++) {
			information = new String();
			information += i;
			information += "\t" + list_of_token_description.get(i).getIndex();
			information += "\t" + list_of_token_description.get(i).getXmlIndex();
			information += "\t" + list_of_token_description.get(i).getId();
			information += "\t" + list_of_token_status.get(i);
			System.out.println(information);
		}
	}
	
	public String computeOptimalProposition(int format, MorphosyntacticPropositionList observation) {
		return morphosyntactic_lexicon.categories_definition.computeOptimalProposition(format, observation);
	}
	
	/**
	 * Output depends on the data type; type 4 prints both the proposition list and the projected
	 * MSObservation.
	 */
	private void printMSTokenInformation(CategoriesDefinition cd, TokenRealization token_realization) {
		if (morphosyntactic_lexicon.data_node_class_type == 1) {
			
			System.out.println(((MorphosyntacticPropositionList)(token_realization.getData())).toString());
		} else if (morphosyntactic_lexicon.data_node_class_type == 2) {
			System.out.println(
					cd.toString(((MSObservation)(token_realization.getData()))));
		} else if (morphosyntactic_lexicon.data_node_class_type == 4) {
			System.out.println(
					((FullMorphosyntacticInformation)token_realization.getData()).propositions.toString());
			System.out.println(
					cd.toString(
							((MSObservation)(((FullMorphosyntacticInformation)(token_realization.getData())).getProjectedInformation()))));
		}

	}
	
	// -----------------------------------------------------------------------------------------
	// Tests
	// -----------------------------------------------------------------------------------------
	public static void main(String[] args) {
		// Demo run: loads the categories definition, a Viterbi pattern, a lexicon and a token
		// definition from under DefaultPath.RESSOURCE, builds the token classes, tokenizes one
		// sentence and prints what each token receives.
		new DefaultPath();
		FormToMorphosyntaxProjection ftmsp = new FormToMorphosyntaxProjection(4);
		boolean verbose = true;
		File directory = null;
		String directory_name;
		
		// -----------------------------------------------------------------------------------------
		// Chargement d'un modèle : jeu de catégories seul
		directory_name = "GRACE"+"//"+"08-12-2009"+"//"+"Models";
		directory = new File(DefaultPath.RESSOURCE, directory_name);
		String file_of_categories_definition = "CDTS_v_mars_grace_1_2.xml";
		if (verbose)
			System.out.println(
					"Loading categories definition from file "+file_of_categories_definition+" in directory "+directory+" ...");
		CategoriesDefinition cd = new CategoriesDefinition();
		cd.readCategoriesDefinition(
				directory, file_of_categories_definition);
		ftmsp.setCategoriesDefinition(cd);
			
		// Chargement du modèle de Viterbi pour ce jeu de catégories
		String file_of_pattern = "vp.txt";
		if (verbose)
		System.out.println(
				"Loading non conditional Viterbi pattern from file "+file_of_pattern+" in directory "+directory+" ...");
		ftmsp.setNonConditionalViterbiPattern(
				ViterbiPatternsModel.
				loadNonConditionalViterbiPattern(directory, file_of_pattern));

		// The variable is reused here for the lexicon file name.
		file_of_categories_definition = "lexicon_fr_LPL_17_02_2010.txt";
		directory_name = "DICOLPL";
		File lexicon_directory = new File(DefaultPath.RESSOURCE, directory_name);
		if (verbose)
	System.out.print("Loading lexicon "+file_of_categories_definition+" in directory "+lexicon_directory+" ...");
		ftmsp.addLexicon(lexicon_directory, file_of_categories_definition, verbose);
		
		// Définition des tokens
		directory = new File(DefaultPath.RESSOURCE, "GRACE//08-12-2009//Models");
		File entry_file_to_be_loaded = directory;
	
			String xml_file_to_be_loaded = new String(
							"lpl_mstokens_definition_v_1_1_SR.xml");
	System.out.println(
				"Loading tokens definition file "+xml_file_to_be_loaded+"  in "+entry_file_to_be_loaded.getAbsolutePath());
		ftmsp.loadXmlDefinition(entry_file_to_be_loaded, xml_file_to_be_loaded);
		// -----------------------------------------------------------------------------------------
		
		ftmsp.buildTokenDescriptionList();
		// Called after buildTokenDescriptionList, as buildMainLexicon does, and before
		// createMSObservationObjects.
		ftmsp.buildTokenClassInformation();
		ftmsp.printTokenInformation();
		
		// Creation of MSObservation objects
		ftmsp.createMSObservationObjects();
		
		Tokenizer tokenizer = new Tokenizer();
		tokenizer.setTokensDefinition(ftmsp);
		tokenizer.initialize();
		
		String data_1 =
			"A priori a_priori, 1 grand. Aujourd'hui 152 45\u00e8me. \n - et 48 \u00e8me du 10,9 XVI 22/12/2009 \u00e0 l'ombre par-ci par-l\u00e0 dsqdqsdd Patate";
		String data_2 =
			"Paris \u00e0 Paris. \u00c0 Paris, les paris. ";
		String data_3 = ",";
		String data_4 = "z\u00e9ro, un, deux et quatre-vingt mille et quatre-vingts mille";
		String data_5 = "Au cours de";
		tokenizer.run("A priori a_priori, 1 grand. Aujourd'hui 152 45\u00e8me. \n - et 48 \u00e8me du 10,9 XVI 22/12/2009 \u00e0 l'ombre par-ci par-l\u00e0 dsqdqsdd Fragoludon Patate");

		Vector token_realization_list = tokenizer.getTokenizationResult();
		
		for (int i=0; i<token_realization_list.size(); ++i) {
			TokenRealization tr = (TokenRealization)token_realization_list.get(i);
			System.out.println(tr.getValue()+"  "+tr.getId(ftmsp));
			// Tokens are handled left to right, so each sentence-start test sees earlier tokens
			// already marked with negative description indices.
			token_realization_list = ftmsp.associateMSInformationUsingContextInformation(token_realization_list, i);
			tr = (TokenRealization)token_realization_list.get(i);
			if (tr.getData() != null) ftmsp.printMSTokenInformation(cd, tr);
		}
	}
}
