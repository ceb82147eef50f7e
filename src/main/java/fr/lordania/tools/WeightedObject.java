/*
 * Pairs an object with a mutable weight readable as Number, int or double.
 */
package fr.lordania.tools;

public interface WeightedObject<T> extends Comparable<WeightedObject<?>> {
	
	Number weight();

	int intWeight();
	
	double doubleWeight();

	T object();

	void setWeight(Number weight);

	void setWeight(int weight);

	void setWeight(double weight);

}
