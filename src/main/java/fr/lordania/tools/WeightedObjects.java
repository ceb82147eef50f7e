package fr.lordania.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Static helpers for searching, ordering and updating weighted objects, and a fixed one-element
 * list.
 */
public class WeightedObjects {
	
	/**
	 * Search the maximum of the specified list of weighted objects.
	 * If weightedObjects list is null, return null, else return the max object.
	 * If exaequo is not null, clear the content and store all maximum weighted objects inside.
	 * @param weightedObjects
	 * @param exaequo
	 * @return max object (null if weighted objects list is null or empty)
	 */
	public static <T> WeightedObject<? extends T> searchMax(Iterable<? extends WeightedObject<? extends T>> weightedObjects, Collection<WeightedObject<? extends T>> exaequo) {
		// The collection is cleared before the null and empty checks, so it is emptied even when
		// null is returned.
		if (exaequo != null) exaequo.clear();
		if (weightedObjects == null) return null;
		Iterator<? extends WeightedObject<? extends T>> it = weightedObjects.iterator();
		if (!it.hasNext()) return null;
		WeightedObject<? extends T> max = it.next();
		if (exaequo != null) exaequo.add(max);
		while (it.hasNext()) {
			WeightedObject<? extends T> next = it.next();
			int compare = max.compareTo(next);
			// A tie does not replace the current maximum, so the first maximal element in
			// iteration order is returned and all tied ones are collected in that order; for
			// weights 3, 5, 5 the first 5 is returned and two elements are collected.
			if (compare < 0) {
				max = next;
				if (exaequo != null) {
					exaequo.clear();
					exaequo.add(max);
				}
			} else if (compare == 0) {
				if (exaequo != null) exaequo.add(next);
			}
		}
		return max;
	}
	
	/**
	 * Search the minimum of the specified list of weighted objects.
	 * If weightedObjects list is null, return null, else return the min object.
	 * If exaequo is not null, clear the content and store all minimum weighted objects inside.
	 * @param weightedObjects
	 * @param exaequo
	 * @return min object (null if weighted objects list is null or empty)
	 */
	public static <T> WeightedObject<? extends T> searchMin(Iterable<? extends WeightedObject<? extends T>> weightedObjects, Collection<WeightedObject<? extends T>> exaequo) {
		if (exaequo != null) exaequo.clear();
		if (weightedObjects == null) return null;
		Iterator<? extends WeightedObject<? extends T>> it = weightedObjects.iterator();
		if (!it.hasNext()) return null;
		WeightedObject<? extends T> min = it.next();
		if (exaequo != null) exaequo.add(min);
		while (it.hasNext()) {
			WeightedObject<? extends T> next = it.next();
			int compare = min.compareTo(next);
			// A tie keeps the first minimal element found; ties are collected in iteration order.
			if (compare > 0) {
				min = next;
				if (exaequo != null) {
					exaequo.clear();
					exaequo.add(min);
				}
			} else if (compare == 0) {
				if (exaequo != null) exaequo.add(next);
			}
		}
		return min;
	}
	
	static public Comparator<WeightedObject<?>> NATURAL_ORDER = new Comparator<WeightedObject<?>>() {
		@Override
		public int compare(WeightedObject<?> o1, WeightedObject<?> o2) {
			return o1.compareTo(o2);
		}
	};
	
	static public Comparator<WeightedObject<?>> REVERSE_ORDER = new Comparator<WeightedObject<?>>() {
		@Override
		public int compare(WeightedObject<?> o1, WeightedObject<?> o2) {
			// Arguments are swapped rather than negating the result, which would overflow for
			// Integer.MIN_VALUE.
			return o2.compareTo(o1);
		}
	};
	
	/**
	 * Compute the index of the specified object in the specified list, if this object exist in the list.
	 * @param weightedObjects 
	 * @param object
	 * @return index of the specified object in the list, or -1 is this object is not in the list
	 */
	public static <T> int searchObjectIndex(Iterable<? extends WeightedObject<? extends T>> weightedObjects, T object) {
		if (weightedObjects == null) return -1;
		Iterator<? extends WeightedObject<? extends T>> it = weightedObjects.iterator();
		// Starts at -1 so the increment before the test gives 0 for the first element.
		int index = -1;
		while (it.hasNext()) {
			WeightedObject<? extends T> next = it.next();
			index++;
			// Matching uses equals on the wrapped object, not on the weighted object.
			if (next.object().equals(object)) return index;
		}
		return -1;
	}
	
	public static <T> WeightedObject<? extends T> searchObject(Iterable<? extends WeightedObject<? extends T>> weightedObjects, T object) {
		if (weightedObjects == null) return null;
		for (WeightedObject<? extends T> next : weightedObjects) {
			if (next.object().equals(object)) return next;
		}
		return null;
	}
	
	// Integer weights stay integers when both sides are Integer, otherwise the sum is a double
	public static <T> void increment(WeightedObject<T> wo, Number weight) {
		// A null or zero increment returns early so the stored weight keeps its type: an Integer
		// weight stays Integer even when a Double 0.0 is passed.
		if (weight==null||weight.doubleValue()==0.) return;
		Number w = wo.weight();
		// Only Integer plus Integer stays integral, for example 2 + 3 gives Integer 5, while
		// Integer 2 + Double 0.5 gives Double 2.5.
		if (w instanceof Integer && weight instanceof Integer) w = w.intValue()+weight.intValue();
		else w = w.doubleValue()+weight.doubleValue();
		wo.setWeight(w);
	}
	
	public static <T> Iterator<T> objectIterator(final Iterable<? extends WeightedObject<? extends T>> weightedObjects) {
		return new Iterator<T>() {
			final Iterator<? extends WeightedObject<? extends T>> listIterator = weightedObjects.iterator();
			@Override
			public boolean hasNext() {
				return listIterator.hasNext();
			}
			@Override
			public T next() {
				return listIterator.next().object();
			}
			@Override
			public void remove() {
				// Removal goes to the source iterator, so it removes the weighted object from the
				// source, if that iterator supports it.
				listIterator.remove();
			}
		};
	}

	/**
	 * A readonly list implementation of one weighted object.
	 *
	 * @param <T>
	 */
	public static class OneWeightedObjectList<T> implements WeightedObject<T>, List<WeightedObject<T>> {
		/**
		 * Every weighted object and list call is forwarded to this single element, and the list
		 * never changes size.
		 */
		final WeightedObject<T> weightedObject;
		public OneWeightedObjectList(WeightedObject<T> weightedObject) {
			this.weightedObject = weightedObject;
		}
		public OneWeightedObjectList(T object, Number weight) {
			this(new WeightedObjectImpl(object, weight));
		}
		public OneWeightedObjectList(T object, double weight) { this(new WeightedObjectImpl(object, weight)); }
		public OneWeightedObjectList(T object, int weight) { this(new WeightedObjectImpl(object, weight)); }
		// WEIGHTED OBJECT API
		@Override
		public int compareTo(WeightedObject<?> o) { return weightedObject.compareTo(o); }
		@Override
		public Number weight() { return weightedObject.weight(); }
		@Override
		public int intWeight() { return weightedObject.intWeight(); }
		@Override
		public double doubleWeight() { return weightedObject.doubleWeight(); }
		@Override
		public void setWeight(Number w) { weightedObject.setWeight(w); }
		@Override
		public void setWeight(int w) { weightedObject.setWeight(w); }
		@Override
		public void setWeight(double w) { weightedObject.setWeight(w); }
		@Override
		public T object() { return weightedObject.object(); }
		// LIST API
		@Override
		public int size() { return 1; }
		@Override
		public boolean isEmpty() { return false; }
		@Override
		public boolean contains(Object o) { return o==weightedObject; }
		@Override
		public Iterator<WeightedObject<T>> iterator() { return new OneWeightedObjectIterator<T>(weightedObject); }
		@Override
		public Object[] toArray() { return new WeightedObject[]{weightedObject}; }
		@Override
		public <S> S[] toArray(S[] a) {
			// Only arrays whose component type can hold the element are accepted; a
			// zero-length one is replaced by a new array, and longer ones are filled with nulls
			// after the element.
			if (weightedObject==null || a.getClass().getComponentType().isInstance(weightedObject)) {
				if (a.length==0) a = (S[]) Array.newInstance(a.getClass().getComponentType(), 1);
				a[0] = (S) weightedObject;
				for (int i=1; i<a.length; i++) a[i] = null;
				return a;
			}
			throw new UnsupportedOperationException();
		}
		@Override
		public boolean add(WeightedObject<T> e) { throw new UnsupportedOperationException(); }
		@Override
		public boolean remove(Object o) { throw new UnsupportedOperationException(); }
		@Override
		public boolean containsAll(Collection<?> c) { 
			// An empty collection yields true here, and the loop stops at the first element not
			// held.
			boolean res = true;
			for (Object o : c) {
				res&=contains(o);
				if (!res) break;
			}
			return res;
		}
		@Override
		public boolean addAll(Collection<? extends WeightedObject<T>> c) { throw new UnsupportedOperationException(); }
		@Override
		public boolean addAll(int index, Collection<? extends WeightedObject<T>> c) { throw new UnsupportedOperationException(); }
		@Override
		public boolean removeAll(Collection<?> c) { throw new UnsupportedOperationException(); }
		@Override
		public boolean retainAll(Collection<?> c) { throw new UnsupportedOperationException(); }
		@Override
		public void clear() { throw new UnsupportedOperationException(); }
		@Override
		public WeightedObject<T> get(int index) {
			if (index!=0) throw new IndexOutOfBoundsException();
			return weightedObject;
		}
		@Override
		public WeightedObject<T> set(int index, WeightedObject<T> element) { throw new UnsupportedOperationException(); }
		@Override
		public void add(int index, WeightedObject<T> element) { throw new UnsupportedOperationException(); }
		@Override
		public WeightedObject<T> remove(int index) { throw new UnsupportedOperationException(); }
		@Override
		public int indexOf(Object o) { return o==weightedObject ? 0 : -1; }
		@Override
		public int lastIndexOf(Object o) { return o==weightedObject ? 0 : -1; }
		@Override
		public ListIterator<WeightedObject<T>> listIterator() { return new OneWeightedObjectIterator<T>(weightedObject); }
		@Override
		public ListIterator<WeightedObject<T>> listIterator(int index) { return new OneWeightedObjectIterator<T>(weightedObject, index); }
		@Override
		public List<WeightedObject<T>> subList(int fromIndex, int toIndex) {
			// Only the full range returns this list; any other range, empty ones included, is
			// refused.
			if (fromIndex==0&&toIndex==1) return this;
			throw new UnsupportedOperationException();
		}
	}

	public static class OneWeightedObjectIterator<T> implements ListIterator<WeightedObject<T>> {
		final WeightedObject<T> weightedObject;
		/**
		 * The flag is the cursor: true means before the single element (next index 0), false means
		 * after it (next index 1).
		 */
		boolean hasNext = true;
		public OneWeightedObjectIterator(WeightedObject<T> weightedObject) {
			this.weightedObject = weightedObject;
		}
		public OneWeightedObjectIterator(WeightedObject<T> weightedObject, int index) {
			// Index 1 starts the cursor after the element, so only previous succeeds.
			if (index<0||index>1) throw new IndexOutOfBoundsException();
			this.weightedObject = weightedObject;
			hasNext = index==0;
		}
		@Override
		public boolean hasNext() { return hasNext; }
		@Override
		public WeightedObject<T> next() {
			if (hasNext) {
				hasNext = false;
				return weightedObject;
			}
			throw new NoSuchElementException();
		}
		@Override
		public boolean hasPrevious() { return !hasNext; }
		@Override
		public WeightedObject<T> previous() {
			if (!hasNext) {
				hasNext = true;
				return weightedObject;
			}
			throw new NoSuchElementException();
		}
		@Override
		public int nextIndex() { return hasNext?0:1; }
		@Override
		public int previousIndex() { return hasNext?-1:0; }
		@Override
		public void remove() { throw new UnsupportedOperationException(); }
		@Override
		public void set(WeightedObject<T> e) { throw new UnsupportedOperationException(); }
		@Override
		public void add(WeightedObject<T> e) { throw new UnsupportedOperationException(); }
		
	}
	
}
