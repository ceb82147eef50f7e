package lpl.tal.category;

public abstract class ImportCategoriesDefinition {

    /**
     * Subclasses share this categories definition, which stays null until setCategoriesDefinition
     * is called.
     */
    public CategoriesDefinition categories_definition;

    public void setCategoriesDefinition(CategoriesDefinition categories_definition) {
        this.categories_definition = categories_definition;
    }

    public CategoriesDefinition getCategoriesDefinition() {
        return categories_definition;
    }
}
