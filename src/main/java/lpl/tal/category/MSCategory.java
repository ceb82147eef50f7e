/*
 * Holds a category index together with a Features value; copy() returns a new MSCategory with the
 * same index and a features.copy(), or null features when none are set.
 */
package lpl.tal.category;

	public class MSCategory extends Category {
	
		public Features features;
	
	//////
	// constructeurs
	
		public MSCategory(int index, Features f) {
			super(index);
			setFeatures(f);
			}
	
	public void setFeatures(Features f) {
		features = f;
		}
		
	public Features getFeatures() {
		return features;
		}

	public MSCategory copy() {
		if(features == null) {
			return new MSCategory(index, null);
			}
		return new MSCategory(index, features.copy());
		}
		
	}
