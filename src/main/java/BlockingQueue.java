/**
 * The list is circular and doubly linked around a sentinel head, so it is empty exactly when head
 * points to itself, and no link is ever null.
 */
public class BlockingQueue {

    private LinkedNode head = new LinkedNode(null, null, null);

    private int size = 0;

    public BlockingQueue() {
        head.next = head.prev = head;	// Lisp style
    }

    /**
     * Adds a marker element at the end of the queue and wakes the waiting
     * threads.
     */
    public synchronized void pushSignal() {
        // The marker counts as an element, so it wakes threads blocked in waitUntilNotEmpty or
        // takeFirst.
        addLast(new EmptyMarker());

        notifyAll();
    }

    /**
     * Returns the element at the given index. The method performs a
     * synchronized queue access.
     */
    public synchronized Object getAt(int n) throws Exception {
        return getAtIndex(n);
    }

    /**
     * Blocks the caller while the queue is not empty, checking again on
     * each notification or when the timeout expires.
     */
    public synchronized void waitForItems(int timeout) throws
            InterruptedException {
        // Waits until the queue has been drained; the timeout only bounds each wait before the
        // check is made again.
        while (!isEmpty()) {
            wait(timeout);
        }
    }

    /**
     * Blocks the caller until a signal is received. A signal is
     * received when one item is added to the queue.
     */
    public synchronized void waitUntilNotEmpty() throws InterruptedException {
        while (isEmpty()) {
            wait();
        }
    }

    /**
     * Returns the first element object of this queue without removing
     * it. If the queue is empty, an exception object is thrown.
     */
    public synchronized Object peekFirst() throws Exception {
        if (size == 0) {
            throw new Exception("NoSuchElement");
        }

        return head.next.value;
    }

    /**
     * Removes an element at index from the queue.
     */
    public synchronized void removeAt(int n) throws Exception {
        takeAt(n);

        notify();
    }

    /**
     * Removes the first element from the queue. Returns the value of the first
     * element.
     */
    public synchronized Object removeFirst() throws Exception {
        // On an empty queue head.next is the head itself, and unlink throws NoSuchElement before
        // anything changes.
        Object x = head.next.value;
        unlink(head.next);

        // notify wakes a single waiting thread.
        notify();

        return x;
    }

    public synchronized void enqueue(Object item) {
        addLast(item);

        // All waiters, so that one in waitForItems cannot take the wakeup meant for takeFirst.
        notifyAll();
    }

    /**
     * Returns and removes the head of this queue, waiting until an
     * element is added if the queue is empty.
     */
    public synchronized Object takeFirst() throws Exception {
        // The loop checks again after every wakeup, since one that finds the queue still empty
        // must keep waiting.
        while (isEmpty()) {
            wait();
        }

        return removeFirst();
    }

    /**
     * Clears out all the entries from the queue.
     */
    public synchronized void clear() {
        reset();
        notify();
    }

    /**
     * Gets total number of elements in this queue. The method
     * performs a synchronized queue access.
     */
    public synchronized int count() {
        return getSize();
    }

    /**
     * Adds an item at the head of the queue.
     */
    public synchronized void addFirst(Object obj) {
        insertAfter(obj, head.next);
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized void addLast(Object x) {
        // Inserting before the head appends at the tail; addFirst inserts before head.next, which
        // is the front.
        insertAfter(x, head);
    }

    /**
     * Returns the number of elements in this list.
     */
    public synchronized int getSize() {
        return size;
    }

    /**
     * Removes all data values in this list. Lisp like reset; hence
     * all references to the all links are removed so that the garbage
     * collector can clean the whole list.
     */
    public synchronized void reset() {
        head.next = head.prev = head;
        size = 0;
    }

    /**
     * Returns the element at the specified position in this list.
     */
    public synchronized Object getAtIndex(final int index) {
        return nodeAt(index).value;
    }

    /**
     * Inserts the specified element at the specified position in this
     * list.
     */
    public synchronized void insertAt(final int index, final Object x) {
        // An index equal to size inserts before the head, which is the end of the list.
        insertAfter(x, (index == size) ? head : nodeAt(index));
    }


    /**
     * Removes the element at the specified position in this list. If
     * the index is out of bounds, an exception is thrown.
     */
    public synchronized Object takeAt(final int index) throws Exception {
        LinkedNode e = nodeAt(index);

        unlink(e);

        return e.value;
    }

    /**
     * Returns a reference of the node at a given index.
     */
    private synchronized LinkedNode nodeAt(final int index) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size: " + size);
        }

        LinkedNode p = head;

        /* Half way optimization */
        if (index < (size >> 1)) {
            for (int i = 0; i <= index; ++i) {
                p = p.next;
            }
        } else {
            for (int i = size; i > index; --i) {
                p = p.prev;
            }
        }

        return p;
    }

    /**
     * Inserts a given element before a valid list node referenced by p.
     */
    private LinkedNode insertAfter(final Object x, final LinkedNode p) {
        // The new node sits between p.prev and p, so this inserts before p. It is only called from
        // synchronized methods.
        LinkedNode n = new LinkedNode(x, p, p.prev);
        n.prev.next = n;
        n.next.prev = n;

        ++size;

        return n;
    }

    /**
     * Disconnects this node from list.
     */
    private synchronized void unlink(final LinkedNode e) throws Exception {
        if (e == head) {
            throw new Exception("NoSuchElement");
        }

        e.prev.next = e.next;
        e.next.prev = e.prev;

        --size;
    }

    public synchronized Object[] toArray() {
        Object[] items = new Object[size];
        LinkedNode p = head.next;
        for (int i = 0; p != head; p = p.next) {
            items[i++] = p.value;
        }

        return items;
    }
}
