/*
 * Fixed-size int array sized at construction, with zero count and ready unset.
 */
package unnamed;

public class IntBag
{
	public int capacity;
	public int[] values;
	public int count;
	public boolean ready;
	
	public IntBag(int capacity)
	{
		this.capacity = capacity;
		this.values = new int[capacity];
		this.count = 0;
		this.ready = false;
	}
}
