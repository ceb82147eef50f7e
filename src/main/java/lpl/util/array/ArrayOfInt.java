package lpl.util.array;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

/**
 * A class to manipulate arrays of integers.
 */
public class ArrayOfInt 
{
	/**
	 * Null in, null out; {1,2,3} gives {3,2,1}.
	 */
	static public int [] reverseOrder(final int [] int_array)
	{
		if (int_array == null)
			return null;
		
		final int [] returned_array = new int [int_array.length];
		for (int i = 0; i < returned_array.length; i++)
			returned_array[i] = int_array[returned_array.length-1-i];
		
		return returned_array;
	}
	
	/**
	 * Insert an element at a given position in an int array.
	 * 
	 * @param int_array
	 * @param new_int
	 * @param insertion_position
	 * @return the new array, or null when the position is invalid
	 */
	static public int [] insertElementAt(
			final int [] int_array,
			final int    new_int, 
			final int    insertion_position)
	{
		// {4,5} with 9 at position 1 gives {4,9,5}. A position equal to the length appends. A null
		// array accepts only position 0.
		int [] returned_array = null;
		if (int_array == null)
		{
			if (insertion_position != 0)
				return returned_array;
			else
			{
				returned_array = new int [1];
				returned_array[0] = new_int;
			}
		}
		else
		{
			if (    (insertion_position < 0               ) 
				  ||(insertion_position > int_array.length))
				return null;
			else
			{
				returned_array = new int [int_array.length+1];
				for (int index_int_array = 0; index_int_array < insertion_position; index_int_array++)
					returned_array[index_int_array] = int_array[index_int_array];
				returned_array[insertion_position] = new_int;
				for (int index_int_array    = insertion_position+1; 
						 index_int_array    < returned_array.length; 
						 index_int_array ++)
					returned_array[index_int_array] = int_array[index_int_array-1];
			}
		}
		return returned_array;
	}
	
	/**
	 * Remove an element at a given position<br>
	 * in a int array.
	 * 
	 * @param int_array int [] the array.
	 * @param removed_int_position index of the element to remove
	 *
	 * @return int [] the reduced array.
	 */
	static public int [] removeElementAt(
			final int [] int_array,
			final int    removed_int_position)
	{
		if (int_array == null)
			return null;
		// An out-of-range position returns the same array object, not a copy.
		if ( (removed_int_position < 0               ) 
			||(removed_int_position >= int_array.length))
			return int_array;

		// Removing the only element gives null rather than an empty array, matching the
		// null-as-empty convention of read.
		if (int_array.length == 1)
			return null;
		
		final int [] returned_array = 
			new int [int_array.length-1];
		for (int index_int_array = 0; 
				 index_int_array < removed_int_position; 
				 index_int_array++)
			returned_array[index_int_array] = int_array[index_int_array];
			
		// Shifts the tail left by one; {4,9,5} without position 1 gives {4,5}.
		for (int index_int_array = removed_int_position; 
				 index_int_array < returned_array.length; 
				 index_int_array++)
			returned_array[index_int_array] = int_array[index_int_array+1];
			
		return returned_array;
	}

	/**
	 * Check that array of [integer] #1 ends with x, y, z
	 * when array of [integer] #2 is [x, y, z].
	 */
	static public boolean isSuffixOf(final int [] int_array_1, final int [] int_array_2)
	{
		// A null suffix matches anything, including a null array; {1,2,3} ends with {2,3}.
		if (int_array_2 == null)
			return true;
		if (int_array_1 == null)
			return false;
		// This length check keeps every index in the loop below non-negative.
		if (int_array_1.length < int_array_2.length)
			return false;
		
		for (int i = 0; i < int_array_2.length; i++)
			if (
					  (int_array_1.length -1 - i < 0) // 3 - 1 - 2 = 0
					||(int_array_2[int_array_2.length -1 - i] 
					     != int_array_1[int_array_1.length -1 - i]))
				return false;
		return true;
	}
	
	/**
	 * @param int_array_1
	 * @param int_array_2
	 * @return true when both arrays are null or have the same contents
	 */
	public static boolean  isEquals(
			final int [] int_array_1, 
			final int [] int_array_2)
	{
		// Null and empty are not equal here: null against {} returns false.
		if (    (int_array_2 == null)
			  &&(int_array_1 == null))
			return true;
		if (int_array_1 == null)
			return false;
		if (int_array_2 == null)
			return false;
		if (int_array_1.length != int_array_2.length)
			return false;
		for (int i = 0; i < int_array_1.length; i++)
		{
			if (int_array_2[i] != int_array_1[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Appends a value at the end of an int array.
	 * 
	 * @param path the array.
	 * @param ending the appended value.
	 * 
	 * @return the new array.
	 */
	static public int [] concatenate(final int [] path, final int ending)
	{
		// A null path is treated as empty and yields a one-element array.
		if (path == null)
			return insertElementAt(path, ending, 0);
		else
			return insertElementAt(path, ending, path.length);
	}

	/**
	 * Inserts a value at the beginning of an int array.
	 * 
	 * @param begin the inserted value.
	 * @param path the array.
	 * 
	 * @return the new array.
	 */
	static public int [] concatenate(final int begin, final int [] path)
	{
		if (path == null)
			return insertElementAt(path, begin, 0);
		else
			return insertElementAt(path, begin, 0);
	}

	/**
	 * Concatenates two int arrays.
	 * 
	 * @param array_1 the first array.
	 * @param array_2 the second array.
	 * 
	 * @return the concatenated array.
	 */
	static public int [] concatenate(
			final int [] array_1, 
			final int [] array_2)
	{
		if (array_1 == null)
		{
			// The other array itself is returned, not a copy, so the caller may share it.
			return array_2;
		}
		if (array_2 == null)
		{
			return array_1;
		}
		
		final int [] returned_array = new int [array_1.length + array_2.length];
		
		for (int i = 0; i < array_1.length; i++)
			returned_array[i] = array_1[i];
		
		for (int i = array_1.length; i < array_1.length + array_2.length; i++)
			returned_array[i] = array_2[i-array_1.length];
		
		return returned_array;
	}
	
	static public int [] create(final int unique_element)
	{
		final int [] returned_array_of_int = new int [1];
		returned_array_of_int[0] = unique_element;
		return returned_array_of_int;
	}
	
	/**
	 * Same format as toString(int[]) for one element; 7 gives "[7]".
	 */
	static public String toString(final int unique_int)
	{
		String  returned_string = new String("[");
		returned_string += unique_int + "]";	
		return returned_string;		
	}
	
	/**
	 * Writing contents of an int array into a {@link FileWriter}.
	 * 
	 * @param fw {@link FileWriter} 
	 * @param array_of_int int[] the array.
	 */
	static public void write(
			final FileWriter fw, 
			final int []     array_of_int)
	{
		if ( (array_of_int == null)
			||(array_of_int.length == 0) )
		{
			// Null and empty both write length 0, so read returns null for either.
			fw.WriteInteger(0);
			return;
		}
			
		fw.WriteInteger(array_of_int.length);
		for (int i = 0; i < array_of_int.length; i++)
			fw.WriteInteger(array_of_int[i]);
	}

	/**
	 * Reading contents of an int array from a FileReader
	 * @param fr
	 * @return the array, or null when it is empty
	 */
	static public  int[] read(final FileReader fr)
	{
		// Must mirror write: an int length, then that many ints.
		final int array_size = fr.ReadInteger();
		if (array_size == 0)
			return null;
		final int [] returned_array = new int
			[array_size];
		for (int i = 0; i < returned_array.length; i++)
			returned_array[i] = fr.ReadInteger();
		return returned_array;
	}
	
	static public String toString(final int [] int_array)
	{
		// Null and empty give "[]"; {1,2} gives "[1,2]".
		if ((int_array == null) || (int_array.length == 0))
		{
			return new String("[]");
		}
		else
		{
			String returned_string = new String("[");
			for (int index_int = 0; 
						 index_int < int_array.length-1; 
					     index_int++)
			{
				returned_string += int_array[index_int] + ",";
			}
			returned_string += int_array[int_array.length-1] + "]";	
			return returned_string;
		}
	}

	public static int lastValue(final int[] int_array)
	{
		// Returns -1 for null, which cannot be told apart from a stored -1. An empty array throws
		// ArrayIndexOutOfBoundsException.
		if (int_array == null)
			return -1;
		return int_array[int_array.length-1];
	}
	public static int firstValue(final int[] int_array)
	{
		// Same rule as lastValue: -1 for null; an empty array throws.
		if (int_array == null)
			return -1;
		return int_array[0];
	}

	/**
	 * @param int_array
	 * @return the sum of the elements
	 */
	public static int sum(int[] int_array)
	{
		// Int addition wraps on overflow without error. A null array throws NullPointerException.
		int summ = 0;
		for (int i = 0; i < int_array.length; i++)
			summ += int_array[i];
		return summ;
	}
}
