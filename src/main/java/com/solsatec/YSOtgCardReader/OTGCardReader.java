package com.solsatec.YSOtgCardReader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.solsatec.util.LOGUtil;
import com.solsatec.util.SamCardReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * OTG（USB）读卡器：找到有批量输入和输出端点的USB设备，用SAM协议读卡。
 */
public class OTGCardReader extends SamCardReader {

	private static final String ACTION_USB_PERMISSION = "idcard.com.readidcard.USB_PERMISSION";
	private static final int TIMEOUT = 3000;

	private final Context context;
	private UsbDeviceConnection connection;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private byte[] received = new byte[0]; // 上次批量读取中还没取走的字节
	private int receivedPos;

	public OTGCardReader(Handler handler, Context context) {
		super(context, handler, "OTG读取");
		this.context = context;
	}

	// 找到读卡器并打开；没有读卡器、没有权限（此时申请权限）或打开失败时返回false
	public boolean registerOTGCard() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			return false;
		}
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface usbInterface = device.getInterface(i);
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(e);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						in = endpoint;
					} else {
						out = endpoint;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				if (!manager.hasPermission(device)) {
					LOGUtil.writeLOG("otg request permission " + device.getDeviceName());
					Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
					manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
					return false;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
				UsbDeviceConnection newConnection = manager.openDevice(device);
				if (newConnection == null || !newConnection.claimInterface(usbInterface, true)) {
					LOGUtil.writeLOG("otg open failed " + device.getDeviceName());
					return false;
				}
				connection = newConnection;
				endpointIn = in;
				endpointOut = out;
				received = new byte[0];
				receivedPos = 0;
				LOGUtil.writeLOG("otg registered " + device.getDeviceName());
				return true;
			}
		}
		LOGUtil.writeLOG("otg reader not found");
		return false;
	}

	public void readCard() {
		if (connection == null) {
			mHandler.obtainMessage(90000009, "OTG设备未连接").sendToTarget();
			return;
		}
		startRead();
	}

	@Override
	protected void write(byte[] frame) throws IOException {
		if (connection.bulkTransfer(endpointOut, frame, frame.length, TIMEOUT) != frame.length) {
			throw new IOException("OTG发送失败");
		}
	}

	@Override
	protected int read(byte[] buffer, int offset, int length) throws IOException {
		if (receivedPos >= received.length) {
			byte[] packet = new byte[endpointIn.getMaxPacketSize()];
			int n = connection.bulkTransfer(endpointIn, packet, packet.length, TIMEOUT);
			if (n <= 0) {
				throw new IOException("OTG读卡器无响应");
			}
			received = Arrays.copyOf(packet, n);
			receivedPos = 0;
		}
		int n = Math.min(length, received.length - receivedPos);
		System.arraycopy(received, receivedPos, buffer, offset, n);
		receivedPos += n;
		return n;
	}
}
