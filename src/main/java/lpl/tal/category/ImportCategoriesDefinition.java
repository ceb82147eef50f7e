package lpl.tal.category;

public abstract class ImportCategoriesDefinition {

    /**
     * Each instance holds its own categories definition, which stays null until
     * setCategoriesDefinition is called on it.
     */
    public CategoriesDefinition categories_definition;

    public void setCategoriesDefinition(CategoriesDefinition categories_definition) {
        this.categories_definition = categories_definition;
    }

    public CategoriesDefinition getCategoriesDefinition() {
        return categories_definition;
    }
}
