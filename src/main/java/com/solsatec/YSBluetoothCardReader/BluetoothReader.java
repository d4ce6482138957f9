package com.solsatec.YSBluetoothCardReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.solsatec.util.LOGUtil;
import com.solsatec.util.SamCardReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙读卡器：通过SPP串口连接读卡器，用SAM协议读卡。
 * 连接结果：45（obj为设备）成功，44失败。
 */
public class BluetoothReader extends SamCardReader {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private volatile BluetoothSocket socket; // 连接线程写入，主线程读取
	private InputStream inputStream;
	private OutputStream outputStream;

	public BluetoothReader(Context context, Handler handler) {
		super(context, handler, "蓝牙读取");
	}

	// 设备有蓝牙且已开启
	public boolean checkBltDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	// 在子线程中连接设备
	public void connect(final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				LOGUtil.writeLOG("bluetooth connect " + device.getAddress());
				closeBlueTooth();
				try {
					BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					newSocket.connect();
					inputStream = newSocket.getInputStream();
					outputStream = newSocket.getOutputStream();
					socket = newSocket;
					mHandler.obtainMessage(45, device).sendToTarget();
				} catch (IOException e) {
					LOGUtil.writeLOG("bluetooth connect failed: " + e.getMessage());
					mHandler.sendEmptyMessage(44);
				}
			}
		}.start();
	}

	public void readCard() {
		if (socket == null) {
			mHandler.obtainMessage(90000009, "蓝牙设备未连接").sendToTarget();
			return;
		}
		startRead();
	}

	public void closeBlueTooth() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				LOGUtil.writeLOG("bluetooth close failed: " + e.getMessage());
			}
			socket = null;
		}
	}

	@Override
	protected void write(byte[] frame) throws IOException {
		outputStream.write(frame);
		outputStream.flush();
	}

	@Override
	protected int read(byte[] buffer, int offset, int length) throws IOException {
		int n = inputStream.read(buffer, offset, length);
		if (n < 0) {
			throw new IOException("蓝牙连接已断开");
		}
		return n;
	}
}
