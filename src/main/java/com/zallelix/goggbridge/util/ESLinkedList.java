/*
 * Holds at most a fixed number of elements, 100 by default. Only add(V) checks the cap: when size
 * equals it, add(V) removes the first, oldest element before appending.
 */
package com.zallelix.goggbridge.util;

import java.util.LinkedList;

public class ESLinkedList<V> extends LinkedList<V> {
	private static final int DEFAULT_SIZE = 100;

	private static final long serialVersionUID = 1L;

	private int mMaxSize;
	
	public ESLinkedList(){
		this(DEFAULT_SIZE);
	}
	
	public ESLinkedList(int maxSize){
		mMaxSize = maxSize;
	}
	
	@Override
	public boolean add(V object){
		if(size() == mMaxSize){
			removeFirst();
		}
		return super.add(object);
	}
}
