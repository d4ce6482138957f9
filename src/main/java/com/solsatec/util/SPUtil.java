/*
 * Stores and reads three small sets of settings in private SharedPreferences files owned by the
 * given Context: a remote server address and port, the address of the last connected Bluetooth
 * device, and an integer read flag. Each setter opens an editor and commits synchronously, and
 * each getter returns a default when its key is absent. The server and Bluetooth setters also add
 * a line to the record log through LOGUtil, which writes only while logging is on.
 */
package com.solsatec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Introduce 工具类，可以保存上次连接的服务器地址，蓝牙设备，及读取标志
 * */
public class SPUtil {
	/**
	 * Each group of settings uses its own preferences file name, with separate key names inside
	 * it.
	 */
	private String fileOfServer = "serverIpSave";
	private String remoteIpName = "remoteServerIp"; // 远程服务器IP名称
	private String remotePortName = "remoteServerPort"; // 远程服务器端口名称

	private Context context;

	private String fileOfBluetoothConnection = "lastConnBtDevice"; // 上次连接蓝牙设备
	private String connBtNameName = "connBtDeviceName";
	private String connBtAddressName = "connBtDeviceAddress";
	private String connBtTypeName = "connBtDeviceType";

	private String chooseState = "readFlag";
	private String flag="flag";
	

	public SPUtil(Context context) {
		this.context = context;
	}

	/**
	 * @将由域名获取的远程服务器IP及端口存入文件 存储
	 * */

	public void putRemoteServer(String serverDomain, int port) {
		// The port is stored as given; only the address comes from resolving the domain through
		// DomainServerUtil.
		String ip = DomainServerUtil.getRandomServerIP(serverDomain);
		SharedPreferences.Editor editor = context.getSharedPreferences(
				fileOfServer, Context.MODE_PRIVATE).edit();
		editor.putString(remoteIpName, ip);
		editor.putInt(remotePortName, port);
		editor.commit();
		LOGUtil.writeLOG("set server:IP=" + ip + ";port=" + port);
	}

	/**
	 * @读取 存储的 远程服务器信息
	 * */
	public String getRemoteIp() {
		SharedPreferences sp = context.getSharedPreferences(fileOfServer,
				Context.MODE_PRIVATE);
		// An empty string means no server has been saved; the port getter returns 0 in the same
		// case.
		return sp.getString(remoteIpName, "");
	}

	public int getRemotePort() {
		SharedPreferences sp = context.getSharedPreferences(fileOfServer,
				Context.MODE_PRIVATE);
		return sp.getInt(remotePortName, 0);
	}

	/**
	 * @将上次连接的蓝牙设备存入文件 存储
	 * */
	public void putConnBtDevice(String address) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				fileOfBluetoothConnection, Context.MODE_PRIVATE).edit();
		editor.putString(connBtAddressName, address);
		// The log line is written before commit, so it appears even when commit returns false.
		LOGUtil.writeLOG("saved btDevice:address=" + address);
		editor.commit();
	}

	/**
	 * @读取 蓝牙设备地址
	 * */
	public String getBtDeviceAddress() {
		SharedPreferences sp = context.getSharedPreferences(
				fileOfBluetoothConnection, Context.MODE_PRIVATE);
		return sp.getString(connBtAddressName, "");
	}

	/**
	 * @将读取标志存入文件 存储
	 * */
	public void putReadFlag(int flagInt) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				chooseState, Context.MODE_PRIVATE).edit();
		editor.putInt(flag, flagInt);
		editor.commit();
	}

	/**
	 * @读取 读取标志
	 * */
	public int getReadFlag() {
		SharedPreferences sp = context.getSharedPreferences(chooseState,
				Context.MODE_PRIVATE);
		// Returns 2 when no flag has been stored.
		return sp.getInt(flag, 2);
	}

}
