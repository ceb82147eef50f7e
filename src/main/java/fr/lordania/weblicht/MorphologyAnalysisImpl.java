/*
 * Holds one morphology analysis as two arrays, features and segments, and nests feature and
 * segment classes that can hold their own children. Every add method goes through the two static
 * addElements helpers and stores the array they return back in its field. The collection add
 * methods pass an empty typed array when the field is null, so the new array gets the declared
 * element type. FeatureImpl carries either a value or subfeatures, and isTerminal tells
 * codeFeatures which one to code.
 */
package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.tc.api.Feature;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologySegment;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

/**
 * Features and segmentation stay null until set or added to.
 */
public class MorphologyAnalysisImpl implements MorphologyAnalysis {

	/**
	 * getFeatures returns this array itself, not a copy, so a caller's writes to it change the
	 * analysis.
	 */
	Feature[] features;

	MorphologySegment[] segmentation;

	@Override
	public Feature[] getFeatures() {
		return features;
	}

	public MorphologySegment[] getSegmentation() {
		return segmentation;
	}

	public MorphologyAnalysisImpl() {
	}

	public MorphologyAnalysisImpl(Feature[] features, MorphologySegment[] segmentation) {
		this();
		this.features = features;
		this.segmentation = segmentation;
	}

	public void setFeatures(Feature[] features) {
		this.features = features;
	}

	public void addFeatures(Feature... addFeatures) {
		features = addElements(features, addFeatures);
	}

	public void addFeatures(Collection<Feature> addFeatures) {
		// When features is null, the collection helper would make an array of the first element's
		// runtime class, such as FeatureImpl[]. Storing a different Feature implementation in that
		// array later would throw ArrayStoreException. Passing an empty Feature[] makes the copy
		// Feature[] instead.
		features = addElements(features == null && addFeatures != null && !addFeatures.isEmpty() ? new Feature[0] : features, addFeatures);
	}

	public void setSegmentation(MorphologySegment[] segmentation) {
		this.segmentation = segmentation;
	}

	public void addSegmentation(MorphologySegment... addSegmentation) {
		segmentation = addElements(segmentation, addSegmentation);
	}

	public void addSegmentation(Collection<MorphologySegment> addSegmentation) {
		// The empty MorphologySegment[] keeps the element type at the interface, for the same
		// reason as addFeatures.
		segmentation = addElements(segmentation == null && addSegmentation != null && !addSegmentation.isEmpty() ? new MorphologySegment[0] : segmentation, addSegmentation);
	}

	/**
	 * The result is always a new array or init itself, and init is never written to. An empty
	 * addition returns init unchanged, even if it is null. Example: [a,b] plus (c) gives [a,b,c].
	 */
	public static <T> T[] addElements(T[] init, T... addElements) {
		if (addElements.length == 0) {
			return init;
		}
		if (init == null) {
			// The varargs array is copied, so the field never shares storage with the caller's
			// array.
			init = Arrays.copyOf(addElements, addElements.length);
		} else {
			int initLenght = init.length;
			// Arrays.copyOf keeps the runtime type of init and pads the new slots with null. The
			// loop then overwrites those slots from index initLenght onward.
			init = Arrays.copyOf(init, initLenght + addElements.length);
			for (int i = 0; i < addElements.length; i++) {
				init[initLenght + i] = addElements[i];
			}
		}
		return init;
	}

	/**
	 * When init is null, the element type comes from the runtime class of the first element. That
	 * element must not be null, and every other element must be assignable to its class. A null or
	 * empty collection returns init unchanged.
	 */
	public static <T> T[] addElements(T[] init, Collection<T> addElements) {
		if (addElements == null || addElements.size() == 0) {
			return init;
		}
		// initLenght stays 0 when init is null, so filling starts at index 0 of the new array.
		int initLenght = 0;
		if (init == null) {
			T first = addElements.iterator().next();
			// Array.newInstance is needed because a generic T[] can't be created directly.
			init = (T[]) Array.newInstance(first.getClass(), addElements.size());
		} else {
			initLenght = init.length;
			// Growing by addElements.size() leaves exactly one null slot per element to add.
			// Example: init of length 2 and a collection of 3 give length 5, filled at indexes 2
			// to 4.
			init = Arrays.copyOf(init, initLenght + addElements.size());
		}
		int i = initLenght;
		// The order of the result is the collection's iteration order.
		for (T element : addElements) {
			init[i++] = element;
		}
		return init;
	}

	public static class FeatureImpl implements Feature {

		/**
		 * Each constructor sets either value or subfeatures and leaves the other null. addFeatures
		 * builds a feature with subfeatures for a node with sub-nodes, and a feature with a value
		 * otherwise.
		 */
		String name;
		String value;
		Feature[] subfeatures;

		@Override
		public String getName() {
			return name;
		}

		/**
		 * Null and empty subfeatures count as terminal. codeFeatures uses this to choose between
		 * value coding and subfeature coding.
		 */
		@Override
		public boolean isTerminal() {
			return subfeatures == null || subfeatures.length == 0;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public Feature[] getSubfeatures() {
			return subfeatures;
		}

		/**
		 * Built this way, subfeatures is null, so isTerminal is true.
		 */
		public FeatureImpl(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Built this way, the feature has a null value.
		 */
		public FeatureImpl(String name, Feature[] subfeatures) {
			this.name = name;
			this.subfeatures = subfeatures;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setSubfeatures(Feature[] subfeatures) {
			this.subfeatures = subfeatures;
		}

		public void addSubfeatures(Feature... addSubfeatures) {
			subfeatures = addElements(subfeatures, addSubfeatures);
		}

		public void addSubfeatures(Collection<Feature> addSubfeatures) {
			// Starting from an empty Feature[] when subfeatures is null keeps the array open to
			// any Feature implementation.
			subfeatures = addElements(subfeatures == null && addSubfeatures != null && !addSubfeatures.isEmpty() ? new Feature[0] : subfeatures, addSubfeatures);
		}

	}

	public static class MorphologySegmentImpl implements MorphologySegment {

		String category;
		String type;
		String function;
		String value;

		/**
		 * start and end are Integer so they can stay null when a segment has no character offsets.
		 */
		Integer start;
		Integer end;

		MorphologySegment[] subsegments;

		public String getCategory() {
			return category;
		}

		public String getType() {
			return type;
		}

		public String getFunction() {
			return function;
		}

		/**
		 * Offsets count only when both start and end are set.
		 */
		public boolean hasCharoffsets() {
			return start != null && end != null;
		}

		public Integer getStart() {
			return start;
		}

		public Integer getEnd() {
			return end;
		}

		public boolean isTerminal() {
			// A segment with null or empty subsegments counts as terminal, the same rule
			// FeatureImpl uses.
			return subsegments == null || subsegments.length == 0;
		}

		public String getValue() {
			return value;
		}

		public MorphologySegment[] getSubsegments() {
			return subsegments;
		}

		/**
		 * Without offsets, start and end stay null and hasCharoffsets is false.
		 */
		public MorphologySegmentImpl(String category, String type, String function, String value) {
			this.category = category;
			this.type = type;
			this.function = function;
			this.value = value;
		}

		public MorphologySegmentImpl(String category, String type, String function, String value, Integer start, Integer end) {
			this.category = category;
			this.type = type;
			this.function = function;
			this.value = value;
			this.start = start;
			this.end = end;
		}

		/**
		 * This is the only constructor that sets offsets and subsegments together. Other
		 * constructors leave the missing fields null.
		 */
		public MorphologySegmentImpl(String category, String type, String function, String value, Integer start, Integer end,
				MorphologySegment[] subsegments) {
			this.category = category;
			this.type = type;
			this.function = function;
			this.value = value;
			this.start = start;
			this.end = end;
			this.subsegments = subsegments;
		}

		public MorphologySegmentImpl(String category, String type, String function, String value, MorphologySegment[] subsegments) {
			this.category = category;
			this.type = type;
			this.function = function;
			this.value = value;
			this.subsegments = subsegments;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setStart(Integer start) {
			this.start = start;
		}

		public void setEnd(Integer end) {
			this.end = end;
		}

		public void setSubsegments(MorphologySegment[] subsegments) {
			this.subsegments = subsegments;
		}

		public void addSubsegments(MorphologySegment... addSubsegments) {
			subsegments = addElements(subsegments, addSubsegments);
		}

		public void addSubsegments(Collection<MorphologySegment> addSubsegments) {
			// When subsegments is null, an empty MorphologySegment[] is passed so the array
			// accepts any MorphologySegment implementation.
			subsegments = addElements(subsegments == null && addSubsegments != null && !addSubsegments.isEmpty() ? new MorphologySegment[0] : subsegments, addSubsegments);
		}
	}
}
