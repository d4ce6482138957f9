/*
 * Runs SPUtil.putRemoteServer with the given domain and port on its own thread once started.
 */
package com.solsatec.util;

public class ServerIpaddressThread extends Thread {

	private SPUtil spUtil;

	private String domain; // 域名IP

	private int port;

	public ServerIpaddressThread(SPUtil spUtil, String domain, int port) {
		super();
		this.spUtil = spUtil;
		this.domain = domain;
		this.port = port;
	}

	@Override
	public void run() {
		spUtil.putRemoteServer(domain, port);
	}
}
