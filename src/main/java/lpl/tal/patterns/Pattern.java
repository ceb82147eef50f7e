/*
 * Extends lpl.ml.patterns.Pattern with data for a category sequence model. That data is the
 * pattern_id history of category indexes, the probability of each next category, a per-category
 * array of following-pattern indexes, counts, confidence bounds and optional agreement tables. A
 * null pattern_id stands for the unconditioned pattern. Static helpers build identifiers by
 * putting a category before or after an existing pattern. Instance tests compare identifiers from
 * their right-hand ends. ecrireListePatrons and lireListePatrons write and read a whole pattern
 * list in one matching field order. The entropy and confidence methods need proba, tabOccurrences
 * and nbrOccurrences to be set first.
 */
package lpl.tal.patterns;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.FeaturesDefinition;

import talvaLio.Categorie;
import talvaLio.InformationAccords;
import talvaLio.TableAccords;
import talvaLio.TableProba;

import statistiques.Binomiale;

/**Patron possede des informations complementaires par rapport
 * a la classe Pattern du package lpl.ml.patterns. */

public class Pattern  extends lpl.ml.patterns.Pattern
{

    public static final int I_NON_CONDITIONNE=0;
    public static final int INDICE_TABLE_PROBA_NULL=-1;
    /**
     * Indexed by category index; its length is the number of categories used by the entropy
     * methods and the file layout.
     */
    public float[] proba; /**probabilites d'apparition d'une categorie a la suite du
    patron etudie*/
    public int[] tabOccurrences; /**Nombre d'occurrences de chaque categorie a la suite du patron etudie*/
    /**
     * Holds one int per category, written and read alongside proba in the pattern file.
     */
    public int[] indicePatronSuivant;
    /**
     * Stays INDICE_TABLE_PROBA_NULL until set, and in that case getTabOccurrences(Vector) returns
     * null.
     */
    public int indiceTableProba=INDICE_TABLE_PROBA_NULL; /**Index de la table de probabilites associee*/
    public float probaOccupation;
    public float[] CIinf,CIsup;
    public double risque;
    public  int nbrOccurrences;
    public boolean laisserZeros=false;
    public TableAccords table_accords;
    
    /**
     * table_index goes to the superclass; suffix_tree_type is stored in the inherited field.
     */
    public Pattern(int[] pattern_id,int table_index,int suffix_tree_type)
    {
        super(pattern_id,table_index);
        this.suffix_tree_type=suffix_tree_type;
    }


    public void setIdentifiant(int[] identifier)
    {
        this.pattern_id=identifier;
    }
    
    public void setTableAccords(TableAccords accords)
    {
        this.table_accords=accords;
    }
    
    public void setNbrOccurrences(int nbr)
    {
        this.nbrOccurrences=nbr;
    }
    
    public void setProbaOccupation(float proba)
    {
        this.probaOccupation=proba;
    }
    
    public float getProbaOccupation()
    {
        return probaOccupation;
    }
    public void setRisque(double r)
    {
        risque=r;
    }
    public double getRisque()
    {
        return risque;
    }
    public int[] getTabOccurrences()
    {
        return tabOccurrences;
    }
    /**
     * Returns the occurrences of the TableProba held at indiceTableProba in allProba, not this
     * pattern's own tabOccurrences.
     */
    public int[] getTabOccurrences(Vector allProba)
    {
        if (indiceTableProba==INDICE_TABLE_PROBA_NULL)
            return null;
        return ((TableProba) allProba.get(indiceTableProba)).getTabOccurrences();
    }
    
    public int getIndiceTableProba()
    {
        return indiceTableProba;
    }
    
    public int getSuffixTreeType()
    {
        return suffix_tree_type;
    }
    
    public void setSuffixTreeType(int s)
    {
        suffix_tree_type=s;
    }
    
    public void setIndiceTableProba(int i)
    {
        indiceTableProba=i;
    }
    
    /**
     * Returns -1 for the unconditioned pattern.
     */
    public int getPatternIdFirstCategoryIndex()
    {
        if (pattern_id==null)
            return -1;
        return pattern_id[0];
    }
    public int getNbrOccurrences()
    {
        return nbrOccurrences;
    }
    
    public float[] getCIinf()
    {
        return CIinf;
    }    
    
    public float[] getCIsup()
    {
        return CIsup;
    } 
    
    public void setIndicePatronSuivant(int[] indices)
    {
        indicePatronSuivant=indices;
    }
    
    /**
     * Every category is followed by "|": {3,7} gives "<3|7|", and a null identifier gives "<|".
     */
    public String getStringIdentifiant()
    {
        if (pattern_id==null)
            return new String("<|");
        String l=new String("<");
        for (int i=0;i<pattern_id.length;i++)
            l+=pattern_id[i]+"|";
        return l;    
    }

    /**
     * Same layout, with each index converted by Categorie.calculIdentifiantCategorie against cats.
     */
    public String getStringIdentifiant(Categorie[] cats)
    {
        if (pattern_id==null)
            return new String("<|");
        String l=new String("<");
        for (int i=0;i<pattern_id.length;i++)
            l+=Categorie.calculIdentifiantCategorie(cats,pattern_id[i])+"|";
        return l;    
    }

    //retourne 0 si non conditionnel
    public int getLength()
    {
        if (pattern_id==null)
            return 0;
        else
            return pattern_id.length;
    }
    
    public float[] getProba()
    {
        return proba;
    }
    
    public float getProba(int i)
    {
        return proba[i];
    }
    
    public void setProba(float[] proba)
    {
        this.proba=proba;
    }
    
    public void setTabOccurrences(int[] t)
    {
        tabOccurrences=t;
    }

    public void setTableIndex(int i)
    {
        table_index=i;
    }
    
    public int getTableIndex()
    {
        return table_index;
    }
    
    public int[] getIndicePatronSuivant()
    {
        return indicePatronSuivant;
    }
    
    public int getIndicePatronSuivant(int i)
    {
        return indicePatronSuivant[i];
    }
    
    /**
     * True only for an identifier of exactly one category; the unconditioned pattern is not one.
     */
    public static boolean isMonogramme(Pattern patron)
    {
        if (patron.getPatternId()==null || patron.getPatternId().length!=1)
            return false;
        else
            return true;
    }

    /**
     * Returns the position of the one-category pattern equal to index_monogramme, and falls back
     * to 0 when none matches.
     */
    public static int calculMonogrammeAssocie(Pattern[] lesPatrons,int index_monogramme)
    {
        for (int i=0;i<lesPatrons.length;i++)
            if (lesPatrons[i].getPatternId()!=null && lesPatrons[i].getPatternId().length==1 && lesPatrons[i].getPatternId()[0]==index_monogramme)
                return i;        
        return 0;            
    }
    
    // identifiant du patron suivi de index
    public static int[] formerIdentifiant(Pattern patron, int index)
    {
        if (patron==null || patron.getPatternId()==null)
        {
            int[] l=new int[1];
            l[0]=index;
            return l;
        }
        int[] identifiant_patron=new int[patron.getPatternId().length+1];
        for (int k=0;k<patron.getPatternId().length;k++)
            identifiant_patron[k]=patron.getPatternId()[k];
        identifiant_patron[identifiant_patron.length-1]=index;
        return identifiant_patron;
    } 

    // index suivi de l'identifiant du patron
    public static int[] formsSuffix(int index, Pattern patron)
    {
        if (patron==null || patron.getPatternId()==null)
        {
            int[] l=new int[1];
            l[0]=index;
            return l;
        }
        int[] identifiant_patron=new int[patron.getPatternId().length+1];
        identifiant_patron[0]=index;
        for (int k=0;k<patron.getPatternId().length;k++)
            identifiant_patron[k+1]=patron.getPatternId()[k];
        return identifiant_patron;
    } 

    // identifiant du patron suivi de index
    public static int[] formsPrefix(Pattern patron, int index)
    {
        if (patron==null || patron.getPatternId()==null)
        {
            int[] l=new int[1];
            l[0]=index;
            return l;
        }
        int[] identifiant_patron=new int[patron.getPatternId().length+1];
        for (int k=0;k<patron.getPatternId().length;k++)
            identifiant_patron[k]=patron.getPatternId()[k];
        identifiant_patron[patron.getPatternId().length]=index;        
        return identifiant_patron;    
    }

    /**
     * @param identifiant Sequence de categories en relation retrograde (histoire)
     * @return vrai si l'identifiant est identique a celui du patron
     */
    public boolean memeIdentifiant(int[] identifiant)
    {
        if (pattern_id==null)
            if (identifiant==null)
                return true;
            else
                return false;
        
        if (identifiant==null)
            return false;

            
        if (identifiant.length!=pattern_id.length)
            return false;
        for (int i=0;i<pattern_id.length;i++)
            if (pattern_id[pattern_id.length-1-i]!=identifiant[identifiant.length-1-i])
                return false;
        return true;
    }
    
    /**
     * True when identifiant ends with index_cat and the categories before it match the right end
     * of pattern_id. With pattern {4,2} and index_cat 9, the identifiers {9}, {2,9} and {4,2,9}
     * match, while {5,2,9} does not. identifiant must be non-null and non-empty.
     */
    public boolean plusCatEndsWith(int index_cat,int[] identifiant)
    {
        if (index_cat!=identifiant[identifiant.length-1])
            return false;
        
        if (pattern_id==null)
        {
            if (identifiant.length==1 && identifiant[0]==index_cat)
                return true;
            else 
                return false;
        }
        
        // An identifiant longer than pattern_id plus one category cannot match.
        if (pattern_id.length+1<identifiant.length)
            return false;
        
        for (int i=0;i<identifiant.length-1;i++)
            if (pattern_id[pattern_id.length-1-i]!=identifiant[identifiant.length-2-i])
                return false;
        return true;    
    }

    /**
     * @return vrai si le patron appelant l'objet est la branchaison droite du patron spécifié
     * et donc qu'il est le référentiel du patron spécifié. La propriété peut être appliquée aux monogrammes.
     * Un patron avec la partie gauche non définie est forcément le référentiel des autres patrons.
     */
    public boolean isReferent(Pattern patron)
    {
        if (pattern_id==null)
            return true;
        int[] patron_identifiant=patron.getPatternId();
        if (patron_identifiant==null)
            return false; // "BABA" ne peut etre un branchement a droite de non-conditionnel
        if (patron_identifiant.length<=pattern_id.length)
            return false;
        for (int i=0;i<pattern_id.length;i++)
            if (pattern_id[pattern_id.length-1-i]!=patron_identifiant[patron_identifiant.length-1-i])
                return false;
        return true;            
    }

    /**
     * Same suffix test as isReferent(Pattern), applied to a raw identifier.
     */
    public boolean isReferent(int[] identifiant)
    {
        if (pattern_id==null)
            return true;
        if (identifiant==null)
            return false;
        
        if (identifiant.length<=pattern_id.length)
            return false;
        for (int i=0;i<pattern_id.length;i++)
            if (pattern_id[pattern_id.length-1-i]!=identifiant[identifiant.length-1-i])
                return false;
        return true;            
    }

    
    
    /**
     * Example: {3,7} gives "3\t7|".
     */
    public String toStringIdentifiant()
    {
        if (getLength()==0)
            return "NON-CONDITIONNE";
        String s=new String();
        for (int i=0;i<getLength();i++)
            if (i==getLength()-1)
                s=s+getPatternId()[i]+"|";
            else
                s=s+getPatternId()[i]+"\t";
        return s;            
    }

    /**
     * Produces three lines: the length followed by the identifier, then the probabilities, then
     * the following-pattern indexes. proba and indicePatronSuivant must be non-null.
     */
    public String toString()
    {
        String s=new String();
        if (getLength()==0)
            s=s+ getLength()+"\n";
        else
            s=s+ getLength()+"\t";
        for (int i=0;i<getLength();i++)
            if (i==getLength()-1)
                s=s+getPatternId()[i]+"\n";
            else
                s=s+getPatternId()[i]+"\t";

        for (int i=0;i<getProba().length;i++)
            if (i==getProba().length-1)
                s=s+getProba()[i]+"\n";
            else
                s=s+getProba()[i]+"\t";

        for (int i=0;i<getIndicePatronSuivant().length;i++)
            if (i==getIndicePatronSuivant().length-1)
                s=s+getIndicePatronSuivant()[i]+"\n";
            else
                s=s+getIndicePatronSuivant()[i]+"\t";
                
        return s;            
    }



    /**
     * The list must be non-empty, since the category count comes from the first pattern's proba.
     * The first line holds the pattern count and category count. Each pattern then gets a line
     * with occurrences, occupation probability, length and identifier, a line of probabilities,
     * and a line of following-pattern indexes. Patterns with a table_accords add its agreement
     * count, then one line per filled category: k followed by position and probability pairs.
     */
    public static void ecrireListePatrons(File dir,String nom,Vector lesPatrons)
    {
        FileWriter bf=new FileWriter(0,dir,nom); 
        int nbr_categories=((Pattern) lesPatrons.get(0)).getProba().length;
        
        Pattern tmp_pattern;
        bf.WriteInteger(lesPatrons.size());
        bf.WritelnInteger(nbr_categories);
        for (int i=0;i<lesPatrons.size();i++)
        {
            tmp_pattern=(Pattern) lesPatrons.get(i);
            bf.WriteInteger(tmp_pattern.getNbrOccurrences());
            bf.WriteFloat(tmp_pattern.getProbaOccupation());
            bf.WriteInteger(tmp_pattern.getLength());
            for (int j=0;j<tmp_pattern.getLength();j++)
                bf.WriteInteger((tmp_pattern.getPatternId())[j]);
            bf.WriteEOL();
            for (int j=0;j<nbr_categories;j++)
                bf.WriteFloat(tmp_pattern.getProba()[j]);
            bf.WriteEOL();     
            for (int j=0;j<nbr_categories;j++)
                bf.WriteInteger(tmp_pattern.getIndicePatronSuivant()[j]);
            bf.WriteEOL();


            if (tmp_pattern.table_accords!=null)
            {
                bf.WriteInteger(tmp_pattern.table_accords.calculNbrAccords());
                bf.WriteEOL();
                for (int k=0;k<nbr_categories;k++)
                    if (tmp_pattern.table_accords.informations[k]!=null)
                    {
                        bf.WriteInteger(k);
                        for (int j=0;j<tmp_pattern.table_accords.informations[k].proba_accords.length;j++)
                        {
                            bf.WriteInteger(tmp_pattern.table_accords.informations[k].position_accords[j]);
                            bf.WriteFloat(tmp_pattern.table_accords.informations[k].proba_accords[j]);
                        }
                        bf.WriteEOL();
                    }    
            }    
        }        
        bf.close();
    }


    
    /**
     * Reads without agreement blocks.
     */
    public static Pattern[] lireListePatrons(File dir,String nom)
    {
        return lireListePatrons(dir,nom,false);
    }

    /**
     * Reads the layout written by ecrireListePatrons. Each pattern gets its array position as
     * table_index and suffix tree type 0. With avec_accords, an agreement count is expected after
     * every pattern, and each entry must hold FeaturesDefinition.getNbrFeatures() pairs. The
     * finally block closes the reader even when reading throws.
     */
    public static Pattern[] lireListePatrons(File dir,String nom,boolean avec_accords)
    {
        FileReader bf=new FileReader(0,dir,nom);    
        try
        {
            Pattern[] tab_patron=new Pattern[bf.ReadInteger()];
            int[] occ;
            int[] identifiant;
            float[] proba;
            int k;
            TableAccords tmp_table_accords;
            int nbr_accords;
            int nbr_categories=bf.ReadInteger();
            for (int i=0;i<tab_patron.length;i++)
            {
                int nbrOcc=bf.ReadInteger();
                float aProbaOccupation=bf.ReadFloat();

                // A stored length of 0 maps back to null, so the read pattern is treated as
                // unconditioned.
                identifiant=new int[bf.ReadInteger()];
                if (identifiant.length==0)
                    identifiant=null;
                else
                    for (int j=0;j<identifiant.length;j++)
                        identifiant[j]=bf.ReadInteger();
                proba=new float[nbr_categories];
                for (int j=0;j<proba.length;j++)
                    proba[j]=bf.ReadFloat();
                // These ints become indicePatronSuivant; tabOccurrences is not restored.
                occ=new int[nbr_categories];
                for (int j=0;j<occ.length;j++)
                    occ[j]=bf.ReadInteger();
                tab_patron[i]=new Pattern(identifiant,i,0);
                tab_patron[i].setProba(proba);
                tab_patron[i].setIndicePatronSuivant(occ);
                tab_patron[i].setNbrOccurrences(nbrOcc);
                tab_patron[i].setProbaOccupation(aProbaOccupation);

                if (avec_accords)
                {

                    tmp_table_accords=new TableAccords(nbr_categories);
                    nbr_accords=bf.ReadInteger();    
                    if (nbr_accords>0)
                    {
                        for (int j=0;j<nbr_accords;j++)
                        {
                            int num=bf.ReadInteger();
                            float[] prob=new float[FeaturesDefinition.getNbrFeatures()];
                            int[] pos=new int[FeaturesDefinition.getNbrFeatures()];
                            for (k=0;k< prob.length;k++)
                            {
                                pos[k]=bf.ReadInteger();
                                prob[k]=bf.ReadFloat();
                            }
                            tmp_table_accords.informations[num]=new InformationAccords();
                            tmp_table_accords.informations[num].position_accords=pos;
                            tmp_table_accords.informations[num].proba_accords=prob;
                        }
                    }
                    tab_patron[i].setTableAccords(tmp_table_accords);
                }    
            }
            return tab_patron;
        }
        finally
        {
            bf.close();
        }
    }


    /**
     * Takes the count from the first pattern and returns 0 for a null or empty array.
     */
    public static int getNbrCategories(Pattern[] lesPatrons)
    {
        if (lesPatrons==null || lesPatrons.length==0)
            return 0;
        else
            return lesPatrons[0].getProba().length;    
    }
    

    public int getNbrCategories()
    {
        return getProba().length;    
    }

    /**
     * Shannon entropy in natural log units, skipping zero probabilities. Example: {0.5,0.5} gives
     * ln 2, about 0.693.
     */
    public float calculEntropie()
    {
        float l=0;
        for (int i=0;i<getNbrCategories();i++)
            if (proba[i]!=0)
                l+=-proba[i]*(float) Math.log(proba[i]);
        return l;        
    }

    /**
     * Compares with exact float equality, and autre needs at least as many categories as this
     * pattern.
     */
    public boolean memeDistributionObservation(Pattern autre)
    {
            for (int k=0;k<this.getNbrCategories();k++)
            {    
                if (this.proba[k]!=autre.getProba(k))
                    return false;
            }    
        return true;
    }

    /**
     * Dividing by ln of the category count makes a uniform distribution score 1; with a single
     * category the divisor is 0.
     */
    public float calculEntropieNormalisee()
    {
        return calculEntropie()/(float) Math.log(getNbrCategories());
    }

    
    public float calculEntropieMaximale()
    {
        return (float) Math.log(getNbrCategories());    
    }

    /**
     * For each category, takes the lower and upper bounds from Binomiale using total
     * nbrOccurrences and that category's count in tabOccurrences.
     */
    public void calculCIproba(double alpha1,double alpha2)
    {
        CIinf=new float[getNbrCategories()];
        CIsup=new float[getNbrCategories()];
        for (int i=0;i<getNbrCategories();i++)
        {
            CIinf[i]=(float) Binomiale.confidenceLevelLeft(nbrOccurrences,tabOccurrences[i],alpha1,alpha2);
            CIsup[i]=(float) Binomiale.confidenceLevelRight(nbrOccurrences,tabOccurrences[i],alpha1,alpha2);
        }    
    }
    public boolean laisserZeros()
    {
        return laisserZeros;
    }
    
    public void setLaisserZeros(boolean b)
    {
        laisserZeros=b;
    }




}
