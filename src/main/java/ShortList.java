/**
 * Growable list of shorts whose items array may be longer than size; add grows capacity by
 * doubling below 256 and by 128 from 256 on, so 0 becomes 2 and 256 becomes 384, and returns the
 * new item's index. clear only resets size and keeps the array.
 */
public final class ShortList
{
	public short[] items = null;
	public short size = 0;
	private short capacity;

	public ShortList(int initialCapacity)
	{
		capacity = (short)initialCapacity;
		if (capacity > 0)
			items = new short[capacity];
		else
			items = null;
	}

	public final short add(int value)
	{
		if (size >= capacity)
		{
			short[] old = items;
			
			if (capacity == 0)
				capacity = 1;
			
			capacity = (short)((capacity >= 256) ? (capacity + 128) : (capacity * 2));
			items = new short[capacity];
			if (old != null && size > 0)
				System.arraycopy(old, 0, items, 0, size);
		}
		
		items[size] = (short)value;
		size++;
		return (short) (size - 1);
	}

	public final void clear()
	{
		size = 0;
	}
}
