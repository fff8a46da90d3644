/*
 * Checks UUID.gen: a single id matches a 24-character pattern and differs from the next id, gen(n)
 * returns n ids, and gen(0) returns null.
 */
package com.pelrofen.BCR_Service_SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UUIDTest {

	@Test
	public void genGivesDistinct24LetterIds() {
		String id = UUID.gen();
		assertTrue(id, id.matches("[0-9A-FHJ-NP-Yabdefghrty]{24}"));
		assertNotEquals(id, UUID.gen());
		String[] ids = UUID.gen(3);
		assertEquals(3, ids.length);
		assertNotEquals(ids[0], ids[2]);
		assertNull(UUID.gen(0));
	}
}
