/**
 * Growable array of non-null objects: add appends, doubling the backing array when it is full;
 * removeAt shifts later items down; get returns null for an index outside 0..size-1. The public
 * size field counts the live items. Every method uses it as the bound, so it must stay in step
 * with the array.
 */
public final class ObjectList {
    private Object[] items;
    public int size;

    public ObjectList()
    {
        this(10);
    }

    private ObjectList(int initialCapacity)
    {
        this(initialCapacity, 0);
    }

    private ObjectList(int initialCapacity, int size)
    {
        items = new Object[initialCapacity];
        this.size = size;
    }

    public final void add(Object item)
    {
        // Null items are dropped silently, which lets indexOf call equals on every stored item.
        if(item == null)
            return;
        ensureCapacity(size + 1);
        items[size++] = item;
    }

    private void ensureCapacity(int minCapacity)
    {
        int len = items.length;
        if(minCapacity > len)
        {
            Object oldItems[] = items;
            // Capacity doubles, e.g. from 10 to 20, unless even that falls short of minCapacity.
            int newCapacity = len * 2;
            if(newCapacity < minCapacity)
                newCapacity = minCapacity;
            items = new Object[newCapacity];
            System.arraycopy(oldItems, 0, items, 0, size);
        }
    }

    public final void removeAt(int index)
    {
        if(index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(size).toString());
        // Example: with size 5 and index 1, the three items at 2..4 move down one place and the
        // freed last slot is nulled.
        int numMoved = (size - 1) - index;
        System.arraycopy(items, index + 1, items, index, numMoved);
        items[--size] = null;
    }

    public final void clear()
    {
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        // Clearing also shrinks capacity back to the default of 10.
        items = new Object[10];
        size = 0;
    }

    public final Object get(int index)
    {
        // An out-of-range index returns null here, while removeAt throws for the same index.
        if(index < 0 || index >= size)
            return null;
        else
            return items[index];
    }

    public final int indexOf(Object item)
    {
        for(int index = 0; index < size; index++)
            if(items[index].equals(item))
                return index;

        return -1;
    }

    public final void copyTo(Object array[])
    {
        System.arraycopy(items, 0, array, 0, size);
    }

    /**
     * Throws ClassCastException if the stored item is not an Actor.
     */
    public final Actor getActor(int index)
    {
        return (Actor)get(index);
    }
}
