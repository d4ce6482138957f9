/*
 * Turns a raw identity card record into an IdentityCard. getData strips a 2-byte header, slices
 * text fields at fixed offsets, decodes them as UTF-16LE, maps the sex and nation codes through
 * getSex and getNation, and passes the 1024-byte photo block to ImageAnalysis. ImageAnalysis works
 * through files in the directory sTeDatPath, so initImagePath must run first: it puts base.dat and
 * license.lic there and removes any old zp.bmp. After a successful IDCReaderSDK call, zp.bmp is
 * read back from that directory. The directory string is joined to file names with no separator
 * added, so it must end with one.
 */
package com.solsatec.util;

import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.ivsign.android.IDCReader.IdentityCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 解码身份证信息的方法类
 */
public class DataUtil {

	/**
	 * Hex text that initImagePath turns into bytes and writes as base.dat, only when that file
	 * does not exist yet.
	 */
	private static String baseDat = "1D5A0000010000000100000001000000862500000E0000000200000000000000141100001000000003000000000000000B080000120000000400000000000000D8030000140000000500000000000000DA010000170000000600000000000000E50000001900000007000000000000006F0000001C0000000800000000000000360000001E00000009000000000000001A000000210000000A000000000000000D000000230000000B0000000000000006000000090000000C00000000000000030000000A0000000D00000000000000010000000C0000000D000000000000007F5A00000F0000000F00000001000000253F0000240000001000000000000000F22C00002600000011000000000000007C200000270000001200000000000000B9170000280000001300000000000000821100002A0000001400000000000000EF0C00002B0000001500000000000000A10900002D00000016000000000000002F0700002E00000017000000000000005C0500003000000018000000000000000604000031000000190000000000000003030000330000001A0000000000000040020000340000001B00000000000000B1010000360000001C0000000000000044010000380000001D00000000000000F5000000390000001E00000000000000B70000003B0000001F000000000000008A0000003C0000002000000000000000680000003E00000021000000000000004E0000003F00000022000000000000003B0000002000000023000000000000002C000000210000000900000000000000E15A00002500000025000000010000004C4800004000000026000000000000000D3A0000410000002700000000000000F12E00004300000028000000000000001F260000440000002900000000000000331F0000450000002A00000000000000A8190000460000002B0000000000000018150000480000002C0000000000000077110000490000002D00000000000000740E00004A0000002E00000000000000FB0B00004B0000002F00000000000000F80900004D0000003000000000000000610800004E0000003100000000000000060700004F0000003200000000000000CD050000300000003300000000000000DE0400003200000034000000000000000F04000032000000350000000000000063030000330000003600000000000000D40200003400000037000000000000005C020000350000003800000000000000F8010000360000003900000000000000A4010000370000003A0000000000000060010000380000003B0000000000000025010000390000003C00000000000000F60000003A0000003D00000000000000CB0000003B0000003E00000000000000AB0000003D0000003F000000000000008F0000003D0000002000000000000000125B0000410000004100000001000000044D00005000000042000000000000002C410000510000004300000000000000D8370000520000004400000000000000E82F00005300000045000000000000003C29000054000000460000000000000079230000560000004700000000000000DF1E0000570000004800000000000000A91A00005700000049000000000000004E170000480000004A0000000000000024140000480000004B000000000000009C1100004A0000004C000000000000006B0F00004A0000004D00000000000000510D00004B0000004E00000000000000B60B00004D0000004F00000000000000400A00004D0000003000000000000000325800005000000051000000010000001C4D00005800000052000000000000008E430000590000005300000000000000DD3B00005A0000005400000000000000EE3400005B0000005500000000000000AE2E00005C00000056000000000000009A2900005D00000057000000000000001625000056000000470000000000000070550000580000005900000001000000A94C00005F0000005A00000000000000D9440000600000005B00000000000000223E0000610000005C0000000000000024380000630000005D00000000000000B4320000630000005E00000000000000172E00005D0000005600000000000000A85600005F0000006000000001000000464F0000650000006100000000000000E5470000660000006200000000000000CF4100006700000063000000000000003D3C00006800000064000000000000005E370000630000005D00000000000000315200006900000066000000000000000F4C00006A0000006700000000000000394600006B00000068000000000000005E41000067000000630000000000000027560000690000006A00000001000000E75000006C0000006B00000000000000854B00006D0000006700000000000000975500006E0000006D000000000000004F5000006F0000006B00000000000000105A00006E0000006F0000000100000022550000700000006D00000000000000EB590000700000006F0000000100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

	/**
	 * Hex text read only by getTempInput; initImagePath never writes it to a file.
	 */
	private static String licenseDat = "294E3B76DBB99D3C6A784488A9B923CC96BC05E0D2D807B5F133D1ABAF2EFD7DFA635F8C83D776A0D0CFB75190EA9FA9635CC150AE15E74004AE30AF92E57BB0";

	/**
	 * Hex text that initImagePath writes, as bytes, to license.lic when that file is missing.
	 */
	private static String licenseLic = "76BBDE3633F5AE47359E2B3C7EFBBC3AA1AF4D712E7C61D3DBA003C69040C0AB";

	// 获取读取的身份证数据方法
	public static IdentityCard getData(byte[] cardData, String sTeDatPath, String decodeType) {
		// A record that does not cover the photo block, 1282 bytes (2 header bytes + 256 + 1024),
		// yields null.
		if (cardData.length < 1282) {
			return null;
		}
		IdentityCard card = null;
		// 去掉前两个字节的头部
		byte[] personInfo = new byte[cardData.length - 2];
		// All offsets below are relative to personInfo, so they sit 2 bytes after the same
		// position in cardData.
		System.arraycopy(cardData, 2, personInfo, 0, personInfo.length);

		// Field layout inside personInfo, in bytes: name 0-29, sex 30-31, nation 32-35, birthday
		// 36-51, address 52-121, number 122-157, issuing office 158-187, validity start 188-203,
		// validity end 204-219. Each field is UTF-16LE, two bytes per character, so the 30-byte
		// name holds up to 15 characters.
		byte[] name = new byte[30];
		System.arraycopy(personInfo, 0, name, 0, name.length);

		byte[] sex = new byte[2];
		System.arraycopy(personInfo, 30, sex, 0, sex.length);

		byte[] min_zu = new byte[4];
		System.arraycopy(personInfo, 32, min_zu, 0, min_zu.length);

		byte[] birthday = new byte[16];
		System.arraycopy(personInfo, 36, birthday, 0, birthday.length);

		byte[] address = new byte[70];
		System.arraycopy(personInfo, 52, address, 0, address.length);

		byte[] cardNumber = new byte[36];
		System.arraycopy(personInfo, 122, cardNumber, 0, cardNumber.length);

		byte[] theLicenceOffice = new byte[30];
		System.arraycopy(personInfo, 158, theLicenceOffice, 0, theLicenceOffice.length);

		byte[] QYStartToCard = new byte[16];
		System.arraycopy(personInfo, 188, QYStartToCard, 0, QYStartToCard.length);
		byte[] QYEndToCard = new byte[16];
		System.arraycopy(personInfo, 204, QYEndToCard, 0, QYEndToCard.length);

		try {
			// UnicodeLittleUnmarked is Java's alias for UTF-16LE without a byte-order mark. trim
			// removes leading and trailing characters at or below U+0020, such as space or NUL
			// padding in unused positions.
			String nameText = new String(name, "UnicodeLittleUnmarked").trim();
			String sexText = new String(sex, "UnicodeLittleUnmarked").trim();
			String min_zu_text = new String(min_zu, "UnicodeLittleUnmarked").trim();
			String birthText = new String(birthday, "UnicodeLittleUnmarked").trim();
			String addressText = new String(address, "UnicodeLittleUnmarked").trim();
			String cardNumberText = new String(cardNumber, "UnicodeLittleUnmarked").trim();
			String theLicenceOfficeText = new String(theLicenceOffice, "UnicodeLittleUnmarked").trim();
			String QYStartToCardText = new String(QYStartToCard, "UnicodeLittleUnmarked").trim();
			String QYEndToCardText = new String(QYEndToCard, "UnicodeLittleUnmarked").trim();

			// 通过分析提取到的身份证DATA数据，初步拆分到身份证的明细数据
			card = new IdentityCard();
			card.setNameText(nameText);
			// getSex and getNation run Integer.parseInt on the trimmed text, so a code field
			// holding non-digits throws NumberFormatException out of getData. An empty field gives
			// the unknown label instead.
			card.setSexText(getSex(sexText));
			card.setMingZuText(getNation(min_zu_text));
			card.setBirthdayText(birthText);
			card.setNumberText(cardNumberText);
			card.setAddressText(addressText);
			card.setQianfaText(theLicenceOfficeText);
			card.setStartText(QYStartToCardText);
			card.setEndText(QYEndToCardText);
			// decodeType is stored as the caller passed it; nothing in the record sets it.
			card.setDecodeText(decodeType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Bytes 256-1279 of personInfo are the photo data. ImageAnalysis never returns null, so
		// RecvImgByByte gets at least an empty array when decoding fails.
		byte[] imageInfo = new byte[1024];
		System.arraycopy(personInfo, 256, imageInfo, 0, imageInfo.length);
		// 图片解码的方法
		byte[] imageData = ImageAnalysis(sTeDatPath, imageInfo);
		card.setRecvImgByByte(imageData);

		// Bytes 248-249 hold one UTF-16LE character that marks the card type. Only the exact text
		// J, after trim, sets H_M_T and reads the two extra fields.
		byte[] isHM_Info = new byte[2];
		System.arraycopy(personInfo, 248, isHM_Info, 0, isHM_Info.length);
		try {
			// 卡片类型标识为"J"时，再提取通行证号码和签发次数
			String isHM_TString = new String(isHM_Info, "UnicodeLittleUnmarked").trim();
			if ("J".equals(isHM_TString)) {
				card.setH_M_T(true);
				// The passport number is bytes 220-237 (9 characters) and the issue count is bytes
				// 238-241 (2 characters). Both lie after the validity end date, which finishes at
				// byte 219.
				byte[] passPortNumber = new byte[18];
				System.arraycopy(personInfo, 220, passPortNumber, 0, passPortNumber.length);
				byte[] counts = new byte[4];
				System.arraycopy(personInfo, 238, counts, 0, counts.length);

				String passPortNumberText = new String(passPortNumber, "UnicodeLittleUnmarked").trim();
				String countsText = new String(counts, "UnicodeLittleUnmarked").trim();

				card.setPassPortNumber(passPortNumberText);
				card.setQianfaCounts(countsText);
			} else {
				// Any other marker, including an empty one, clears H_M_T and leaves the passport
				// number and count unset.
				card.setH_M_T(false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return card;
	}

	// 身份证图片解码的详细方法
	private static byte[] ImageAnalysis(String sTeDatPath, byte[] imageInfo) {
		LOGUtil.writeLOG("imageInfo rootPath=" + sTeDatPath);

		// wltInit gets the directory that initImagePath prepares. Any return value other than 0
		// skips decoding and falls through to the empty result.
		if (IDCReaderSDK.wltInit(sTeDatPath) == 0) {
			// wltGetBMP takes this fixed 12-byte buffer along with the 1024 photo bytes; indexes
			// 1, 3 and 11 stay zero.
			byte[] lenbuf = new byte[12];
			lenbuf[0] = 0x05;
			lenbuf[2] = 0x01;
			lenbuf[4] = (byte) 0x5B;
			lenbuf[5] = 0x03;
			lenbuf[6] = 0x33;
			lenbuf[7] = 0x01;
			lenbuf[8] = 0x5A;
			lenbuf[9] = (byte) 0xB3;
			lenbuf[10] = 0x1E;

			int flag = IDCReaderSDK.wltGetBMP(imageInfo, lenbuf);
			LOGUtil.writeLOG("imageInfo flag=" + flag);
			// Only a flag of 1 leads on to reading zp.bmp from the same directory. wltGetBMP
			// returns just an int, so the image bytes come from that file.
			if (flag == 1) {
				LOGUtil.writeLOG("ImageAnalysis success");
				String filePath = sTeDatPath + "zp.bmp";
				// The buffer is a fixed 39580 bytes and is returned after one read call, whatever
				// the file's size. If the file is shorter, the tail stays zero; if it is longer,
				// the rest is not read.
				byte[] bmpinfo = new byte[39580];
				// If zp.bmp is absent even after a flag of 1, the method logs its exit and returns
				// the empty array.
				if (new File(filePath).exists()) {
					InputStream inputStream = null;
					try {
						inputStream = new FileInputStream(filePath);
						inputStream.read(bmpinfo);
						// Returning inside try still runs the finally block, so the stream is
						// closed before the caller gets the bytes.
						return bmpinfo;
					} catch (FileNotFoundException e) {
						Log.e("FileError", "File not found");
						e.printStackTrace();
					} catch (IOException e1) {
						Log.e("FileError", "File read failure");
						e1.printStackTrace();
					} finally {
						try {
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e2) {
							Log.e("FileError", "File close failure");
							e2.printStackTrace();
						}
					}
				}
			} else {
				LOGUtil.writeLOG("ImageAnalysis failed");
			}
		}
		LOGUtil.writeLOG("ImageAnalysis exit");
		// Every failure path ends here with a zero-length array rather than null: a failed init, a
		// flag other than 1, a missing file or an I/O error.
		return new byte[] {};
	}

	// 初始化图片的存放位置
	public static void initImagePath(String sTeDatPath) {
		// mkdirs also creates missing parent directories. Its result is not checked, so a failure
		// shows only when creating the files below throws.
		File file = new File(sTeDatPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		String imagePath = sTeDatPath + "zp.bmp";
		String wltPath = sTeDatPath + "base.dat";
		String lic = sTeDatPath + "license.lic";
		// With the old zp.bmp deleted, ImageAnalysis cannot pick up a photo left from an earlier
		// card when the next decode writes none.
		if (new File(imagePath).exists()) {
			new File(imagePath).delete();
		}
		try {
			File wlt_baseFile = new File(wltPath);
			File licFile = new File(lic);
			// Each file is written only when absent, so an existing base.dat or license.lic is
			// kept as it is, even if it is empty.
			if (!wlt_baseFile.exists()) {
				wlt_baseFile.createNewFile();
				FileOutputStream wltOutputStream = new FileOutputStream(wltPath);
				byte[] wlt_baseFileByte = ByteUtil.hexStringToBytes(baseDat);
				try {
					wltOutputStream.write(wlt_baseFileByte);
				} finally {
					// close in finally runs even when write throws. That IOException then reaches
					// the outer catch, which only logs it.
					wltOutputStream.close();
				}
			}
			if (!licFile.exists()) {
				licFile.createNewFile();
				FileOutputStream licOutputStream = new FileOutputStream(lic);
				byte[] licByte = ByteUtil.hexStringToBytes(licenseLic);
				try {
					licOutputStream.write(licByte);
				} finally {
					licOutputStream.close();
				}
			}
		} catch (IOException e) {
			// An IOException from base.dat ends the method here, so license.lic is not attempted
			// in that call.
			Log.e("FileError", "File create failed");
			e.printStackTrace();
		}
	}

	/**
	 * Decodes licenseDat two hex characters at a time, parsing each pair in base 16 and casting it
	 * to a byte. For example, "0A" gives 10, and "FF" gives 255, which is stored as -1. The array
	 * is half the string's length, so an odd final character would be ignored. A new array is
	 * built on every call.
	 */
	public static byte[] getTempInput() {
		byte[] input = new byte[licenseDat.length() / 2];
		for (int i = 0; i < licenseDat.length() / 2; i++) {
			input[i] = (byte) Integer.parseInt(licenseDat.substring(i * 2, i * 2 + 2), 16);
		}
		return input;
	}

	// 得到身份证的性别
	public static String getSex(String sex) {
		// Empty text gives the unknown label. Code 1 maps to 男, 2 to 女 and 9 to 未说明; any other
		// number keeps the unknown label.
		String sexString = "未知";
		if ("".equals(sex)) {
			return "未知";
		}
		int code = Integer.parseInt(sex);
		switch (code) {
		case 1:
			sexString = "男";
			break;
		case 2:
			sexString = "女";
			break;
		case 9:
			sexString = "未说明";
			break;
		default:
			break;
		}
		return sexString;
	}

	// 得到身份证的民族
	public static String getNation(String nationNumber) {
		// Codes 1 to 56 give named groups, and 81 and 98 have their own labels. Every other code
		// from 57 to 99 gives 其它- followed by the number, so 60 gives 其它-60. Codes 0, negatives
		// and anything above 99 fall to the undefined label.
		String nationString = "未定义";

		if ("".equals(nationNumber)) {
			return "未定义";
		}
		// parseInt accepts leading zeros, so the two-digit field "05" becomes 5.
		int code = Integer.parseInt(nationNumber);

		switch (code) {
		case 1:
			nationString = "汉";
			break;
		case 2:
			nationString = "蒙古";
			break;
		case 3:
			nationString = "回";
			break;
		case 4:
			nationString = "藏";
			break;
		case 5:
			nationString = "维吾尔";
			break;
		case 6:
			nationString = "苗";
			break;
		case 7:
			nationString = "彝";
			break;
		case 8:
			nationString = "壮";
			break;
		case 9:
			nationString = "布依";
			break;
		case 10:
			nationString = "朝鲜";
			break;
		case 11:
			nationString = "满";
			break;
		case 12:
			nationString = "侗";
			break;
		case 13:
			nationString = "瑶";
			break;
		case 14:
			nationString = "白";
			break;
		case 15:
			nationString = "土家";
			break;
		case 16:
			nationString = "哈尼";
			break;
		case 17:
			nationString = "哈萨克";
			break;
		case 18:
			nationString = "傣";
			break;
		case 19:
			nationString = "黎";
			break;
		case 20:
			nationString = "傈僳";
			break;
		case 21:
			nationString = "佤";
			break;
		case 22:
			nationString = "畲";
			break;
		case 23:
			nationString = "高山";
			break;
		case 24:
			nationString = "拉祜";
			break;
		case 25:
			nationString = "水";
			break;
		case 26:
			nationString = "东乡";
			break;
		case 27:
			nationString = "纳西";
			break;
		case 28:
			nationString = "景颇";
			break;
		case 29:
			nationString = "柯尔克孜";
			break;
		case 30:
			nationString = "土";
			break;
		case 31:
			nationString = "达斡尔";
			break;
		case 32:
			nationString = "仫佬";
			break;
		case 33:
			nationString = "羌";
			break;
		case 34:
			nationString = "布朗";
			break;
		case 35:
			nationString = "撒拉";
			break;
		case 36:
			nationString = "毛南";
			break;
		case 37:
			nationString = "仡佬";
			break;
		case 38:
			nationString = "锡伯";
			break;
		case 39:
			nationString = "阿昌";
			break;
		case 40:
			nationString = "普米";
			break;
		case 41:
			nationString = "塔吉克";
			break;
		case 42:
			nationString = "怒";
			break;
		case 43:
			nationString = "乌孜别克";
			break;
		case 44:
			nationString = "俄罗斯";
			break;
		case 45:
			nationString = "鄂温克";
			break;
		case 46:
			nationString = "德昂";
			break;
		case 47:
			nationString = "保安";
			break;
		case 48:
			nationString = "裕固";
			break;
		case 49:
			nationString = "京";
			break;
		case 50:
			nationString = "塔塔尔";
			break;
		case 51:
			nationString = "独龙";
			break;
		case 52:
			nationString = "鄂伦春";
			break;
		case 53:
			nationString = "赫哲";
			break;
		case 54:
			nationString = "门巴";
			break;
		case 55:
			nationString = "珞巴";
			break;
		case 56:
			nationString = "基诺";
			break;
		case 57:
			nationString = "其它-57";
			break;
		case 58:
			nationString = "其它-58";
			break;
		case 59:
			nationString = "其它-59";
			break;
		case 60:
			nationString = "其它-60";
			break;
		case 61:
			nationString = "其它-61";
			break;
		case 62:
			nationString = "其它-62";
			break;
		case 63:
			nationString = "其它-63";
			break;
		case 64:
			nationString = "其它-64";
			break;
		case 65:
			nationString = "其它-65";
			break;
		case 66:
			nationString = "其它-66";
			break;
		case 67:
			nationString = "其它-67";
			break;
		case 68:
			nationString = "其它-68";
			break;
		case 69:
			nationString = "其它-69";
			break;
		case 70:
			nationString = "其它-70";
			break;
		case 71:
			nationString = "其它-71";
			break;
		case 72:
			nationString = "其它-72";
			break;
		case 73:
			nationString = "其它-73";
			break;
		case 74:
			nationString = "其它-74";
			break;
		case 75:
			nationString = "其它-75";
			break;
		case 76:
			nationString = "其它-76";
			break;
		case 77:
			nationString = "其它-77";
			break;
		case 78:
			nationString = "其它-78";
			break;
		case 79:
			nationString = "其它-79";
			break;
		case 80:
			nationString = "其它-80";
			break;
		case 81:
			nationString = "穿青人";
			break;
		case 82:
			nationString = "其它-82";
			break;
		case 83:
			nationString = "其它-83";
			break;
		case 84:
			nationString = "其它-84";
			break;
		case 85:
			nationString = "其它-85";
			break;
		case 86:
			nationString = "其它-86";
			break;
		case 87:
			nationString = "其它-87";
			break;
		case 88:
			nationString = "其它-88";
			break;
		case 89:
			nationString = "其它-89";
			break;
		case 90:
			nationString = "其它-90";
			break;
		case 91:
			nationString = "其它-91";
			break;
		case 92:
			nationString = "其它-92";
			break;
		case 93:
			nationString = "其它-93";
			break;
		case 94:
			nationString = "其它-94";
			break;
		case 95:
			nationString = "其它-95";
			break;
		case 96:
			nationString = "其它-96";
			break;
		case 97:
			nationString = "其它-97";
			break;
		case 98:
			nationString = "外国血统";
			break;
		case 99:
			nationString = "其它-99";
			break;
		case 0:
		default:
			nationString = "未定义";
			break;
		}
		return nationString;
	}

}
