package com.solsatec.util;

import android.content.Context;
import android.os.Handler;

import com.ivsign.android.IDCReader.IdentityCard;

import java.io.IOException;
import java.util.Arrays;

/**
 * 蓝牙和OTG读卡器共用的SAM协议：寻卡、选卡、读卡。
 * 命令帧：AA AA AA 96 69 | 长度(2) | 命令(2) | 数据 | 异或校验；
 * 回复帧：AA AA AA 96 69 | 长度(2) | SW1 SW2 SW3 | 数据 | 异或校验，SW3为0x90（寻卡为0x9F）表示成功。
 * 子类只负责收发字节。
 */
public abstract class SamCardReader {

	private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

	private static final int STATUS_OK = 0x90;
	private static final int STATUS_FIND_OK = 0x9F;

	protected final Handler mHandler;
	private final String rootPath;
	private final String way; // 结果日志里的读取方式

	protected SamCardReader(Context context, Handler handler, String way) {
		this.mHandler = handler;
		this.rootPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		this.way = way;
	}

	// 发送一帧
	protected abstract void write(byte[] frame) throws IOException;

	// 读到至少一个字节，返回读到的字节数
	protected abstract int read(byte[] buffer, int offset, int length) throws IOException;

	// 在子线程中读卡，结果通过handler返回：10000001开始，30000003成功（随后101），90000009失败
	protected void startRead() {
		new Thread() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(10000001);
				long startTime = System.currentTimeMillis();
				String result;
				try {
					IdentityCard card = DataUtil.getData(readCardData(), rootPath, "");
					if (card == null) {
						throw new IOException("身份证数据不完整");
					}
					mHandler.obtainMessage(30000003, card).sendToTarget();
					mHandler.sendEmptyMessage(101);
					result = "读取成功";
				} catch (IOException e) {
					LOGUtil.writeLOG(way + " error: " + e.getMessage());
					mHandler.obtainMessage(90000009, e.getMessage()).sendToTarget();
					result = e.getMessage();
				}
				LOGUtil.writeResultLog(way + " ；" + (System.currentTimeMillis() - startTime) + "ms ；" + result + " ；");
			}
		}.start();
	}

	// 寻卡、选卡、读卡，返回 DataUtil.getData 要的数据：两个字节的头，256字节文字，1024字节照片
	private byte[] readCardData() throws IOException {
		command(0x20, 0x01, STATUS_FIND_OK, "未找到身份证");
		command(0x20, 0x02, STATUS_OK, "选卡失败");
		byte[] data = command(0x30, 0x01, STATUS_OK, "读取身份证信息失败");
		// 数据为：文字长度(2)，照片长度(2)，文字，照片；getData会去掉开头两个字节，这里是照片长度
		if (data.length < 4) {
			throw new IOException("读卡器回复不完整");
		}
		int textLength = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int photoLength = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if (data.length < 4 + textLength + photoLength) {
			throw new IOException("读卡器回复不完整");
		}
		return Arrays.copyOfRange(data, 2, 4 + textLength + photoLength);
	}

	// 发送一条命令，返回回复中SW之后的数据；状态不对时抛出带提示的异常
	private byte[] command(int cmd, int para, int okStatus, String error) throws IOException {
		byte[] frame = new byte[PREAMBLE.length + 5];
		System.arraycopy(PREAMBLE, 0, frame, 0, PREAMBLE.length);
		frame[6] = 0x03; // 长度：命令两字节加校验一字节
		frame[7] = (byte) cmd;
		frame[8] = (byte) para;
		frame[9] = checksum(frame, 5, 9);
		LOGUtil.writeLOG("sam send " + ByteUtil.printHexString(frame));
		write(frame);

		byte[] head = new byte[PREAMBLE.length + 2];
		readFully(head);
		for (int i = 0; i < PREAMBLE.length; i++) {
			if (head[i] != PREAMBLE[i]) {
				throw new IOException("读卡器回复格式错误");
			}
		}
		int length = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
		if (length < 4) {
			throw new IOException("读卡器回复格式错误");
		}
		byte[] body = new byte[length];
		readFully(body);
		byte[] reply = new byte[head.length + length];
		System.arraycopy(head, 0, reply, 0, head.length);
		System.arraycopy(body, 0, reply, head.length, length);
		LOGUtil.writeLOG("sam recv " + ByteUtil.printHexString(reply));
		if (checksum(reply, 5, reply.length - 1) != reply[reply.length - 1]) {
			throw new IOException("读卡器回复校验错误");
		}
		if ((body[2] & 0xFF) != okStatus) {
			throw new IOException(error);
		}
		return Arrays.copyOfRange(body, 3, length - 1);
	}

	// from到to（不含）之间字节的异或
	private static byte checksum(byte[] data, int from, int to) {
		byte sum = 0;
		for (int i = from; i < to; i++) {
			sum ^= data[i];
		}
		return sum;
	}

	private void readFully(byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			done += read(buffer, done, buffer.length - done);
		}
	}
}
