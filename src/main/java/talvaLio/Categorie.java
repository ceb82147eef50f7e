package talvaLio;

import java.util.Vector;

public class Categorie
{

    /**
     * Valeur de l'indice si la catégorie n'a pas été trouvée dans le tableau.
     */
    public static final int CAT_NOT_FOUND = -1;

    /**
     * Valeur de l'indice du groupe auquel appartient la catégorie si elle est
     * toute seule
     */
    public static final int NO_GROUP = -1;

    /**
     * Pour le statut, identifiant toujours le status "non observé"
     */
    public static final String NON_OBSERVEE = "nonobs";

    /** Etiquette de la catégorie */
    public String identifiant;

    /**
     * Position de cette catégorie ds le tableau
     */
    public int indice;

    /**
     * Traits caractéristiques suffisants pour pouvoir affirmer que cette
     * catégorie a été observée.
     */
    public String description_regex;

    /** Indique si la catégorie peut être observée ou non */
    public boolean statut;

    /**
     * Indice du groupe auquel appartient la catégorie: si elle n'appartient à
     * aucun groupe, l'index vaut NO_GROUP
     */
    public int indiceGroupe = NO_GROUP;

    public void	setStatut(String stat)
    {
        // Only the exact string "nonobs" makes the category unobservable. Any other value, null
        // included, makes it observable.
        if(NON_OBSERVEE.equals(stat))
            statut = false;
        else
            statut = true;
    }
    public void	setIndice(int index){ indice = index; }
    public int getIndice(){ return indice; }
    /**
     * Décide du statut observé ou non de la catégorie courante
     */
    public boolean isObserved(){ return statut; }

    public void setIdentifiant(String id)
    {
        identifiant = id;
    }

    public String getIdentifiant()
    {
        return identifiant;
    }
    public String getDescription()
    {
        return description_regex;
    }
    public void setDescription(String s_regex)
    {
        description_regex = s_regex;
    }

    /**
     * Cette méthode renvoie true si la chaine fournie en paramètre correspond
     * à la description de la catégorie.
     * il faut que cette chaine corresponde entièrement à l'expression
     * régulière contenue dans Categorie
     */
    public boolean contient(String s_f)
    {
        // String.matches must match the whole string, not a part of it. The description must be
        // set first, because a null pattern throws.
        return s_f.matches(description_regex);
    }

    /**
     * Position d'appartenance de la catégorie dans son groupe
     */
    public void setIndiceGroupe(int g)
    {
        indiceGroupe = g;
    }

    /**
     * Renvoie la position de la catégorie courante ds le groupe contenant
     */
    public int getIndiceGroupe()
    {
        return indiceGroupe;
    }

    /**
     * Cette méthode, statique, renvoie l'index d'une catégorie connaissant son
     * identifiant et le tableau des catégories
     */
    public static int calculIndiceCategorie(Categorie[] c,String id)
    {
        // Returns the array position, not the indice field. The two agree when categories are
        // numbered in list order, as DefCategorieParser does.
        for(int i=0;i<c.length;i++)
        {
            if(id.equals(c[i].getIdentifiant()))
                return i;
        }
        return CAT_NOT_FOUND;
    }

    /**
     * L'inverse de la méthode précédente: j'indique un index de catégorie et
     * il me renvoie l'identifiant de la Catégorie correspondante
     */
    public static String calculIdentifiantCategorie(Categorie[] c,int index)
    {
        // Matches on the indice field rather than on the array position, and returns null when no
        // category has that index.
        for(Categorie cat :c)
            if(index == cat.getIndice())
                return cat.getIdentifiant();
        return null;

    }

    /**
     * Cette méthode renvoie la probabilité à priori associée à l'ensemble des
     * Catégories fournies: la probabilité a priori est une pondération
     * uniforme.
     */
    public static float[] formerObservation(Categorie[] c,Vector s)
    {
        float[] tableau = new float[c.length];
        // s holds category identifiers. Uniform weight over the named categories: 4 identifiers
        // give 0.25 to each of them and 0 elsewhere. An empty s leaves every weight at 0.
        for(int i=0;i<s.size();i++)
        {
            tableau[calculIndiceCategorie(c,(String)s.get(i))] = 1.0f/s.size();
        }
        return tableau;
    }

    /**
     * Pour forger l'observation à partir d'une unique catégorie observée.
     */
    public static float[] formerObservation(Categorie[] c,int index)
    {
        float[] tableau = new float[c.length];
        // A certain observation: 1 at the given index and 0 for every other category.
        tableau[index] = 1;
        return tableau;
    }

    public static float[] formerObservation(DefinitionCategories def,int index)
    {
        float[] tableau = new float[def.getCategories().length];
        // Without a table of observed categories, this behaves like the single-index form.
        // Otherwise the weight is shared evenly over the categories listed for index; three listed
        // give 1/3 each.
        if(def.getCategoriesObservees() == null)
        {
            tableau[index] = 1;
        }
        else
        {
            for(int i=0;i<def.getCategoriesObservees()[index].length;i++)
                tableau[def.getCategoriesObservees()[index][i]] = (float)1/def.getCategoriesObservees()[index].length;
        }
        return tableau;
    }

}
