/*
 * Array-backed set of selected keys. add appends in arrival order, remove shifts later keys down,
 * and lookups scan linearly comparing by identity. flip swaps the two arrays, so the next select
 * fills one while the caller reads the other.
 */
package com.wd.jni;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 替换 selector 就绪键集合: select 时由 selector 调用 add/contains/remove,
 * service() 用 flip() 取出以 null 结尾的数组遍历, 不再使用 HashSet 的迭代器。
 * Two arrays take turns: service() nulls each slot it reads, so the array it got back is empty
 * again when the next flip hands it to the selector.
 */
final class SelectedSelectionKeySet extends AbstractSet<SelectionKey>{

	private SelectionKey[] keys = new SelectionKey[16];
	private SelectionKey[] flipped = new SelectionKey[16];
	private int size = 0;

	@Override
	public boolean add(SelectionKey key){
		if(key == null){
			return false;
		}
		// The last slot stays null, so the array handed out by flip always ends with one.
		if(size + 1 >= keys.length){
			keys = Arrays.copyOf(keys, keys.length * 2);
		}
		keys[size++] = key;
		return true;
	}

	@Override
	public boolean contains(Object o){
		return indexOf(o) >= 0;
	}

	@Override
	public boolean remove(Object o){
		int i = indexOf(o);
		if(i < 0){
			return false;
		}
		// Shifting keeps the keys in slots 0 to size-1 in order; removing index 3 of 20 moves 16
		// keys down and nulls slot 19.
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		keys[--size] = null;
		return true;
	}

	private int indexOf(Object o){
		for(int i = 0; i < size; i++){
			if(keys[i] == o){
				return i;
			}
		}
		return -1;
	}

	@Override
	public int size(){
		return size;
	}

	@Override
	public Iterator<SelectionKey> iterator(){
		// Reads the live array; Arrays.asList is fixed-size, so this iterator's remove is
		// unsupported and removal goes through remove(Object).
		return Arrays.asList(keys).subList(0, size).iterator();
	}

	/**
	 * Returns the keys added since the previous flip, ended by a null slot, and starts the next
	 * round empty.
	 */
	public SelectionKey[] flip(){
		SelectionKey[] ready = keys;
		keys = flipped;
		flipped = ready;
		size = 0;
		return ready;
	}
}
