/*
 * Keeps, for one lexicon entry, a list of morphosyntactic tags with frequencies plus the lemma
 * those tags belong to, and merges such entries as the lexicon grows. A single lemma field serves
 * while every tag shares one lemma. Once tags disagree, a per-tag map is built, seeded with the
 * current lemma for each existing tag, and then takes precedence. When a dictionary is set, the
 * merge methods route tag strings through it so equal tags share one instance.
 */
package fr.lordania.lpl;

import fr.lordania.lexicon.MorphoLexicon;
import fr.lordania.tools.UniqDictionary;

import java.util.HashMap;
import java.util.Map;

import lpl.tal.morphosyntax.MorphosyntacticPropositionList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPLLexiconInfos implements MorphoLexicon.InfoManager<LPLLexiconInfos,LPLLexiconInfos>
{
	static final Logger logger = LoggerFactory.getLogger(LPLLexiconInfos.class);

	/**
	 * Optional; when null, tags are stored exactly as given.
	 */
	UniqDictionary<String> stringUniqDictionary;
	MorphosyntacticPropositionList propositions;
	String lemma = null;
	/**
	 * Null until tags need different lemmas; once built, it holds an entry for every tag known at
	 * that moment.
	 */
	Map<String,String> mscLemma = null;

	public LPLLexiconInfos()
	{
		propositions = new MorphosyntacticPropositionList();
	}
	public LPLLexiconInfos(String tag, int frequency)
	{
		if (this.stringUniqDictionary != null)
			tag = this.stringUniqDictionary.uniq(tag);
		this.propositions = new MorphosyntacticPropositionList();
		this.propositions.incrementEntry(tag, frequency);
	}
	public LPLLexiconInfos(MorphosyntacticPropositionList propositions)
	{
		this.propositions = propositions;
		if (this.stringUniqDictionary != null)
			uniqueMSC(this.propositions,stringUniqDictionary);
	}

	/**
	 * Rebuilds the tag list entry by entry and copies the map, so the copy can be changed without
	 * touching this object; the dictionary is shared.
	 */
	public LPLLexiconInfos copy()
	{
		LPLLexiconInfos copy = new LPLLexiconInfos();
		copy.stringUniqDictionary = this.stringUniqDictionary;
		if (this.propositions != null)
		{
	    int nbPropositions = this.propositions.getListSize();
	    for (int i=0; i<nbPropositions; i++)
	    	copy.propositions.incrementEntry(this.propositions.getMSC(i), this.propositions.getFrequency(i));
		}
		copy.lemma = this.lemma;
		if (this.mscLemma != null) 
			copy.mscLemma = new HashMap<String, String>(this.mscLemma);
		return copy;
	}
	
	/**
	 * Returns the same object after rewriting its tags in place to the dictionary's instances.
	 */
	@Override
  public LPLLexiconInfos newInfo(LPLLexiconInfos lexInfo)
  {
		if ((this.stringUniqDictionary != null)&&(lexInfo.propositions != null))
			uniqueMSC(lexInfo.propositions,stringUniqDictionary);
		return lexInfo;
  }
	
	/**
	 * Folds lexInfo into initInfo, mutating and returning initInfo; lexInfo is only read. Lemmas
	 * are reconciled first, then lexInfo's frequencies are added.
	 */
	@Override
  public LPLLexiconInfos mergeInfo(LPLLexiconInfos initInfo, LPLLexiconInfos lexInfo)
  {
		if (lexInfo == null) 
			return initInfo;
		if (initInfo == null) 
			return lexInfo;

		if (lexInfo.lemma != null)
		{
			// initInfo has no lemma yet, so it adopts lexInfo's; if lexInfo carries a map, every
			// current initInfo tag is mapped to that lemma too.
			if (initInfo.lemma == null)
			{
				initInfo.lemma = lexInfo.lemma;
				if (lexInfo.mscLemma != null)
				{
					initInfo.mscLemma = new HashMap<String, String>(lexInfo.mscLemma);
			    if (initInfo.propositions != null)
			    {
			    	int nbPropositions = initInfo.propositions.getListSize();
			    	for (int i=0; i<nbPropositions; i++)
			    	{
			    		String initProp = initInfo.propositions.getMSC(i);
			    		initInfo.mscLemma.put(initProp,initInfo.lemma);
			    	}			    	
			    }
				}
			}
			else if ((!initInfo.lemma.equals(lexInfo.lemma))||(initInfo.mscLemma != null)||(lexInfo.mscLemma != null))
			{
				if (initInfo.mscLemma == null)
				{
					initInfo.mscLemma = new HashMap<String, String>();
			    if (initInfo.propositions != null)
			    {
			    	int nbPropositions = initInfo.propositions.getListSize();
			    	for (int i=0; i<nbPropositions; i++)
			    	{
			    		String initProp = initInfo.propositions.getMSC(i);
			    		initInfo.mscLemma.put(initProp,initInfo.lemma);
			    	}			    	
			    }
				}
				if (lexInfo.mscLemma != null)
				{
					for (Map.Entry<String, String> lexMSCLemma : lexInfo.mscLemma.entrySet())
					{
						String initLemma = initInfo.mscLemma.get(lexMSCLemma.getKey());									
						if (initLemma == null)
							initInfo.mscLemma.put(lexMSCLemma.getKey(), lexMSCLemma.getValue());
						else if (!initLemma.equals(lexMSCLemma.getValue()))
						{
							logger.warn("Merge change lemma '{}' for tag '{}' (before '{}')",lexMSCLemma.getValue(),lexMSCLemma.getKey(),initLemma);
							initInfo.mscLemma.put(lexMSCLemma.getKey(), lexMSCLemma.getValue());
						}
					}
				}
				else
				{
					int nbPropositions = lexInfo.propositions.getListSize();
					for (int i=0; i<nbPropositions; i++)
					{
						String lexProp = lexInfo.propositions.getMSC(i);
						String initLemma = initInfo.mscLemma.get(lexProp);									
						if (initLemma == null)
							initInfo.mscLemma.put(lexProp,lexInfo.lemma);
						else if (!initLemma.equals(lexInfo.lemma))
						{
							logger.warn("Merge change lemma '{}' for tag '{}' (before '{}')",lexInfo.lemma,lexProp,initLemma);
							initInfo.mscLemma.put(lexProp, lexInfo.lemma);
						}
					}
				}
			}
		}
		// incrementEntry accumulates frequencies, so a tag present in both ends with the sum.
		if (lexInfo.propositions != null)
		{
  		int nbPropositions = lexInfo.propositions.getListSize();
  		for (int i=0; i<nbPropositions; i++)
  		{
  			String lexProp = lexInfo.propositions.getMSC(i);
  			String uniqEntry = (this.stringUniqDictionary == null)? lexProp : this.stringUniqDictionary.uniq(lexProp);
        initInfo.propositions.incrementEntry(uniqEntry, lexInfo.propositions.getFrequency(i));
  		}
		}
    return initInfo;
  }

	/**
	 * Replaces each tag with the dictionary's instance; the reference comparison skips writing
	 * when the same instance is already stored.
	 */
	protected static void uniqueMSC(MorphosyntacticPropositionList propositions, UniqDictionary<String> stringUniqDictionary)
  {
  	int nbPropositions = propositions.getListSize();
		for (int i=0; i<nbPropositions; i++)
		{
			String lexProp = propositions.getMSC(i);
			String uniqEntry = stringUniqDictionary.uniq(lexProp);
			if (uniqEntry != lexProp)
				(propositions.get(i)).msc = uniqEntry;
		}
  }
	
  /**
   * Wraps the given list itself, without copying it, then interns its tags.
   */
  public LPLLexiconInfos newInfo(MorphosyntacticPropositionList lexInfo)
  {
  	LPLLexiconInfos newInfo = new LPLLexiconInfos(lexInfo);
  	if (this.stringUniqDictionary != null)
  		uniqueMSC(newInfo.propositions,stringUniqDictionary);
    return newInfo;
  }
  
  /**
   * Adds each tag's frequency to initInfo; lemma data is left untouched. A null initInfo yields a
   * new object wrapping the list.
   */
  public LPLLexiconInfos mergeInfo(LPLLexiconInfos initInfo, MorphosyntacticPropositionList lexInfo)
  {
		if (lexInfo == null) 
			return initInfo;
		if (initInfo == null) 
			return newInfo(lexInfo);
		
		if (lexInfo != null)
		{
  		int nbPropositions = lexInfo.getListSize();    		
  		for (int i=0; i<nbPropositions; i++)
  		{
      	String lexProp = lexInfo.getMSC(i);
      	String uniqEntry = (this.stringUniqDictionary == null)? lexProp : this.stringUniqDictionary.uniq(lexProp);
        initInfo.propositions.incrementEntry(uniqEntry, lexInfo.getFrequency(i));
  		}
		}
    return initInfo;
	}
	
  /**
   * When the lemma changes and no map exists yet, every current tag is first mapped to the old
   * lemma so those tags keep it.
   */
  public void setLemma(String lemma)
  {
  	if ((this.lemma != null) && !this.lemma.equals(lemma) && (this.mscLemma == null) && (this.propositions != null))
  	{
  		this.mscLemma = new HashMap<String, String>();
    	int nbPropositions = this.propositions.getListSize();
    	for (int i=0; i<nbPropositions; i++)
    	{
    		String initProp = this.propositions.getMSC(i);
    		this.mscLemma.put(initProp,this.lemma);
    	}			    	
  	}
		this.lemma = lemma;
  }
  /**
   * Builds the map only when needed: if the tag is unknown or its lemma differs from the shared
   * one. Example: lemma "a" with tag N, then setLemma("V","a") gives {N:a, V:a}.
   */
  public void setLemma(String tag,String lemma)
  {
  	if (this.mscLemma != null)
  		this.mscLemma.put(tag,lemma);
  	else
  	{
  		if (this.lemma == null) this.lemma = lemma;
  		if ((searchMSC(propositions,tag)<0)||(!this.lemma.equals(lemma)))
  		{
				this.mscLemma = new HashMap<String, String>();
				if (this.propositions != null)
				{
    			int nbPropositions = this.propositions.getListSize();
    			for (int i=0; i<nbPropositions; i++)
    			{
    				String initProp = this.propositions.getMSC(i);
    				this.mscLemma.put(initProp,this.lemma);
    			}			    	
				}
				this.mscLemma.put(tag,lemma);
  		}
  	}
  }
  /**
   * Linear scan returning the first index whose tag equals the given one, or -1 when absent or the
   * list is null.
   */
  protected static int searchMSC(MorphosyntacticPropositionList propositions,String tag)
  {
      if (propositions==null) return -1;
      int nbPropositions = propositions.getListSize();
      for (int i=0; i<nbPropositions; i++)
         if (propositions.getMSC(i).equals(tag)) return i;
      return -1;
  }
}
