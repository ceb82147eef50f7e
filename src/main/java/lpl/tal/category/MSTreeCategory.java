/*
 * Pairs a TreeCategory index with a Features value that is set at construction and replaceable
 * through setFeatures.
 */
package lpl.tal.category;

	public class MSTreeCategory extends TreeCategory {
	
		public Features features;
	
	//////
	// constructeurs
	
		public MSTreeCategory(int index, Features f) {
			super(index);
			setFeatures(f);
			}
	
	public void setFeatures(Features f) {
		features = f;
		}
		
	public Features getFeatures() {
		return features;
		}			
		
	}
