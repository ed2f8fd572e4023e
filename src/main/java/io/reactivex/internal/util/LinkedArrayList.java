package io.reactivex.internal.util;

import reactive.Observer;

/**
 * An append-only linked-array list implementation.
 *
 * @param <T> the value type
 *
 */
public class LinkedArrayList<T> {
    /**
     * Each node holds capacity values plus one trailing slot that links to the next node. With
     * capacity 4, a node is Object[5] and index 4 holds the link.
     */
    final Object[] head;
    Object[] tail;
    int tailIndex;

    final int capacity;

    /**
     * Creates an empty list with a pre-defined node capacity.
     * @param capacity the capacity of each inner node
     */
    public LinkedArrayList(int capacity) {
        this.capacity = capacity;
        Object[] array = new Object[capacity + 1];
        this.tail = array;
        this.head = array;
    }

    /**
     * Hands each stored non-null value, in order, to the observer,
     * stopping at the first value for which delivery reports true.
     * @param <U> the desired value type
     * @param observer the target observer
     * @return true if delivery of some value reported true
     */
    public <U>boolean forEachWhile(Observer<? super U> observer) {
        Object[] a = head;
        int c = capacity;

        for (;;) {
            if (a == null) {
                break;
            }

            for (int i = 0; i < c; i++) {
                Object o = a[i];
                // A null slot marks the end of the stored values, so null values can't be stored.
                if (o == null) {
                    break;
                }
                if (Notifications.accept(o, observer)) {
                    return true;
                }
            }
            // The link slot is null on the last node, which ends the walk.
            a = (Object[])a[c];
        }
        return false;
    }

    /**
     * Appends a new non-null value to the end of this linked list.
     * @param value the value to append, not null (isn't checked)
     */
    public void add(T value) {
        int c = capacity;
        int i = tailIndex;
        // When the tail node is full, a fresh node is linked in and filling restarts at index 0.
        if (i == c) {
            Object[] next = new Object[c + 1];
            tail[c] = next;
            tail = next;
            i = 0;
        }
        tail[i] = value;
        tailIndex = i + 1;
    }

    /**
     * Sets the very first value of this linked list to the given value
     * by squatting on the {@code head[0]} element.
     * @param value the value to set, not null (not checked)
     */
    public void setFirst(T value) {
        // tailIndex is left unchanged. On an empty list, the next add overwrites this value.
        head[0] = value;
    }
}
