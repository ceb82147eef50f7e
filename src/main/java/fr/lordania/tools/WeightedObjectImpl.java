/*
 * Holds an object with a mutable numeric weight and orders instances by that weight read as a
 * double.
 */
package fr.lordania.tools;

public class WeightedObjectImpl<T> implements WeightedObject<T> {

	/**
	 * Holds whichever Number was last set; the primitive setters box it as Integer or Double.
	 */
	protected Number weight = 0;
	protected T object;
	
	public WeightedObjectImpl(T object, int weight) {
		this.object = object;
		setWeight(weight);
	}

	public WeightedObjectImpl(T object, double weight) {
		this.object = object;
		setWeight(weight);
	}
	
	public WeightedObjectImpl(T object, Number weight) {
		this.object = object;
		setWeight(weight);
	}

	@Override
	public Number weight() {
		return weight;
	}

	@Override
	public int intWeight() {
		// Converts the stored Number, so a Double weight of 2.7 reads as 2.
		return weight.intValue();
	}
	
	@Override
	public double doubleWeight() {
		return weight.doubleValue();
	}

	@Override
	public T object() {
		return object;
	}

	@Override
	public void setWeight(Number w) {
		weight = w;
	}
	
	@Override
	public void setWeight(int w) {
		weight = w;
	}
	
	@Override
	public void setWeight(double w) {
		weight = w;
	}
	
	/**
	 * Orders ascending by double weight. Equal weights give 0 whatever the objects, and a NaN
	 * weight on either side gives 1.
	 */
	@Override
	public int compareTo(WeightedObject<?> o) {
		return (weight.doubleValue() < o.doubleWeight()) ? -1 : 
			(weight.doubleValue() == o.doubleWeight() ? 0 : 1);
	}
}
