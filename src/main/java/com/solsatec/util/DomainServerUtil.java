/*
 * Resolves a host name with InetAddress.getAllByName. getRandomServerIP then returns one of the
 * resolved addresses as text, chosen at random, so repeated calls spread over all the addresses
 * the name has. Both methods return null for a null or empty name and when resolution fails.
 */
package com.solsatec.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * 根据域名获取服务器某个IP地址
 *
 */
public class DomainServerUtil {

	/**
	 * 根据域名随机获取服务器的一个IP地址
	 *
	 * @param domain
	 *            域名
	 * @return 一个IP地址 String
	 */
	public static String getRandomServerIP(String domain) {
		if (domain == null || "".equals(domain)) {
			return null;
		}
		System.out.println("domain:" + domain);
		InetAddress[] inetAddress = getServerIPAddress(domain);
		if (inetAddress != null && inetAddress.length > 0) {
			// nextInt(n) yields 0 to n-1, so with three addresses each index 0, 1 or 2 is equally
			// likely. A new Random is made on each call.
			Random random = new Random();
			int randomIndex = random.nextInt(inetAddress.length);
			return inetAddress[randomIndex].getHostAddress();
		} else {
			return null;
		}
	}

	/**
	 * 根据域名获取服务器所有IP地址
	 *
	 * @param domain
	 *            域名
	 * @return 所有IP地址数组 InetAddress[]
	 */
	public static InetAddress[] getServerIPAddress(String domain) {
		if (domain == null || "".equals(domain)) {
			return null;
		}
		InetAddress[] inetAddress = null;
		try {
			inetAddress = InetAddress.getAllByName(domain);
			if (inetAddress != null && inetAddress.length > 0) {
				return inetAddress;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

}
