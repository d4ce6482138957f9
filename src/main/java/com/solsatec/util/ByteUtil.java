package com.solsatec.util;

import java.util.Arrays;

/**
 * 字节与十六进制文本之间的转换
 */
public class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	// 出错时填入的字节：ISO 7816 的 "6F 00"（无明确原因的错误）
	private static final byte ERROR_BYTE = 0x6F;

	// 字节数组转十六进制文本，如 {0x01,(byte)0xAB} 得到 "01AB"
	public static String printHexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte value : b) {
			sb.append(HEX[(value >> 4) & 0x0F]).append(HEX[value & 0x0F]);
		}
		return sb.toString();
	}

	// 十六进制文本转字节数组，每两个字符一个字节
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.isEmpty()) {
			return new byte[0];
		}
		byte[] d = new byte[hexString.length() / 2];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return d;
	}

	// 用固定的错误报文填满数组，使出错的回复不同于空回复
	public static void setByteValue(byte[] b) {
		Arrays.fill(b, ERROR_BYTE);
	}
}
