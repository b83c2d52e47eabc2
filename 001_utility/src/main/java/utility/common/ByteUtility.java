/*
 * Converts ints, int lists, strings and serializable objects to and from byte arrays. Ints become
 * four big-endian bytes. The int and string list methods first turn each element into a byte array
 * and then call combineByteArrayList, which packs a count, one length per element and then the
 * element bytes; their decoders run the same steps in reverse. Serializable lists go through Java
 * object serialization instead, with the count written first. Every combine method turns a null
 * input into the one-byte array {1}, and every decompose method turns that array back into null.
 */
package utility.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

//byte数组的转换工具类

public class ByteUtility {
	/**
	 * Charset name used to encode and decode strings in the string list methods.
	 */
	private final static String ENCODE = "utf-8";

	/**
	 * Demo that round-trips one int through its four-byte form, then a three-element String array
	 * through object serialization, printing each result.
	 */
	public static void main(String[] args) {

		//由int到byte[]，再到int的测试
		byte[] data = ByteUtility.convertIntToByte(-999999999);
		System.out.println(ByteUtility.convertByteToInt(data));
		for(int i = 0; i < data.length; i++){
			System.out.print(data[i] + ",");
		}
		
		//由字符串数组（可序列化对象）到byte[]，再到字符串数组的测试
		System.out.println("\narray test");
		ArrayList<String> strings = new ArrayList<String>();
		strings.add("aa");
		strings.add("bb");
		strings.add("dd");
		
		String[] ss = new String[3];
		// The array passed in has exactly the list's size, so toArray fills it and returns it
		// instead of allocating a new one.
		ss = strings.toArray(ss);
		System.out.println("ss length:" + ss.length);
		for(int i = 0; i < ss.length; i++){
			System.out.println(ss[i]);
		}
		
		byte[] bytedata = ByteUtility.combineSerializableArray(ss);
		System.out.println("bytedata length:" + bytedata.length);
		
		ArrayList<String> stringsOut = ByteUtility.decomposeToSerializableArrayList(bytedata);
		System.out.println("stringsOut length=" + stringsOut.size());
		for(int i = 0; i < stringsOut.size(); i++){
			System.out.println(stringsOut.get(i));
		}
	}

	/**
	 * Reads the first four bytes as a big-endian int and ignores any extra bytes. The 0xff mask
	 * stops a negative byte from sign-extending, so {0,0,0,-1} gives 255 rather than -1. An array
	 * shorter than four bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static int convertByteToInt(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Writes the int most significant byte first, using shifts of 24, 16, 8 and 0, so 258 gives
	 * {0,0,1,2}. The byte cast keeps only the low eight bits of each shifted value.
	 */
	public static byte[] convertIntToByte(int num) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (num >>> (24 - i * 8));
		}
		return b;
	}

	/*以下均假设元素个数小于Integer.MAX_VALUE个
	 * 序列化数组（可序列化对象）的格式为：
	 * 数组元素个数整数（4Byte），序列化的第一个元素，第二个元素，……
	 * 
	 * 序列化数组列表（序列化数组是简单数组，嵌套数组通常没有意义）的格式为：
	 * 数组大小整数（4Byte），各子数组大小整数，各子数组
	 */

	public static byte[] combineIntArray(int[] inputData) {
		//null数组用长度为1，元素为1（整型1、字节1）的byte[]表示，需区别空数组
		if (inputData == null) {
			return new byte[] { 1 };
		}

		ArrayList<byte[]> data = new ArrayList<byte[]>();
		for (int i = 0; i < inputData.length; i++) {
			data.add(ByteUtility.convertIntToByte(inputData[i]));
		}

		return ByteUtility.combineByteArrayList(data);
	}

	/**
	 * Reverses combineIntArray: decomposeToByteArrayList returns four-byte elements, and each one
	 * is read back as one int.
	 */
	public static int[] decomposeToIntArray(byte[] inputData) {
		if (inputData == null) {
			return null;
		}
		if (inputData.length == 1 && inputData[0] == 1) {
			return null;
		}

		ArrayList<byte[]> data = ByteUtility.decomposeToByteArrayList(inputData);

		int[] result = new int[data.size()];
		for (int i = 0; i < data.size(); i++) {
			result[i] = ByteUtility.convertByteToInt(data.get(i));
		}

		return result;
	}

	public static byte[] combineIntArrayList(ArrayList<Integer> inputData) {
		//null数组用长度为1，元素为1（整型1、字节1）的byte[]表示，需区别空数组
		if (inputData == null) {
			return new byte[] { 1 };
		}

		// Unboxes into a primitive array, so a null element in the list throws
		// NullPointerException here.
		int[] data = new int[inputData.size()];
		for (int i = 0; i < inputData.size(); i++) {
			data[i] = inputData.get(i);
		}

		return ByteUtility.combineIntArray(data);
	}

	public static ArrayList<Integer> decomposeToIntArrayList(byte[] inputData) {
		int[] data = ByteUtility.decomposeToIntArray(inputData);
		if (data == null) {
			return null;
		}

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < data.length; i++) {
			result.add(data[i]);
		}

		return result;
	}

	public static byte[] combineStringArrayList(ArrayList<String> inputData) {
		//null数组用长度为1，元素为1（整型1、字节1）的byte[]表示，需区别空数组
		if (inputData == null) {
			return new byte[] { 1 };
		}

		ArrayList<byte[]> data = new ArrayList<byte[]>();
		for (String s : inputData) {
			// Because a null string is stored as zero bytes, decoding gives it back as an empty
			// string, not null.
			if (s != null) {
				try {
					data.add(s.getBytes(ENCODE));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				//null字符串用长度为0的byte[]表示
				data.add(new byte[0]);
			}
		}

		return ByteUtility.combineByteArrayList(data);
	}
	
	/**
	 * Reverses combineStringArrayList by decoding each element's bytes as UTF-8.
	 */
	public static ArrayList<String> decomposeToStringArrayList(byte[] inputData){
		if (inputData == null) {
			return null;
		}
		if (inputData.length == 1 && inputData[0] == 1) {
			return null;
		}

		ArrayList<byte[]> data = ByteUtility.decomposeToByteArrayList(inputData);
		
		ArrayList<String> result = new ArrayList<String>();
		for(byte[] s : data){
			try {
				result.add(new String(s, ENCODE));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/*以下为基本方法，其他数组方法均调用下面基本方法
	 * 
	 */
	public static byte[] combineByteArrayList(ArrayList<byte[]> inputData) {
		//null数组用长度为1，元素为1（整型1、字节1）的byte[]表示，需区别空数组
		if (inputData == null) {
			return new byte[] { 1 };
		}

		// Builds the output as one list of pieces: first the element arrays, then each element's
		// four-byte length inserted before them, then the four-byte count inserted at the front.
		// For the elements "ab" and an empty array, the result is the ints 2, 2 and 0 followed by
		// the two bytes, 14 bytes in all. An empty list gives only a four-byte zero count, so it
		// can never equal the one-byte null marker.
		ArrayList<byte[]> data = new ArrayList<byte[]>();

		//加上元素个数整数
		data.addAll(inputData);
		// The count must be taken here, before the length arrays are added to the same list.
		byte[] totalSizeData = ByteUtility.convertIntToByte(data.size());

		ArrayList<byte[]> childSizeData = new ArrayList<byte[]>();
		for (byte[] d : data) {
			childSizeData.add(ByteUtility.convertIntToByte(d.length));
		}
		//加上子数组大小整数列表到子数组列表之前
		data.addAll(0, childSizeData);

		//加元素个数整数到子数组列表之前
		data.add(0, totalSizeData);

		//合并
		int allSize = 0;
		// The first pass sums the piece sizes so the output can be allocated once, and the second
		// pass copies the pieces in order.
		for (byte[] d : data) {
			allSize += d.length;
		}

		byte[] totalData = new byte[allSize];

		int index = 0;
		for (byte[] d : data) {
			for (byte b : d) {
				totalData[index] = b;
				index++;
			}
		}

		return totalData;
	}

	/**
	 * Reads the count from the first four bytes, then that many four-byte lengths, then cuts out
	 * each element's bytes in order. Nothing checks bounds, so input shorter than its headers
	 * claim throws ArrayIndexOutOfBoundsException, and bytes after the last element are ignored.
	 */
	public static ArrayList<byte[]> decomposeToByteArrayList(byte[] inputData) {
		if (inputData == null) {
			return null;
		}
		if (inputData.length == 1 && inputData[0] == 1) {
			return null;
		}

		//获取元素个数
		int size =
				ByteUtility.convertByteToInt(new byte[] { inputData[0], inputData[1], inputData[2], inputData[3] });
		int[] childSize = new int[size];

		//获取子尺寸
		int index = 4;
		for (int i = 0; i < size; i++) {
			childSize[i] =
					ByteUtility.convertByteToInt(new byte[] { inputData[index + 0], inputData[index + 1],
							inputData[index + 2], inputData[index + 3] });
			index += 4;
		}

		//获取子标的byte数组
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		for (int i = 0; i < size; i++) {
			byte[] d = new byte[childSize[i]];
			for (int j = 0; j < d.length; j++) {
				d[j] = inputData[index];
				index++;
			}

			result.add(d);
		}

		return result;
	}

	//可序列化的基本方法
	public static byte[] combineSerializableArrayList(ArrayList<? extends Serializable> inputData) {
		if (inputData == null) {
			return new byte[] { 1 };
		}

		// The count is written with writeInt before the objects so the reader knows how many
		// readObject calls to make.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeInt(inputData.size());
			for (Serializable s : inputData) {
				oos.writeObject(s);
			}
			// Flushing pushes the stream's buffered data into baos before toByteArray reads it.
			oos.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return baos.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> ArrayList<T> decomposeToSerializableArrayList(byte[] inputData) {
		if (inputData == null) {
			return null;
		}
		if (inputData.length == 1 && inputData[0] == 1) {
			return null;
		}

		// Reads the count written by combineSerializableArrayList or combineSerializableArray,
		// then that many objects. The cast to T is unchecked, so a wrong element type fails only
		// where the caller uses it. A class missing from the classpath comes out as
		// IllegalArgumentException, and stream errors come out as UncheckedIOException.
		ByteArrayInputStream bais = new ByteArrayInputStream(inputData);
		ObjectInputStream ois;
		ArrayList<T> result = new ArrayList<T>();

		try {
			ois = new ObjectInputStream(bais);
			int length = ois.readInt();
			for (int i = 0; i < length; i++) {
				result.add((T) ois.readObject());
			}

			ois.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}

		return result;
	}

	/**
	 * Writes the same layout as combineSerializableArrayList, so decomposeToSerializableArrayList
	 * reads its output back, as a list rather than an array.
	 */
	public static <T extends Serializable> byte[] combineSerializableArray(T[] inputData) {
		if (inputData == null) {
			return new byte[] { 1 };
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeInt(inputData.length);
			for (Serializable s : inputData) {
				oos.writeObject(s);
			}
			oos.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return baos.toByteArray();
	}
}
