package lpl.tal.category;

	/**
	 * Base des categories (MSCategory, MSCategoryObs, TreeCategory) : un index,
	 * plat ou global dans l'arbre des categories selon l'appelant.
	 */
	public class Category {
	
		public int index;	// index de la categorie
	
		public Category(int index) {
			this.index = index;
			}
	
		public int getIndex() {
			return index;
			}
	
		public void setIndex(int index) {
			this.index = index;
			}
	}
