import java.util.Vector;

/**
 * After sortByKey, the sorted items live in elements and the Vector itself is emptied.
 * getElements, getFirst and getCount read that array.
 */
public class SortableVector extends Vector
{
    private ListItem elements[];

    public ListItem[] getElements()
    {
        return elements;
    }

    public ListItem getFirst()
    {
        if (elements == null)
        {
            return null;
        }
        else
        {
            return elements[0];
        }
    }

    public int getCount()
    {
        return elements==null ? 0 : elements.length;
    }

    /**
     * Elements must be ListItem instances, otherwise arraycopy throws ArrayStoreException. An
     * empty Vector leaves elements untouched.
     */
    public void sortByKey(int key)
    {
        if (elementCount == 0 || elementData == null)
        {
            return;
        }
        //Cache info for speed, then onto work!
        ListItem[] src = new ListItem[elementCount];
        int len = elementCount;
        System.arraycopy(elementData, 0, src, 0, len);

        // Nullify Vector contents in preperation for data transfer
        setSize(0);
        elementData = new Object[0];
        elementCount = 0;
        capacityIncrement = 0;

        // src and elements start as identical copies, which mergeSort needs because it swaps their
        // roles at each level.
        elements = new ListItem[src.length];
        System.arraycopy(src, 0, elements, 0, len);

        mergeSort(src, elements, 0, len, key);

        // Release intermediary objects for GC finalisation
        src = null;
    }

    /**
     * Sorts dest[low, high) using src as scratch holding the same items. Order is descending by
     * compareByField. Ties keep their input order, since the insertion swap needs a strictly
     * negative compare and the merge takes the left item on >= 0. Runs under 7 items use insertion
     * sort.
     */
    public static void mergeSort(ListItem src[], ListItem dest[], int low,
                                 int high, int key)
    {
        int length = high - low;
        // Insertion sort on smallest arrays
        if (length < 7)
        {
            for (int i = low; i < high; i++)
                for (int j = i; j > low
                     && dest[j - 1].compareByField(dest[j], key) < 0; j--)
                {
                    ListItem temp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = temp;
                }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, key);
        mergeSort(dest, src, mid, high, key);
        // If list is already sorted, just copy from src to dest.
        if (src[mid - 1].compareByField(src[mid], key) >= 0)
        {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++)
        {
            if (q >= high || p < mid
                && src[p].compareByField(src[q], key) >= 0)
            {
                dest[i] = src[p++];
            }
            else
            {
                dest[i] = src[q++];
            }
        }
    }
}
