/*
 * Seals a list of two integers with an eight-byte key through DesObjectCodec and checks that the
 * same key gives an equal list back, while a different key, or a Base64 string of only three
 * bytes, makes decryptObject throw a RuntimeException.
 */
package com.fenrelio.speedx.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesObjectCodecTest
{
	private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@Test
	public void sealedDataRoundTripsOnlyWithItsKey()
	{
		ArrayList<Integer> scores = new ArrayList<Integer>();
		scores.add(1200);
		scores.add(-3);
		String sealed = DesObjectCodec.encryptObject(scores, KEY);

		assertEquals(scores, DesObjectCodec.decryptObject(sealed, KEY));
		assertThrows(RuntimeException.class, () -> DesObjectCodec.decryptObject(sealed, new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }));
		assertThrows(RuntimeException.class, () -> DesObjectCodec.decryptObject(Base64.encode(new byte[] { 1, 2, 3 }), KEY));
	}
}
