/*
 * Fills the set past its first array size, removes one key, and checks that flip returns the rest
 * in order with a null after them.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SelectedSelectionKeySetTest
{
	@Test
	public void flipHandsOutTheKeysLeftEndedByNullAndStartsEmpty()
	{
		SelectedSelectionKeySet set = new SelectedSelectionKeySet();
		List<SelectionKey> keys = new ArrayList<SelectionKey>();
		for (int i = 0; i < 20; i++)
		{
			// Keys with no channel or selector are enough, since the set compares keys only by
			// identity.
			SelectionKey key = new AbstractSelectionKey()
			{
				public SelectableChannel channel() { return null; }
				public Selector selector() { return null; }
				public int interestOps() { return 0; }
				public SelectionKey interestOps(int ops) { return this; }
				public int readyOps() { return 0; }
			};
			keys.add(key);
			set.add(key);
		}
		SelectionKey cancelled = keys.remove(3);
		assertTrue(set.remove(cancelled));
		assertFalse(set.contains(cancelled));
		assertTrue(set.contains(keys.get(3)));
		SelectionKey[] ready = set.flip();
		assertEquals(keys, Arrays.asList(ready).subList(0, 19));
		assertNull(ready[19]);
		assertEquals(0, set.size());
		// The 20 adds grew the first array to 32 slots; the second flip returns the other array,
		// still all null.
		assertNull(set.flip()[0]);
	}
}
