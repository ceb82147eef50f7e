/*
 * Static helpers for float arrays: rendering them as text, element-wise linear combinations,
 * building new arrays by insertion or concatenation, and a length-prefixed binary format. The
 * single-value concatenate overloads delegate to insertElementAt, which always allocates a fresh
 * array and returns null for an out-of-range position. write and read are a matching pair: write
 * emits the length and then each value, and read turns a zero length back into null, so an empty
 * array comes back as null.
 */
package lpl.util.array;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

public class ArrayOfFloat 
{
	static public String toString(final float [] float_array)
	{
		if ((float_array == null) || (float_array.length == 0))
		{
			return new String("[]");
		}
		else
		{
			String returned_string = new String("[");
			// The loop stops before the last element so the closing bracket follows it with no
			// trailing comma; for example {1.5f, 2f} gives "[1.5,2.0]".
			for (int index_float = 0; 
						 index_float < float_array.length-1; 
					     index_float++)
			{
				returned_string += float_array[index_float] + ",";
			}
			returned_string += float_array[float_array.length-1] + "]";	
			return returned_string;
		}
	}
	public static float [] linearCombination(
			 final float coefficient_float_array_1, 
			 final float [] float_array_1,
			 final float coefficient_float_array_2,
			 final float [] float_array_2)
	{
		// The result length comes from the first array, so the second must be at least as long or
		// an ArrayIndexOutOfBoundsException is thrown.
		final float [] returned_float_array = new float [float_array_1.length];
		for (int i = 0; i < returned_float_array.length; i++)
		{
			returned_float_array[i] =
				 coefficient_float_array_1*float_array_1[i]
				+coefficient_float_array_2*float_array_2[i]; 
		}
		return returned_float_array;
	}
	public static float [] linearCombination(
			 final float coefficient_float_array_1, 
			 final float coefficient_float_array_2,
			 final float [] float_array)
	{
		final float [] returned_float_array = new float [float_array.length];
		for (int i = 0; i < returned_float_array.length; i++)
		{
			// Applies a*x+b to each element; for example a=2 and b=1 on {3} give {7}.
			returned_float_array[i] =
				 coefficient_float_array_1*float_array[i]
				+coefficient_float_array_2; 
		}
		return returned_float_array;
	}
	static public void print(final float [] float_array)
	{
		for (int index_float = 0; 
				 index_float < float_array.length; 
			     index_float++)
		{
			System.out.println(index_float +"\t"+float_array[index_float]);
		}
	}

	static public float [] concatenate(final float [] trajectory, final float ending)
	{
		if (trajectory == null)
			return insertElementAt(trajectory, ending, 0);
		else
			return insertElementAt(trajectory, ending, trajectory.length);
	}
	static public float [] concatenate(final int begin, final float [] trajectory)
	{
		// The int value is widened to float, and both branches insert it at position 0.
		if (trajectory == null)
			return insertElementAt(trajectory, begin, 0);
		else
			return insertElementAt(trajectory, begin, 0);
	}
	static public float [] concatenate(
			final float [] trajectory_1, 
			final float [] trajectory_2)
	{
		// When one input is null the other input array itself is returned, not a copy, so later
		// writes to the result reach the caller's array.
		if (trajectory_1 == null)
		{
			return trajectory_2;
		}
		if (trajectory_2 == null)
		{
			return trajectory_1;
		}
		
		final float [] returned_array = new float [trajectory_1.length + trajectory_2.length];
		for (int index_float_1 = 0; index_float_1 < trajectory_1.length; index_float_1++)
			returned_array[index_float_1] = trajectory_1[index_float_1];
		for (int index_float_2 = trajectory_1.length; 
				 index_float_2 < trajectory_1.length + trajectory_2.length; 
				 index_float_2++)
			returned_array[index_float_2] = trajectory_2[index_float_2-trajectory_1.length];
		return returned_array;
	}

	static public float [] insertElementAt(
			final float [] array, 
			final float    new_element, 
			final int      position)
	{
		float [] returned_array = null;
		if (array == null)
		{
			// A null array is treated as empty, so only position 0 yields a one-element array.
			if (position != 0)
				return returned_array;
			else 
			{
				returned_array = new float [1];
				returned_array[0] = new_element;
			}
		}
		else
		{
			if (    (position <  0)
				  ||(position > array.length))
				return returned_array;
			else
			{
				returned_array = new float [array.length+1];
				for (int array_index    = 0; 
						 array_index    < position; 
						 array_index ++)
				{
					returned_array[array_index] = array[array_index];
				}
				returned_array[position] = new_element;
				// Elements from the insertion point on shift right by one; for example inserting 9
				// at position 1 of {1,2} yields {1,9,2}.
				for (int array_index = position+1; 
						 array_index < returned_array.length; 
						 array_index++)
				{
					returned_array[array_index] = array[array_index-1];
				}
			}
		}
		return returned_array;
	}
	
	/** 
	 * Writing the contents of a float array to a FileWriter
	 * @param fw
	 * @param float_array
	 */
	static public void write(final FileWriter fw, final float [] float_array)
	{
		// Null and empty arrays are both written as a single 0 length with no values.
		if ((float_array == null) || (float_array.length == 0))
		{
			fw.WriteInteger(0);
			return;
		}
		fw.WriteInteger(float_array.length);
		for (int i = 0; i < float_array.length; i++)
			fw.WriteFloat(float_array[i]);
	}

	/**
	 * Reading contents of a float array from a FileReader
	 * @param fr
	 * @return the array, or null when it is empty
	 */
	public static float[] read(final FileReader fr)
	{
		final int array_size = fr.ReadInteger();
		// A zero length is read back as null, mirroring how write stores null and empty arrays.
		if (array_size == 0)
			return null;
		final float [] returned_array = new float [array_size];
		for (int i = 0; i < returned_array.length; i++)
			returned_array[i] = fr.ReadFloat();
		return returned_array;
	}
}
