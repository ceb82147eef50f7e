/*
 * Writes pattern definitions to XML through XmlData, naming categories by categories_definition
 * and features by FeaturesDefinition. Two sources are supported: a suffix tree of Pattern nodes
 * with a parallel Vector of TableProba counts, supplied by setSuffixTree and
 * setListProbabilityTable before writing, and a flat Pattern array given to the constructor. Each
 * pattern becomes a pattern element with category children for its non-zero transition
 * probabilities, and agreement children for features whose accord position is set. The string id
 * methods turn category index arrays into space-separated names used as pattern ids.
 */
package lpl.tal.patterns;

import java.io.File;
import java.util.Vector;

import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.ImportCategoriesDefinition;
import lpl.util.tree.IntTree;
import lpl.xml.XmlData;

import talvaLio.Apprentissage;
import talvaLio.InformationAccords;
import talvaLio.TableProba;

public class PatternsDefinition extends ImportCategoriesDefinition {

	/**
	 * Element and attribute names shared by both writers; changing one changes the format both
	 * writers produce.
	 */
	public static final String ELEMENT_PATTERNS_DEFINITION="patterns_definition";
	public static final String ATTRIBUTE_NBR_PATTERNS="number_of_patterns";

	public static final String ELEMENT_PATTERN="pattern";
	public static final String ATTRIBUTE_NBR_OCCURRENCES="number_of_occurrences";
	public static final String ATTRIBUTE_ID="id";

	public static final String ELEMENT_CATEGORY="category";
	public static final String ELEMENT_TRANSITION="transition";
	public static final String ATTRIBUTE_TARGET_PATTERN="target_pattern";
	public static final String ATTRIBUTE_PROBA="proba";

	public static final String ELEMENT_AGREEMENT="agreement";
	public static final String ATTRIBUTE_POSITION="position";
	public static final String ATTRIBUTE_AGREEMENT_TYPE="type";

    /**
     * Used by writePatternsXmlFile, where getIndicePatronSuivant results index into it to name
     * target patterns.
     */
    public Pattern[] patterns;

	 /**
	  * Source tree for writePatternsSuffixTreeXmlFile; each node's data is cast to Pattern.
	  */
	 private IntTree ArbreSuffixe;
    /**
     * TableProba entries looked up by each Pattern's getIndiceTableProba(), holding the occurrence
     * counts its probabilities are computed from.
     */
    private Vector TabProba;


    public PatternsDefinition(Pattern[] patterns) {
        this.patterns=patterns;
    }

    public PatternsDefinition() {
    }

    /**
     * Requires the suffix tree and probability list to be set. The root is written first, then
     * each node the traversal returns; for every written node the probabilities are recomputed
     * with Apprentissage.calculProbaML from its TableProba counts and stored back on the Pattern
     * before output, so this method also updates the patterns.
     */
    public void writePatternsSuffixTreeXmlFile(File xml_file,String encoding_name) {

        XmlData xml_data=new XmlData();

        xml_data.initializeTreeTraversal();
	       xml_data.addChildElementAndDown(ELEMENT_PATTERNS_DEFINITION);

        Pattern leaf;
    	  int[] table_pattern;
    	  TableProba table_proba;
    	  int nbr_pattern=0;

    	  table_pattern=null;
    	  table_proba=null;

        //************
        //ALGORITHME:
        //************
      //ATTENTION: on commence par inclure la racine

      int indice;

      ArbreSuffixe.initializeTreeTraversal();

      indice=-1;

  	  // The root is handled before the loop and, unlike the loop's nodes, is not checked for a
  	  // null pattern id.
  	  leaf=(Pattern)ArbreSuffixe.getCurrentNode().getData();
        table_pattern=leaf.getPatternId();
        leaf.getSuffixTreeType();

		indice=leaf.getIndiceTableProba();
		table_proba=(TableProba)TabProba.get(indice);
        // Counts only the patterns actually written; the total goes into the root attribute at the
        // end.
        nbr_pattern++;

        //PROBA

		  leaf.setProba(Apprentissage.calculProbaML(table_proba.getNbrOccurrences(),
                                                  table_proba.getTabOccurrences()));

		  // The counts are copied onto the Pattern so the occurrence attribute below matches the
		  // counts the probabilities came from.
		  leaf.setNbrOccurrences(table_proba.getNbrOccurrences());
        leaf.setTabOccurrences(table_proba.getTabOccurrences());

        //**************************************
        //ECRITURE DU PATRON RACINE DANS LE FLUX
        //**************************************

        xml_data.addChildElementAndDown(ELEMENT_PATTERN);
        xml_data.addAttribute(ATTRIBUTE_ID,getPatternStringId(leaf));
        xml_data.addAttribute(ATTRIBUTE_NBR_OCCURRENCES,new String()+leaf.getNbrOccurrences());

        // The transition element wraps the category children; it is closed after the loop while
        // the pattern element stays open, so later patterns are added inside it.
        xml_data.addChildElementAndDown(ELEMENT_TRANSITION);

	     InformationAccords info_accords;

	     //ECRITURE DES TRANSITIONS AVEC ACCORDS

		  for (int i=0;i<leaf.getProba().length;i++) {
				// Categories with zero probability get no element, so only non-zero transitions
				// are listed.
				if (leaf.getProba()[i]==0.0f) {
				   continue;
				}

				xml_data.addChildElementAndDown(ELEMENT_CATEGORY);
				xml_data.addAttribute(ATTRIBUTE_ID,
						  				  categories_definition.getId(i));
				xml_data.addAttribute(ATTRIBUTE_PROBA,new String()+leaf.getProba(i));

				// Without accord information the category element is closed at once; this up()
				// balances the addChildElementAndDown above.
				if ((leaf.table_accords==null) ||
					(leaf.table_accords.informations[i]==null)) {
					xml_data.up();
					continue;
				}

				info_accords=leaf.table_accords.informations[i];

				for (int k=0;k<info_accords.position_accords.length;k++) {

					// A position of -1 marks a feature with no agreement for this transition.
					if (info_accords.position_accords[k]==-1) {
						continue;
					}

					xml_data.addChildElementAndDown(ELEMENT_AGREEMENT);
					xml_data.addAttribute(ATTRIBUTE_ID,
						  				  FeaturesDefinition.getFeatureId(k));
					// The type pairs the category found at the agreeing pattern position with the
					// target category i; for pattern_id [a, b] and position 1 it is
					// getId(b)+"/"+getId(i).
					xml_data.addAttribute(ATTRIBUTE_AGREEMENT_TYPE,
						  				  getAgreementType(leaf.pattern_id[info_accords.position_accords[k]],i));
					xml_data.addAttribute(ATTRIBUTE_PROBA,
						  				  new String()+info_accords.proba_accords[k]);
					xml_data.addAttribute(ATTRIBUTE_POSITION,
					  				  new String()+info_accords.position_accords[k]);
					xml_data.up();
				}
				xml_data.up();
		  }

		  xml_data.up();

        //*****************************************
        //FIN ECRITURE DU PATRON RACINE DANS LE FLUX
        //*****************************************

     // traversal mode arguments: 1 and 2, starting at 0
     while (ArbreSuffixe.traverse(1,
                              2,0) != null) {

      // A displacement of 0 closes the innermost open pattern element and writes nothing else, so
      // pattern elements nest following the moves the traversal reports.
      if (ArbreSuffixe.getDisplacement()==0) {

        xml_data.up();

        continue;
      }

      leaf=(Pattern)ArbreSuffixe.getCurrentNode().getData();
      table_pattern=leaf.getPatternId();
      leaf.getSuffixTreeType();

      // Nodes without a pattern id produce no element and are not counted.
      if (table_pattern==null) {
        continue;
      }

		indice=leaf.getIndiceTableProba();
		table_proba=(TableProba)TabProba.get(indice);
        nbr_pattern++;

      //PROBA

		  leaf.setProba(Apprentissage.calculProbaML(table_proba.getNbrOccurrences(),
                                                  table_proba.getTabOccurrences()));

		  leaf.setNbrOccurrences(table_proba.getNbrOccurrences());
        leaf.setTabOccurrences(table_proba.getTabOccurrences());

        //********************************
        //ECRITURE DU PATRON DANS LE FLUX
        //********************************

        xml_data.addChildElementAndDown(ELEMENT_PATTERN);
        xml_data.addAttribute(ATTRIBUTE_ID,getPatternStringId(leaf));
        xml_data.addAttribute(ATTRIBUTE_NBR_OCCURRENCES,new String()+leaf.getNbrOccurrences());

    		xml_data.addChildElementAndDown(ELEMENT_TRANSITION);

	     //ECRITURE DES TRANSITIONS AVEC ACCORDS

		  for (int i=0;i<leaf.getProba().length;i++) {
				if (leaf.getProba()[i]==0.0f) {
				   continue;
				}

				xml_data.addChildElementAndDown(ELEMENT_CATEGORY);
				xml_data.addAttribute(ATTRIBUTE_ID,
						  				  categories_definition.getId(i));
				xml_data.addAttribute(ATTRIBUTE_PROBA,new String()+leaf.getProba(i));

				if ((leaf.table_accords==null) ||
					(leaf.table_accords.informations[i]==null)) {
					xml_data.up();
					continue;
				}

				info_accords=leaf.table_accords.informations[i];

				for (int k=0;k<info_accords.position_accords.length;k++) {

					if (info_accords.position_accords[k]==-1) {
						continue;
					}

					xml_data.addChildElementAndDown(ELEMENT_AGREEMENT);
					xml_data.addAttribute(ATTRIBUTE_ID,
						  				  FeaturesDefinition.getFeatureId(k));
					xml_data.addAttribute(ATTRIBUTE_AGREEMENT_TYPE,
						  				  getAgreementType(leaf.pattern_id[info_accords.position_accords[k]],i));
					xml_data.addAttribute(ATTRIBUTE_PROBA,
						  				  new String()+info_accords.proba_accords[k]);
					xml_data.addAttribute(ATTRIBUTE_POSITION,
					  				  new String()+info_accords.position_accords[k]);
					xml_data.up();
				}
				xml_data.up();
		  }

		  // Closes only the transition element; the pattern stays open until a displacement of 0
		  // closes it.
		  xml_data.up();

        //*****************************************
        //FIN ECRITURE DU PATRON DANS LE FLUX
        //*****************************************
    }

      // Closes one more level once the traversal is over.
      xml_data.up();

     // The pattern count is only known after the traversal, so it is added last, whereas
     // writePatternsXmlFile takes it from patterns.length up front.
     xml_data.addAttribute(ATTRIBUTE_NBR_PATTERNS,new String()+nbr_pattern);

     xml_data.writeXmlFile(xml_file,encoding_name);

	}

    /**
     * Writes the patterns array using the probabilities and counts already stored on each Pattern,
     * without recomputing them. Unlike the suffix-tree writer, categories are direct children of
     * the pattern, each one carries the id of its target pattern, and each pattern element is
     * closed before the next, so patterns do not nest.
     */
    public void writePatternsXmlFile(File xml_file,String encoding_name) {

        XmlData xml_data=new XmlData();

        xml_data.initializeTreeTraversal();
	       xml_data.addChildElementAndDown(ELEMENT_PATTERNS_DEFINITION);
	       xml_data.addAttribute(ATTRIBUTE_NBR_PATTERNS,new String()+patterns.length);

        Pattern leaf;

        //************
        //ALGORITHME:
        //************
      for (int i=0;i<patterns.length;i++) {

  	        leaf=patterns[i];

        //********************************
        //ECRITURE DU PATRON DANS LE FLUX
        //********************************

        xml_data.addChildElementAndDown(ELEMENT_PATTERN);
        xml_data.addAttribute(ATTRIBUTE_ID,getPatternStringId(leaf));
        xml_data.addAttribute(ATTRIBUTE_NBR_OCCURRENCES,new String()+leaf.getNbrOccurrences());

	     InformationAccords info_accords;

	     //ECRITURE DES TRANSITIONS AVEC ACCORDS

		  for (int j=0;j<leaf.getProba().length;j++) {
				if (leaf.getProba()[j]==0.0f) {
				   continue;
				}

				xml_data.addChildElementAndDown(ELEMENT_CATEGORY);
				xml_data.addAttribute(ATTRIBUTE_ID,
						  				  categories_definition.getId(j));
				xml_data.addAttribute(ATTRIBUTE_PROBA,
					new String()+patterns[i].getProba(j));
				// getIndicePatronSuivant(j) has to be a valid index into patterns, since the
				// target's name is read from that entry.
				xml_data.addAttribute(ATTRIBUTE_TARGET_PATTERN,
					new String()+getPatternStringId(patterns[leaf.getIndicePatronSuivant(j)]));

				if ((leaf.table_accords==null) ||
					(leaf.table_accords.informations[j]==null)) {
					xml_data.up();
					continue;
				}

				info_accords=leaf.table_accords.informations[j];

				for (int k=0;k<info_accords.position_accords.length;k++) {

					if (info_accords.position_accords[k]==-1) {
						continue;
					}

					xml_data.addChildElementAndDown(ELEMENT_AGREEMENT);
					xml_data.addAttribute(ATTRIBUTE_ID,
						  				  FeaturesDefinition.getFeatureId(k));
					xml_data.addAttribute(ATTRIBUTE_AGREEMENT_TYPE,
						  				  getAgreementType(leaf.pattern_id[info_accords.position_accords[k]],j));
					xml_data.addAttribute(ATTRIBUTE_PROBA,
						  				  new String()+info_accords.proba_accords[k]);
					xml_data.addAttribute(ATTRIBUTE_POSITION,
					  				  new String()+info_accords.position_accords[k]);
					xml_data.up();
				}
				xml_data.up();


		  }

		  xml_data.up();


    }

      xml_data.up();

     xml_data.writeXmlFile(xml_file,encoding_name);

	 }

    /**
     * Joins the ids of the category indexes with single spaces, e.g. indexes 3 and 7 give
     * getId(3)+" "+getId(7); a null or empty array gives ".".
     */
    public String getPatternStringId(int[] pattern_id) {

     	  String description;

     	  description=new String();

          if ((pattern_id==null) ||
              (pattern_id.length==0)) {
    		  description+=".";
    		  return description;
    	  }

    	  description+=categories_definition.getId(pattern_id[0]);
    	  for (int i=1;i<pattern_id.length;i++) {
    		  description+=" "+categories_definition.getId(pattern_id[i]);
    	  }

     	  return description;
    }

    public String getPatternStringId(Pattern pattern) {

     	  return getPatternStringId(pattern.pattern_id);
    }

    /**
     * Same format as getPatternStringId, but each entry is a global tree index named by its full
     * id.
     */
    public String getPatternFullStringIdFromGlobalTreeIndex(int[] pattern_id) {

     	  String description;

     	  description=new String();

          if ((pattern_id==null) ||
              (pattern_id.length==0)) {
    		  description+=".";
    		  return description;
    	  }

    	  description+=categories_definition.getFullIdFromGlobalTreeIndex(pattern_id[0]);
    	  for (int i=1;i<pattern_id.length;i++) {
    		  description+=" "+categories_definition.getFullIdFromGlobalTreeIndex(pattern_id[i]);
    	  }

    	  return description;
    }

    /**
     * Creates the name of a pattern.
     * */
    public String getPatternStringIdFromGlobalTreeIndex(int[] pattern_id) {

     	  String description;

     	  description=new String();

          if ((pattern_id==null) ||
              (pattern_id.length==0)) {
    		  description+=".";
    		  return description;
    	  }

    	  // Each global tree index is first converted to a tree index, then named by the id of
    	  // that tree index.
    	  description+=categories_definition.getIdFromTreeIndex(categories_definition.getTreeIndexFromGlobalTreeIndex(pattern_id[0]));
    	  for (int i=1;i<pattern_id.length;i++) {
    		  description+=" "+
    		  categories_definition.getIdFromTreeIndex(categories_definition.getTreeIndexFromGlobalTreeIndex(pattern_id[i]));
    	  }

    	  return description;
    }

    public String getPatternFullStringIdFromGlobalTreeIndex(Pattern pattern) {

     	  return getPatternFullStringIdFromGlobalTreeIndex(pattern.pattern_id);
    }

    public String getPatternStringIdFromGlobalTreeIndex(Pattern pattern) {

     	  return getPatternStringIdFromGlobalTreeIndex(pattern.pattern_id);
    }

    /**
     * Builds "first/second" from the two categories' ids; the writers pass the category at the
     * agreeing pattern position first and the transition's target second.
     */
    public String getAgreementType(int category1,int category2) {
   	  String description;
   	  String id1;

   	  description=new String();

   	  id1=categories_definition.getId(category1);

   	  description=id1+"/";

   	  return description+categories_definition.getId(category2);
    }

    /**
     * Must be called before writePatternsSuffixTreeXmlFile, which starts by traversing this tree.
     */
    public void setSuffixTree(IntTree arbre_suffixe) {
        this.ArbreSuffixe=arbre_suffixe;
    }

    /**
     * Must hold a TableProba at every index returned by getIndiceTableProba() on the tree's
     * patterns.
     */
    public void setListProbabilityTable(Vector tableau_proba) {
        this.TabProba=tableau_proba;
    }

}
