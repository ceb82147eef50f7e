/*
 * Keeps a sparse frequency table of category indexes. Each element is an int pair: a category
 * index, then its count. Most constructors tally indexes into a dense array of index_max_value
 * cells, then append the cells that are above zero in ascending index order and add every cell to
 * total_number_of_occurrences. Lookups scan the entries linearly. Other methods derive diversity
 * measures from the counts or build new tables by adding or removing another table's counts.
 * incrementEntry keeps the ascending order that the constructors produce.
 */
package lpl.tal.patterns;

import java.util.Vector;

import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.Category;
import lpl.tal.category.MSTreeCategory;
import lpl.tal.category.TreeCategory;

/**
 * Element [0] is a category index and [1] is its count; index_max_value sizes the dense arrays, so
 * every category index must be below it.
 */
public class CountTable extends Vector<int[]>
{
    
    public static final int CATEGORY_INDEX_NOT_FOUND=-1;
    /**
     * Kept in step with the counts by the constructors and incrementEntry, but a constructor or
     * the merge methods can set it to a value that differs from the sum of the stored counts.
     */
    public int total_number_of_occurrences;
    public int index_max_value;
    
    public CountTable()
    {
        super();
    }
    
    public CountTable(int index_max_value)
    {
        this();
        this.index_max_value=index_max_value;
    }
    
    /**
     * The caller's total replaces the sum computed from discours, so getTotalNumberOfOccurences
     * may then differ from computeTotalNumberOfCategories.
     */
    public CountTable(int[] discours,int index_max_value,int total_nbr_cat)
    {
         this(discours,index_max_value);
         this.total_number_of_occurrences=total_nbr_cat;
    }
        
    /**
     * Every value in discours must lie in 0..index_max_value-1. Example: discours {2,0,2} with
     * index_max_value 3 gives entries {0,1} and {2,2} and a total of 3.
     */
    public CountTable(int[] discours,int index_max_value)
    {
        this.index_max_value=index_max_value;
        int[] l_tab=new int[index_max_value];
        for (int i=0;i<discours.length;i++)
        {
            l_tab[discours[i]]++;
        }
        total_number_of_occurrences=0;
        for (int i=0;i<l_tab.length;i++)
        {
            if (l_tab[i]>0)
                    this.addEntry(i, l_tab[i]);
            total_number_of_occurrences+=l_tab[i];
        }
    }
    
    //taken into account only the indexes on array indexes
    //tab_index=null signifie tous les categories en sequence
    public CountTable(Category[] discours,int[] tab_index,int index_max_value)
    {
        this.index_max_value=index_max_value;
        int[] l_tab=new int[index_max_value];
        int index;
        if (tab_index==null)
            for (int i=0;i<discours.length;i++)
            {
                index=discours[i].index;
                l_tab[index]++;
            }
        else    
            for (int i=0;i<tab_index.length;i++)
            {
                index=discours[tab_index[i]].index;
                l_tab[index]++;
            }
        total_number_of_occurrences=0;
        for (int i=0;i<l_tab.length;i++)
        {
            if (l_tab[i]>0)
                this.addEntry(i, l_tab[i]);
            total_number_of_occurrences+=l_tab[i];
        }
    }

    /**
     * Each element is cast to TreeCategory and counted by getIndex().
     */
    public CountTable(Vector t_categories,int index_max_value)
    {
        this.index_max_value=index_max_value;
        int[] l_tab=new int[index_max_value];
        for (int i=0;i<t_categories.size();i++)
            l_tab[((TreeCategory)t_categories.get(i)).getIndex()]++;
        total_number_of_occurrences=0;
        for (int i=0;i<l_tab.length;i++)
        {
            if (l_tab[i]>0)
                this.addEntry(i, l_tab[i]);
            total_number_of_occurrences+=l_tab[i];
        }
    }

    public CountTable(MSTreeCategory[] categories,int index_max_value)
    {
        this.index_max_value=index_max_value;
        int[] l_tab=new int[index_max_value];
        for (int i=0;i<categories.length;i++)
            l_tab[categories[i].getIndex()]++;
        total_number_of_occurrences=0;
        for (int i=0;i<l_tab.length;i++)
        {
            if (l_tab[i]>0)
                this.addEntry(i, l_tab[i]);
            total_number_of_occurrences+=l_tab[i];
        }
    }
    
    /**
     * tab is read as a dense count array and its length becomes index_max_value; a negative cell
     * adds no entry but still lowers the total.
     */
    public CountTable(int[] tab)
    {
        this.index_max_value=tab.length;
        total_number_of_occurrences=0;
        for (int i=0;i<tab.length;i++)
        {
            if (tab[i]>0)
                this.addEntry(i, tab[i]);
            total_number_of_occurrences+=tab[i];
        }
    }
    
    /**
     * Appends without checking order or duplicates, so callers must supply indexes in ascending
     * order to keep the table sorted.
     */
    private void addEntry(int index,int value)
    {
        int[] l_tab=new int[2];
        l_tab[0]=index;
        l_tab[1]=value;
        super.add(l_tab);
    }
    
    private void insertEntryAt(int position,int index,int value)
    {
        int[] l_tab=new int[2];
        l_tab[0]=index;
        l_tab[1]=value;
        super.insertElementAt(l_tab, position);
    }
    
    public void print()
    {
        for (int i=0;i<this.size();i++)
            System.out.println(this.get(i)[0]+"\t"+this.get(i)[1]);
    
    }
    
    public void print(CategoriesDefinition fdef)
    {
        for (int i=0;i<this.size();i++)
            System.out.println(fdef.toString(this.get(i)[0])+"\t"+this.get(i)[1]);
    
    }

    //return -1 pour couple non present
    public int getNumberOfOccurrences(int index_couple)
    {
        for (int j=0;j<this.size();j++)
        {
            if (this.get(j)[0]==index_couple)
                return this.get(j)[1];
        }
        return -1;
    }
    
    public int getTotalNumberOfOccurences()
    {
        return this.total_number_of_occurrences;
    }

    /**
     * Recomputes the sum from the stored entries, so cells dropped at build time (zero or
     * negative) are not included, unlike the stored total.
     */
    public int computeTotalNumberOfCategories()
    {
        int l_total=0;
        for (int j=0;j<this.size();j++)
            l_total+=this.get(j)[1];
        return l_total;
    }
    
    //total^2 / somme des carres des effectifs
    public float computeEffectiveNumberOfDifferentCategories()
    {
        float l_total=0,l_sum_carre=0;
        
        for (int i=0;i<this.size();i++)    
        {         
            l_sum_carre+=this.get(i)[1]*this.get(i)[1];
            l_total+=this.get(i)[1];        
        }
            
        return (l_total*l_total)/l_sum_carre;
    }    

    //somme des carres des effectifs / total
    public float computeEffectiveInformationRatio()
    {
        float l_total=0,l_sum_carre=0;
        
        for (int i=0;i<this.size();i++)     
        {
            l_sum_carre+=this.get(i)[1]*this.get(i)[1];
            l_total+=this.get(i)[1];        
        }
        
        return l_sum_carre/l_total;
    } 

    /**
     * Subtracts per category through a dense array sized by this table. Categories whose result is
     * zero or below are dropped and do not count toward the new total. Example: {1:3, 4:1} minus
     * {1:1, 4:2} gives {1:2} with a total of 2. Neither input is changed.
     */
    public CountTable removeObservations(CountTable counts)
    {
        int[] l_tab=new int[index_max_value];
        
        for (int i=0;i<this.size();i++)
            l_tab[this.get(i)[0]]=this.get(i)[1];
        for (int i=0;i<counts.size();i++)
        {
           l_tab[counts.get(i)[0]]-=counts.get(i)[1];
        }
        
        CountTable nvelles_obs=new CountTable(this.index_max_value);
        for (int i=0;i<l_tab.length;i++)
            if (l_tab[i]>0)
            {
                nvelles_obs.addEntry(i, l_tab[i]);    
                nvelles_obs.total_number_of_occurrences+=l_tab[i];
            }
        
        return nvelles_obs;
    }

    /**
     * Adds the two tables cell by cell into a new table. Unlike removeObservations, the total adds
     * every cell. Example: {0:1} plus {0:2, 2:1} gives {0:3, 2:1} with a total of 4.
     */
    public CountTable addObservations(CountTable counts)
    {
        int[] l_tab=new int[index_max_value];
        
        for (int i=0;i<this.size();i++)
            l_tab[this.get(i)[0]]=this.get(i)[1];
        for (int i=0;i<counts.size();i++)
        {
           l_tab[counts.get(i)[0]]+=counts.get(i)[1];
        }
        
        CountTable nvelles_obs=new CountTable(this.index_max_value);
        for (int i=0;i<l_tab.length;i++)
        {
            if (l_tab[i]>0)
                nvelles_obs.addEntry(i, l_tab[i]);
            
            nvelles_obs.total_number_of_occurrences+=l_tab[i];
        }
        
        return nvelles_obs;
    }

    // a utiliser vis-a-vis du searchCategorie dont on ne connait pas la position
    public int getCategoryIndex(int index)
    {
        return this.get(index)[0];    
    }

    // a utiliser vis-a-vis du searchCategorie dont on ne connait pas la position
    public int getCategoryCount(int index)
    {
        return this.get(index)[1];    
    }
    
    /**
     * Returns the position of the entry for category_index, for use with getCategoryIndex and
     * getCategoryCount, or CATEGORY_INDEX_NOT_FOUND.
     */
    public int searchForCategoryIndex(int category_index)
    {
        for (int j=0;j<this.size();j++)
        {
            if (this.get(j)[0]==category_index)
                return j;
        }
        return CATEGORY_INDEX_NOT_FOUND;    
    }
    
    // a utiliser vis-a-vis du searchCategorie dont on ne connait pas la position
    public float getFloatCategoryCount(int index)
    {
        return this.get(index)[1];    
    }
    public void incrementEntry(int idx)
    {
            incrementEntry(idx,1);
    }
     
    /**
     * Stops at the first entry whose category index is at least idx. An equal entry gets step
     * added, a larger one has a new entry inserted before it, and if there is none the new entry
     * is appended, so a sorted table stays sorted. Example: entries for 1 and 5, then
     * incrementEntry(3, 2) inserts {3, 2} at position 1. The total grows by step in every branch.
     */
    public void incrementEntry(int idx,int step)
    {
        int i;
        if (this.size()==0)
        {
            this.addEntry(idx,step);
            total_number_of_occurrences+=step;
            return;
        }
        for (i=0;i<this.size();i++)
            if (this.get(i)[0]>=idx)
                break;    
        if (i==this.size())
            this.addEntry(idx,step);
        else
            // de base dans le tableau
            if (this.get(i)[0]==idx)
                this.get(i)[1]+=step;
            // hors du tableau en i
            else
                this.insertEntryAt(i,idx,step);
        
        total_number_of_occurrences+=step;
    }


}
