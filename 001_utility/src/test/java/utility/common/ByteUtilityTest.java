/*
 * ByteUtility's encodings are checked by round trips: an int as four big-endian bytes, and int,
 * string and serializable arrays and lists combined into one byte array and decomposed back. The
 * cases cover null and empty input and an element that cannot be serialized.
 */
package utility.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ByteUtilityTest {
	@Test
	public void intsRoundTripBigEndian() {
		// 0x12345678 gives the bytes 12 34 56 78, most significant first.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, ByteUtility.convertIntToByte(0x12345678));
		// Zero, negatives and both extremes check that the sign bit and all four bytes survive.
		for (int i : new int[] { 0, -1, -999999999, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
			assertEquals(i, ByteUtility.convertByteToInt(ByteUtility.convertIntToByte(i)));
		}
	}

	@Test
	public void nullArraysStayNullAndEmptyOnesEmpty() {
		// A null array comes back null while an empty one comes back with length 0, so the
		// encoding tells the two apart.
		assertNull(ByteUtility.decomposeToIntArray(ByteUtility.combineIntArray(null)));
		assertEquals(0, ByteUtility.decomposeToIntArray(ByteUtility.combineIntArray(new int[0])).length);
		assertNull(ByteUtility.decomposeToStringArrayList(ByteUtility.combineStringArrayList(null)));
		assertNull(ByteUtility.decomposeToSerializableArrayList(ByteUtility.combineSerializableArrayList(null)));
		assertNull(ByteUtility.decomposeToIntArrayList(null));
	}

	@Test
	public void arraysRoundTrip() {
		assertEquals(Arrays.asList(7, -3, 65536), ByteUtility.decomposeToIntArrayList(ByteUtility.combineIntArrayList(new ArrayList<Integer>(Arrays.asList(7, -3, 65536)))));
		// a null string comes back empty
		ArrayList<String> strings = new ArrayList<String>(Arrays.asList("aa", null, "\u00e9t\u00e9"));
		// The accented string comes back intact, so characters beyond ASCII survive the encoding.
		assertEquals(Arrays.asList("aa", "", "\u00e9t\u00e9"), ByteUtility.decomposeToStringArrayList(ByteUtility.combineStringArrayList(strings)));
		assertEquals(Arrays.asList("aa", "bb"), ByteUtility.<String> decomposeToSerializableArrayList(ByteUtility.combineSerializableArray(new String[] { "aa", "bb" })));
	}

	@Test
	public void anElementThatCannotBeSerializedGivesNoBytes() {
		// a serializable list holding an object that is not
		Serializable bad = new ArrayList<Object>(Arrays.asList(new Object()));
		try {
			// A failure to serialize shows as UncheckedIOException, in both the list form and the
			// array form.
			ByteUtility.combineSerializableArrayList(new ArrayList<Serializable>(Arrays.asList("aa", bad)));
			fail("list");
		} catch (UncheckedIOException expected) {
		}
		try {
			ByteUtility.combineSerializableArray(new Serializable[] { "aa", bad });
			fail("array");
		} catch (UncheckedIOException expected) {
		}
	}
}
