/*
 * Keeps the ten most recently added items in insertion order and drops the oldest when full;
 * getNewest and getOldest throw NoSuchElementException when empty.
 */
package com.here.chat.util;

import java.util.LinkedList;

public final class BoundedHistory<E> {

    private int maxSize =10;
    private LinkedList<E> items = new LinkedList<E>();

    public final void add(E e){
        if(items.size()>=maxSize){
            items.poll();
        }
        items.offer(e);
    }

    public final E getNewest(){
        return items.getLast();
    }

    public final E getOldest(){
        return items.getFirst();
    }

    public final int size(){
        return items.size();
    }
}
