package lpl.util.vector;

/**
 * Vecteur d'entiers (int) de taille variable, sur le modele de java.util.Vector.
 * Attention : set(index,value) et setElementAt(value,index) prennent leurs
 * arguments dans l'ordre inverse, comme dans Vector.
 */
public class	IntVector
{
	private int[]	values;
	private int		size = 0;

	public IntVector()
	{
		values = new int[10];
	}

	public void	add(int value)
	{
		if(size == values.length)
		{
			int[] n = new int[values.length*2+1];
			System.arraycopy(values,0,n,0,size);
			values = n;
		}
		values[size++] = value;
	}

	public int	get(int index)
	{
		checkIndex(index);
		return values[index];
	}

	public void	set(int index,int value)
	{
		checkIndex(index);
		values[index] = value;
	}

	public void	setElementAt(int value,int index)
	{
		set(index,value);
	}

	/**
	 * Retire l'element a la position donnee (et non la valeur).
	 */
	public void	remove(int index)
	{
		checkIndex(index);
		System.arraycopy(values,index+1,values,index,size-index-1);
		size--;
	}

	public void	removeElementAt(int index)
	{
		remove(index);
	}

	public int	size()
	{
		return size;
	}

	public int	lastElement()
	{
		if(size == 0)
			throw new java.util.NoSuchElementException();
		return values[size-1];
	}

	private void	checkIndex(int index)
	{
		if(index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index+" >= "+size);
	}

	public String	toString()
	{
		StringBuilder s = new StringBuilder("[");
		for(int i=0;i<size;i++)
		{
			if(i > 0) s.append(", ");
			s.append(values[i]);
		}
		return s.append("]").toString();
	}
}
