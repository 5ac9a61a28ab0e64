package net;

/**
 * This class serves as a Utility class for the Net package. It provides methods
 * related to Network operations.
 */
public class Util {
	/**
	 * Converts an int value to 4 bytes, least significant byte first.
	 */
	public static byte[] intToBytes(int value) {
		// For example 0x01020304 gives {4,3,2,1}.
		byte[] res = new byte[4];
		res[3] = (byte) (value >> 24);
		res[2] = (byte) ((value >> 16) & 0xff);
		res[1] = (byte) ((value >> 8) & 0xff);
		res[0] = (byte) (value & 0xff);
		return res;
	}

	/**
	 * Converts the lower 2 bytes of an int value to 2 bytes, least significant
	 * byte first.
	 */
	public static byte[] intTwoBytes(int value) {
		byte[] res = new byte[2];
		res[1] = (byte) ((value >> 8) & 0xff);
		res[0] = (byte) (value & 0xff);
		return res;
	}

	/**
	 * Converts 4 bytes, least significant byte first, to an int.
	 */
	public static int bytesToInt(byte[] source, int offset) {
		int result = 0;
		// Reads 4 bytes from offset on, so offset+3 must lie inside source.
		result = unbyte(source[0 + offset]);
		result += unbyte(source[1 + offset]) << 8;
		result += unbyte(source[2 + offset]) << 16;
		// The top byte shifted by 24 sets the sign, so bytes above 0x7F give negative results.
		result += unbyte(source[3 + offset]) << 24;
		return result;
	}

	/**
	 * Converts a signed byte into an integer as if it were unsigned.
	 */
	public static int unbyte(byte value) {
		if (value >= 0) {
			return value;
		}
		// For example -1 gives 255 and -128 gives 128.
		return 256 + value;
	}

	/**
	 * Return if two passed byte arrays are equal.
	 * 
	 * @param first
	 * @param second
	 * @return true if both arrays are equal, else false
	 */
	public static boolean equalArrays(byte[] first, byte[] second) {
		// Arrays of different lengths are never equal; a null argument throws.
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < first.length; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the sum of the elements in {x}
	 * @param x
	 * @return the sum as a long
	 */
	public static long sum(int[] x) {
		long sum = 0;
		for (int l : x) {
			sum += l;
		}
		return sum;
	}
}
