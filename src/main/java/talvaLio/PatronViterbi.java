/*
 * Holds one Viterbi pattern, a context of category indices, and for each observed category the
 * target patterns it can lead to, with their transition probabilities, the category sequences
 * attached to each transition and optional agreement data. Every per-category table is a jagged
 * array whose row is found through indicesCatObs, where -1 marks a category with no row.
 * ecrireListePatrons writes a pattern list in a whitespace-separated integer/float format that
 * lireListePatrons reads back in the same order, and the two ecrireListePatronsXML methods export
 * the same data as an XML tree. The header for a whole list comes from its first pattern, so the
 * patterns of one list are expected to share one indicesCatObs mapping.
 */
package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.FeaturesDefinition;
import lpl.xml.XmlData;

/**
 * Cette classe permet d'enregistrer le patron de Viterbi associe a un contexte donne
 */
public class PatronViterbi {

	/**
	 * Position of this pattern in its list; indicePatronCible entries refer to patterns by this
	 * position, and lireListePatrons sets it to the read order.
	 */
	public int indicePatron;
	
	/**
	 * Category indices of the context; null or empty means the unconditioned pattern, and its
	 * length is what getLongueur returns.
	 */
	public int [] identifiant; // Le longueur du contexte

	/**
	 * Maps a category index to its row in proba, indicePatronCible, sequence and
	 * information_accords, or to -1 when the category has no row.
	 */
	public int [] indicesCatObs; // Pour acceder a la liste donnee par l'identifiant
	
	/**
	 * For each row, the list positions of the target patterns, parallel to proba.
	 */
	public int [][] indicePatronCible; // Toute categorie pouvant etre obtenue depuis le patron [Longueur Max_Trans]

	public float [][] proba; // Probabilite de transitions [longueur] [Longueur Max_Trans]
	/**
	 * Parallel to proba; only read or written when agreement data is requested, and its rows or
	 * cells may be null.
	 */
	public InformationAccords [][] information_accords;
	
	/**
	 * For each row and target, an array of category indices, possibly null in memory but read back
	 * as an empty array.
	 */
	public int [][][] sequence; // La sequence optimale [Longueur]
	
	public static final int I_NON_CONDITIONNE = 0; // Indice du patron non conditionne
	
	/**
	 * Only the index and row mapping are set here; the tables must be supplied through the setters
	 * before any getter that reads them is called.
	 */
	public PatronViterbi(int indicePatron,int[] indicesCatObs) {
		this.indicePatron = indicePatron;
		this.indicesCatObs = indicesCatObs;
	}
	
	public void setIndicePatronCible(int [][] indicePatronCible) { this.indicePatronCible = indicePatronCible; }
	public void setInformationAccords(InformationAccords [][] information_accords) { this.information_accords = information_accords; }
	
	public float[][] getProba() {return proba;}
	/**
	 * The category must have a row: a -1 entry in indicesCatObs makes the array access throw,
	 * unlike the three-argument overload.
	 */
	public float[] getProba(int catObs) {return proba[indicesCatObs[catObs]];}
	/**
	 * Returns 0 both for a category without a row and for a target index past the row's end; e.g.
	 * with indicesCatObs {-1,0} and proba[0] of length 2, getProba(0,0) and getProba(1,5) give 0
	 * while getProba(1,1) gives proba[0][1].
	 */
	public float getProba(int catObs,int i) {
		if(indicesCatObs[catObs]<0)
			return 0.0f;
		else
			if(i<proba[indicesCatObs[catObs]].length)
				return proba[indicesCatObs[catObs]][i];
			else
				return 0.0f;
	}
	public void setProba(float[][] proba) {this.proba = proba;}

	public int[][] getIndicePatronCible() {return indicePatronCible;}
	/**
	 * As with getProba(int), the category must have a row in indicesCatObs.
	 */
	public int [] getIndicePatronCible(int catObs) {return indicePatronCible[indicesCatObs[catObs]];}
	public int getIndicePatronCible(int catObs,int i) {return indicePatronCible[indicesCatObs[catObs]][i];}
	/**
	 * Number of targets reachable from this pattern for a category, 0 when the category has no
	 * row, so it bounds the loops over getIndicePatronCible and getProba.
	 */
	public int getNbrCas(int catObs) {
		if (indicesCatObs[catObs]==-1) return 0;
		return indicePatronCible[indicesCatObs[catObs]].length;
	}

	public int [] getIdentifiant() {return identifiant;}
	public void setIdentifiant(int [] identifiant) {this.identifiant = identifiant;}

	public void setSequence(int [][][] sequence) {this.sequence = sequence;}
	/**
	 * Precondition: the category has a row and i is below that row's length.
	 */
	public int [] getSequence(int catObs,int i) {return sequence[indicesCatObs[catObs]][i];}

	public int getLongueur() {
		if (identifiant==null) return 0;
		return identifiant.length;
	}

	/**
	 * Scans in list order and returns the first pattern whose context is exactly the single
	 * category indiceCat; when none matches it returns 0, the value of I_NON_CONDITIONNE.
	 */
	public static int calculMonogrammeAssocie(PatronViterbi patronViterbis[],int indiceCat) {
		for(int j=0;j<patronViterbis.length;j++) {
			if (patronViterbis[j].getIdentifiant() != null)
				if (patronViterbis[j].getIdentifiant().length == 1)
					if (patronViterbis[j].getIdentifiant()[0] == indiceCat) return j;
		}
		return 0;
	}
		
	public static void ecrireListePatrons(File dossier, String filename, Vector<PatronViterbi> patronViterbis) {
		ecrireListePatrons(dossier, filename, patronViterbis,false);
	}
	
	
	
	/**
	 * The vector must be non-empty, and every pattern must have proba, indicePatronCible and
	 * sequence with nbr rows of matching lengths, plus information_accords when with_agreement is
	 * true.
	 */
	public static void ecrireListePatrons(File dossier, String filename,
			Vector<PatronViterbi> patronViterbis, boolean with_agreement) {
		FileWriter fWriter = new FileWriter(0, dossier, filename);
		
		PatronViterbi patronViterbi;
		int i,a,t;
		// lg is the total number of categories and nbr the number of rows, both taken from the
		// first pattern only.
		int lg  = patronViterbis.get(0).indicesCatObs.length;
		int nbr = patronViterbis.get(0).calculNbrCategoriesObservees();

		fWriter.WriteInteger(patronViterbis.size());
		fWriter.WriteInteger(lg);
		fWriter.WritelnInteger(nbr);
		// Each category is written as the pair (index, row); the reader skips the first value of
		// each pair.
		for (a=0;a<patronViterbis.get(0).indicesCatObs.length;a++) {
			fWriter.WriteInteger(a);
			fWriter.WriteInteger(patronViterbis.get(0).indicesCatObs[a]);
		}
		
		fWriter.WriteEOL();
		
		
		for (i=0;i<patronViterbis.size();i++) {
			patronViterbi = patronViterbis.get(i);
			// Per pattern: its index, its context length and the context indices, then for each
			// row a the row number, its target count and one line per target.
			fWriter.WriteInteger(patronViterbi.indicePatron);
			fWriter.WriteInteger(patronViterbi.getLongueur());
			for (t=0;t<patronViterbi.getLongueur();t++)
				fWriter.WriteInteger(patronViterbi.getIdentifiant()[t]);
			fWriter.WriteEOL();


			for (a=0;a<nbr;a++) {
				fWriter.WriteInteger(a);
				fWriter.WriteInteger(patronViterbi.proba[a].length);
				fWriter.WriteEOL();
				for (t=0;t<patronViterbi.proba[a].length;t++) {
					fWriter.WriteFloat(patronViterbi.proba[a][t]);
					fWriter.WriteInteger(patronViterbi.indicePatronCible[a][t]);
					// A null sequence is written with length 0 and no elements, so the count
					// always tells the reader how many integers follow.
					if (patronViterbi.sequence[a][t]==null)
						fWriter.WriteInteger(0);	
					else
						fWriter.WriteInteger(patronViterbi.sequence[a][t].length);
					if (patronViterbi.sequence[a][t]!=null) {
						for (int k=0;k<patronViterbi.sequence[a][t].length;k++) {
							fWriter.WriteInteger(patronViterbi.sequence[a][t][k]);
						}
					}

					if (with_agreement) {
						// The agreement flag is 0 when the row or the cell is null, otherwise 1
						// followed by (position, probability) pairs.
						if ( (patronViterbi.information_accords[a]==null)
								|| (patronViterbi.information_accords[a][t]==null) ) {
							fWriter.WriteInteger(0);
						} else {
							fWriter.WriteInteger(1);
							
							// lireListePatrons reads FeaturesDefinition.getNbrFeatures() pairs
							// here, so position_accords and proba_accords must have that length
							// for the file to read back.
							for (int k=0;k<patronViterbi.information_accords[a][t].position_accords.length;k++) {
								fWriter.WriteInteger(patronViterbi.information_accords[a][t].position_accords[k]);
								fWriter.WriteFloat(patronViterbi.information_accords[a][t].proba_accords[k]);
							}//k
						}//else
					}//if ..with_agreement
					fWriter.WriteEOL();
				}//t
			}//a
		}//i
		fWriter.close();
	}//ecrireListePatrons
	

	
	
	
	
	
	/**
	 * The vector must be non-empty; category and row counts come from its first pattern, and
	 * indicePatronCible entries must be valid positions in the vector since they are looked up to
	 * name target patterns.
	 */
	public static void ecrireListePatronsXML(File dossier, String filename, Vector<PatronViterbi> patronViterbis, boolean with_agreement, DefinitionCategories defCat) {
		int i,a,t,k;
		
		
		XmlData xmld = new XmlData();
		xmld.initializeTreeTraversal(); //Initialisation de la lecture des données XML
		
		xmld.addChildElementAndDown("viterbi_patterns_information"); //Création de la racine de l'arbre XML
		xmld.addAttribute("number_of_patterns", (new String())+patronViterbis.size());		
		
		xmld.addChildElementAndDown("categories_information");
		PatronViterbi patronViterbi = patronViterbis.get(0);
		int lg  = patronViterbi.indicesCatObs.length; //Nombre de catégories
		xmld.addAttribute("number_of_categories", (new String())+lg);
		int nbr = patronViterbi.calculNbrCategoriesObservees();
		int[] category_observed = new int[nbr];
		xmld.addAttribute("number_of_observed_categories", (new String())+nbr);

		int count = 0;
		// Relies on defCat.isObserved(a) being true exactly where indicesCatObs[a] is not -1,
		// since category_observed has nbr slots.
		for (a=0;a<patronViterbi.indicesCatObs.length;a++) {
			xmld.addChildElementAndDown("category");
			xmld.addAttribute("id",defCat.calculIdentifiantCategorie(a));
			xmld.addAttribute("status",""+defCat.isObserved(a));
			xmld.addAttribute("index",""+a);
			xmld.addAttribute("observed_index",""+patronViterbi.indicesCatObs[a]);
			if (defCat.isObserved(a)) {
				category_observed[count] = a;
				count++;
			}
			xmld.up();
		}
		xmld.up();		
		
		
		
		xmld.addChildElementAndDown("patterns_information");
		for (i=0;i<patronViterbis.size();i++) {
			xmld.addChildElementAndDown("pattern");
			patronViterbi = patronViterbis.get(i);
			xmld.addAttribute("id", (new String())+patronViterbi.toCategorieIdentifiant(defCat));
			xmld.addAttribute("index", (new String())+patronViterbi.indicePatron);

			// Row a is labelled with the a-th observed category in ascending index order, which
			// matches the data only if indicesCatObs numbers observed categories 0, 1, 2 and so on
			// in that order.
			for (a=0;a<nbr;a++) {
				xmld.addChildElementAndDown("category_event");
				xmld.addAttribute("id",defCat.calculIdentifiantCategorie(category_observed[a]));
				xmld.addAttribute("index",""+category_observed[a]);
				// L'indice observe est toujours celui du premier patron
				xmld.addAttribute("observed_index",""+patronViterbis.get(0).indicesCatObs[category_observed[a]]);
				xmld.addAttribute("number_of_target_patterns",(new String())+patronViterbi.proba[a].length);
				for (t=0;t<patronViterbi.proba[a].length;t++) {
					xmld.addChildElementAndDown("target_pattern");
					PatronViterbi patron_cible = patronViterbis.get(patronViterbi.indicePatronCible[a][t]);
					xmld.addAttribute("id", (new String())+patron_cible.toCategorieIdentifiant(defCat));
					xmld.addAttribute("index", (new String())+patronViterbi.indicePatronCible[a][t]);
					xmld.addAttribute("proba", (new String())+patronViterbi.proba[a][t]);
					// number_of_insertion counts every element, but only the first length-1 are
					// listed as insertions; e.g. the sequence {4,7,2} gives the value 3 and
					// insertion children for 4 and 7.
					if (patronViterbi.sequence[a][t]!=null) {
						xmld.addAttribute("number_of_insertion", (new String())+patronViterbi.sequence[a][t].length);
						if (patronViterbi.sequence[a][t].length > 1) {
							xmld.addChildElementAndDown("inserted_categories");
							for (k=0;k<patronViterbi.sequence[a][t].length-1;k++) {
								xmld.addChildElementAndDown("insertion");
								xmld.addAttribute("id",defCat.calculIdentifiantCategorie(patronViterbi.sequence[a][t][k]));
								xmld.addAttribute("index",""+patronViterbi.sequence[a][t][k]);
								xmld.up();
							}
							xmld.up();
						}
					}
					xmld.up();
				}
				xmld.up();
			}
			xmld.up();
		}
		xmld.up();		
		xmld.up();		
		
	    xmld.writeXmlFile(dossier,filename);
			
	}//ecrireListePatronsXML

	
	
	/**
	 * Same tree as the DefinitionCategories version, but names come from categoriesdefinition,
	 * observed categories are found through indicesCatObs, and rows with no target produce no
	 * category_event element.
	 */
	public static void ecrireListePatronsXML(CategoriesDefinition categoriesdefinition,File dossier, String filename, Vector<PatronViterbi> patronViterbis, boolean with_agreement) {
		PatronViterbi patronViterbi;
		int i,a,t,k;
		
		
		XmlData xmld = new XmlData();
		
		xmld.initializeTreeTraversal(); //Initialisation de la lecture des données XML
		
		xmld.addChildElementAndDown("viterbi_patterns_information"); //Création de la racine de l'arbre XML
		xmld.addAttribute("number_of_patterns", (new String())+patronViterbis.size());		
		
		xmld.addChildElementAndDown("categories_information");
		patronViterbi = patronViterbis.get(0);
		int lg  = patronViterbi.indicesCatObs.length; //Nombre de catégories
		xmld.addAttribute("number_of_categories", (new String())+lg);
		int nbr = patronViterbi.calculNbrCategoriesObservees();
		int[] category_observed = new int[nbr];
		xmld.addAttribute("number_of_observed_categories", (new String())+nbr);
		int count = 0;
		// Only categories whose entry in indicesCatObs is not -1 are stored in category_observed,
		// so count never exceeds nbr.
		for (a=0;a<patronViterbi.indicesCatObs.length;a++) {
			xmld.addChildElementAndDown("category");
			xmld.addAttribute("id",categoriesdefinition.getIdFromGlobalTreeIndex(a));
			xmld.addAttribute("index",""+a);
			xmld.addAttribute("observed_index",""+patronViterbi.indicesCatObs[a]);
			if (patronViterbi.indicesCatObs[a] != -1) {
				category_observed[count] = a;
				count++;
			}
			xmld.up();
		}  //Fin de la boucle for
		xmld.up();		
		
		xmld.addChildElementAndDown("patterns_information");
		for (i=0;i<patronViterbis.size();i++) {
			// Prints each pattern's position and name to standard output while the tree is built.
			System.out.println("Pattern = "+i+" "+patronViterbis.get(i).toCategorieIdentifiant(categoriesdefinition));
			xmld.addChildElementAndDown("pattern");
			patronViterbi = patronViterbis.get(i);
			xmld.addAttribute("id", patronViterbi.toCategorieIdentifiant(categoriesdefinition));
			xmld.addAttribute("index", (new String())+patronViterbi.indicePatron);

			for (a=0;a<nbr;a++) {
				// An empty row still advances a, so the mapping from a to category_observed[a] is
				// kept for the following rows.
				if(patronViterbi.proba[a].length == 0)
					continue;
				else
				{
					xmld.addChildElementAndDown("category_event");
					xmld.addAttribute("id",categoriesdefinition.getIdFromGlobalTreeIndex(category_observed[a]));
					xmld.addAttribute("index",""+category_observed[a]);
					// L'indice observe est toujours celui du premier patron
					xmld.addAttribute("observed_index",""+patronViterbis.get(0).indicesCatObs[category_observed[a]]);
					xmld.addAttribute("number_of_target_patterns",(new String())+patronViterbi.proba[a].length);
					for (t=0;t<patronViterbi.proba[a].length;t++) {
						xmld.addChildElementAndDown("target_pattern");
						xmld.addAttribute("id", patronViterbis.get(patronViterbi.indicePatronCible[a][t]).toCategorieIdentifiant(categoriesdefinition));
						xmld.addAttribute("index", (new String())+patronViterbi.indicePatronCible[a][t]);
						xmld.addAttribute("proba", (new String())+patronViterbi.proba[a][t]);
						if (patronViterbi.sequence[a][t]!=null) {
							xmld.addAttribute("number_of_insertion", (new String())+patronViterbi.sequence[a][t].length);
							if (patronViterbi.sequence[a][t].length > 1) {
								xmld.addChildElementAndDown("inserted_categories");
								for (k=0;k<patronViterbi.sequence[a][t].length-1;k++) {
									xmld.addChildElementAndDown("insertion");
									xmld.addAttribute("id",categoriesdefinition.getIdFromGlobalTreeIndex(patronViterbi.sequence[a][t][k]));
									xmld.addAttribute("index",""+patronViterbi.sequence[a][t][k]);
									xmld.up();
								}
								xmld.up();
							}
						}
						xmld.up();
					}//fin de la boucle for  
					xmld.up();
				}//fin du else
			}//fin de la boucle for
			xmld.up();
		}//fin de la boucle for
		xmld.up();		
		xmld.up();		
		
	    xmld.writeXmlFile(dossier,filename);
			
	}//ecrireListePatronsXML
	
	
	
	
	//============================ CONVERSION DES PATRONS ============================
	
	public static PatronViterbi[] lireListePatrons(File dossier, String filename) {
		return lireListePatrons(dossier, filename,false);
	}

	/**
	 * Reads exactly the order written by ecrireListePatrons; the file's first integer fixes the
	 * number of patterns, the next two give lg and nbr.
	 */
	public static PatronViterbi[] lireListePatrons(File dossier, String filename, boolean with_agreement) {
		FileReader fReader = new FileReader(0, dossier, filename);
		int i,a,t,k;
		boolean b;
		PatronViterbi[] patronViterbis = new PatronViterbi[fReader.ReadInteger()];
		int lg  = fReader.ReadInteger();
		int nbr = fReader.ReadInteger();
		int[] indices = new int[lg];
		for (a=0;a<indices.length;a++) { fReader.ReadInteger();indices[a] = fReader.ReadInteger(); }
		float proba[][] = null;
		int indicePatronCible[][] = null;
		int sequence[][][] = null;
		InformationAccords information_accords[][] = null;
		int identifiant[] = null;
		int nbrElements = 0;
		
		for (i=0;i<patronViterbis.length;i++) {
			// The stored pattern index is discarded; each pattern takes its read position i as
			// indicePatron.
			fReader.ReadInteger();
			identifiant  =  new int[fReader.ReadInteger()];
			// An empty context is stored as null, so getLongueur returns 0 and
			// toCategorieIdentifiant gives the unconditioned label.
			if (identifiant.length == 0)
				identifiant = null;
			else {
				for (k=0;k<identifiant.length;k++)
					identifiant[k] = fReader.ReadInteger();
			}		
			// All patterns read from one file receive the same indices array instance, so changing
			// one pattern's indicesCatObs in place changes every pattern's.
			patronViterbis[i]=new PatronViterbi(i,indices);

			proba = new float[nbr][];
			indicePatronCible = new int[nbr][];
			sequence          = new int[nbr][][];
			if (with_agreement) information_accords = new InformationAccords[nbr][];
			for (a=0;a<nbr;a++) {
				// Row number written by the writer, skipped because rows are read in order.
				fReader.ReadInteger();
				nbrElements = fReader.ReadInteger();
				proba[a]    = new float[nbrElements]; 
				indicePatronCible[a] = new int[nbrElements];
				sequence[a] = new int[nbrElements][];
				if (with_agreement) information_accords[a] = new InformationAccords[nbrElements];
				
				for (t=0;t<nbrElements;t++) {
					proba[a][t]   = fReader.ReadFloat();
					indicePatronCible[a][t] = fReader.ReadInteger();
					int nbrElMots = fReader.ReadInteger();
					// A length of 0 gives an empty array, so a sequence that was null when written
					// comes back non-null.
					sequence[a][t] = new int[nbrElMots];
					for (k=0;k<nbrElMots;k++)
						sequence[a][t][k] = fReader.ReadInteger();


					if (with_agreement) {
						b = (fReader.ReadInteger() == 1);
						if (!b) {
							information_accords[a][t] = null;
						} else {
							// Agreement arrays are sized from FeaturesDefinition, not from the
							// file, so the number of features must be the same as when the file
							// was written.
							int position_accords[] = new int[FeaturesDefinition.getNbrFeatures()];
							float proba_accords[]   = new float[FeaturesDefinition.getNbrFeatures()];
							for (k=0;k<position_accords.length;k++) {
								position_accords[k] = fReader.ReadInteger();
								proba_accords[k]    = fReader.ReadFloat();
							}//k
							information_accords[a][t] = new InformationAccords(proba_accords,position_accords);
						}//else
					}//if ...with_agreement

				}//t
			}// a
			patronViterbis[i].setIdentifiant(identifiant);
			patronViterbis[i].setProba(proba);
			patronViterbis[i].setIndicePatronCible(indicePatronCible);
			patronViterbis[i].setSequence(sequence);
			if (with_agreement) patronViterbis[i].setInformationAccords(information_accords);
		}//i

		fReader.close();
		
		return patronViterbis;
	}//lireListePatrons
	  
	
	
	
	/**
	 * Counts the categories that have a row, i.e. entries of indicesCatObs other than -1; this is
	 * the nbr used by the writers and the reader.
	 */
	public int calculNbrCategoriesObservees() {
		int i;
		int nbr=0;
		if (indicesCatObs == null)
			return 0;
		for (i=0;i<indicesCatObs.length;i++)
			if (indicesCatObs[i] != -1)
				nbr++;
		return nbr;
	}

    
	/**
	 * Each context category id, including the last, is followed by "|"; e.g. ids N and V give
	 * "N|V|", and an empty context gives "NON-CONDITIONNE".
	 */
	public String toCategorieIdentifiant(CategoriesDefinition categoriesDefinition) {
		int i;
		if (getLongueur() == 0)
			return "NON-CONDITIONNE";
		
		String identifiant = new String();
		for (i=0;i<getLongueur();i++) {
			if (i==getLongueur()-1)
				identifiant += categoriesDefinition.getIdFromGlobalTreeIndex(getIdentifiant()[i])+"|";
			else
				identifiant += categoriesDefinition.getIdFromGlobalTreeIndex(getIdentifiant()[i])+"|";
		}
		return identifiant;
	}
	
	
	/**
	 * Same label as the CategoriesDefinition overload, with ids taken from
	 * calculIdentifiantCategorie.
	 */
	public String toCategorieIdentifiant(DefinitionCategories definitionCategories) {
		int i;
		if (getLongueur() == 0)
			return "NON-CONDITIONNE";
		
		String identifiant = new String();
		for (i=0;i<getLongueur();i++) {
			if (i==getLongueur()-1)
				identifiant += definitionCategories.calculIdentifiantCategorie(getIdentifiant()[i])+"|";
			else
				identifiant += definitionCategories.calculIdentifiantCategorie(getIdentifiant()[i])+"|";
		}
		return identifiant;
	}
	
	
	/**
	 * Total number of categories in the row mapping, observed or not, as opposed to
	 * calculNbrCategoriesObservees.
	 */
	public int getNbrCategories() {
		if (indicesCatObs==null)
			return 0;
		else
			return indicesCatObs.length;
	}
	
	
}//PatronViterbi
