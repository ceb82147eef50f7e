package lpl.ml.category;

/**
 * Base for objects sharing one CategoriesDefinition. setCategoriesDefinition stores the reference,
 * so every holder sees the same object and its later changes.
 */
public abstract class ImportCategoriesDefinition {
    
    /** Reference to the main categories definition object used by the application. */
    public CategoriesDefinition categories_definition;
    
    /** Sets the pointer to the categories definition object. */
    public void setCategoriesDefinition( CategoriesDefinition categories_definition ){
        this.categories_definition = categories_definition;
    }

    /** Returns the reference to the categories definition object embedded in this object. */
    public CategoriesDefinition getCategoriesDefinition(){
        return categories_definition;
    }

}
