/*
 * Wraps any object with a list of weighted morphosyntax labels. Adding a label that is already
 * present updates its existing entry instead of adding a duplicate. getMorphosyntax returns the
 * label with the highest weight. POSTaggedObject adds a POS tag and an index that pins one label
 * as the best, which overrides the maximum; it can also share the weight list of a wrapped object
 * that already has labels.
 */
package fr.lordania.token;

import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjectImpl;
import fr.lordania.tools.WeightedObjects;

import java.util.ArrayList;
import java.util.List;

public class MorphosyntaxedObject<T> implements Token.Morphosyntaxed {

	public MorphosyntaxedObject(T object) {
		this.object = object;
	}
	
	public MorphosyntaxedObject(T object,List<WeightedObject<String>> morphosyntaxWeights) {
		this.object = object;
		this.morphosyntaxWeights = morphosyntaxWeights;
	}

	protected T object;
	
	/**
	 * May stay null until a getter or adder creates it lazily; hasMorphosyntax reports false both
	 * when it is null and when it is empty.
	 */
	protected List<WeightedObject<String>> morphosyntaxWeights;

	@Override
	public boolean hasMorphosyntax() {		return morphosyntaxWeights!=null && (! morphosyntaxWeights.isEmpty());	}

	@Override
	public String getMorphosyntax() {
		WeightedObject<? extends String> max=WeightedObjects.searchMax(morphosyntaxWeights, null);
		return max==null?null:max.object();
	}
	
	@Override
	public List<WeightedObject<String>> getMorphosyntaxWeights() {
		if(morphosyntaxWeights==null) morphosyntaxWeights=new ArrayList<>();
		return morphosyntaxWeights;
	}

	@Override
	public void addMorphosyntax(String morphosyntax,int weight) {
		List<WeightedObject<String>> msw=getMorphosyntaxWeights();
		// For example, adding "NOM" with 2 and then "NOM" with 3 leaves a single entry, which is
		// passed to WeightedObjects.increment with 3 rather than added a second time.
		int idx=WeightedObjects.searchObjectIndex(msw, morphosyntax);
		if(idx<0) {
			msw.add(new WeightedObjectImpl(morphosyntax,weight));
		} else {
			WeightedObjects.increment(msw.get(idx),weight);
		}
	}
	
	@Override
	public void addMorphosyntax(String morphosyntax,double weight) {
		List<WeightedObject<String>> msw=getMorphosyntaxWeights();
		int idx=WeightedObjects.searchObjectIndex(msw, morphosyntax);
		if(idx<0) {
			msw.add(new WeightedObjectImpl(morphosyntax,weight));
		} else {
			WeightedObjects.increment(msw.get(idx),weight);
		}
	}

	@Override
	public void clearMorphosyntaxWeights() {		getMorphosyntaxWeights().clear();	}
	
	public T getObject() { return object; }
	
	public static class POSTaggedObject<T> extends MorphosyntaxedObject<T> implements Token.POSTagged {
		public POSTaggedObject(T object) {
			super(object);
			// The wrapped object's list is assigned, not copied, so later additions or clearing
			// through either object affect both; without existing labels, this object keeps its
			// own list.
			if(object instanceof Token.Morphosyntaxed && ((Token.Morphosyntaxed) object).hasMorphosyntax()) {
				morphosyntaxWeights=((Token.Morphosyntaxed) object).getMorphosyntaxWeights();
			}
		}
		
		protected String POSTag=null;
		
		/**
		 * Index into the weights list, with -1 meaning none chosen and falling back to the highest
		 * weight. It is reset when the list is cleared through clearMorphosyntaxWeights, but not
		 * when it is reordered.
		 */
		protected int bestMorphosyntaxedIdx=-1;
		
		@Override
		public void clearMorphosyntaxWeights() {
			super.clearMorphosyntaxWeights();
			bestMorphosyntaxedIdx=-1;
		}
		
		@Override
		public void setBestMorphosyntax(String morphosyntax) {
			List<WeightedObject<String>> msw=getMorphosyntaxWeights();
			bestMorphosyntaxedIdx=WeightedObjects.searchObjectIndex(msw,morphosyntax);
			if(bestMorphosyntaxedIdx<0) {
				addMorphosyntax(morphosyntax, 0);
				bestMorphosyntaxedIdx=WeightedObjects.searchObjectIndex(msw,morphosyntax);
			}
		}
		
		@Override
		public String getMorphosyntax() {
			List<WeightedObject<String>> msw=getMorphosyntaxWeights();
			// A pinned index wins over the weights: with "NOM" at weight 5 and "VER" pinned at
			// weight 1, "VER" is returned.
			WeightedObject<? extends String> max=bestMorphosyntaxedIdx>=0?msw.get(bestMorphosyntaxedIdx):WeightedObjects.searchMax(msw, null);
			return max==null?null:max.object();
		}

		@Override
		public void setPOSTag(String postag) {
			POSTag=postag;
			// A POS tag selects the best label only when none is pinned yet. If the tag is not in
			// the list, the search result stays negative and the highest weight is still used.
			if(bestMorphosyntaxedIdx<0) {
				bestMorphosyntaxedIdx=WeightedObjects.searchObjectIndex(getMorphosyntaxWeights(),postag);
			}
		}

		@Override
		public String getPOSTag() {return POSTag; }

		@Override
		public boolean hasPOSTag() {return POSTag!=null;	}
	}
}
