/*
 * Reads an identity card over NFC type B by linking the Android tag to a native library that also
 * talks to a remote server. An activity first calls enabledNFCMessage to register foreground
 * dispatch, then checks each new intent with isNFC and hands it to CreateCard. CreateCard runs the
 * read on a new thread: buildNFConnection opens the tag, NfcReadCardAct and NfcReadCard drive the
 * native steps, and the outcome is posted to the Handler as a Message. The private byte[] methods
 * pass framed commands to the open nfcB field and set errorFlag, isConntected and dnCode, which
 * the read steps and getMessage then consult.
 */
package com.solsatec.YSNfcCardReader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;
import com.solsatec.util.ServerIpaddressThread;

import java.io.IOException;

public class NfcCardReader {

	//日志文件名称
	private String filename;

	//系统存储路径
	private String rootPath;
	
	private SPUtil spUtil;
	
	//NFC适配器
	private NfcAdapter mAdapter;
	
	/**
	 * Built by init_NFC; stays null until enabledNFCMessage finds an enabled adapter, so
	 * startNFCListener must not run before that.
	 */
	private PendingIntent pendingIntent;
	
	private IntentFilter tagDetected = null;
	
	private String[][] mTechLists;
	
	/**
	 * Tag opened in buildNFConnection; the transceive methods all use this field, so they only
	 * work while a read holds it open.
	 */
	private NfcB nfcB = null;
	
	//意图
	private Intent thisIntent;
	
	//上下文
	private Context thisContext;
	
	private Handler mHandler;
	
	private String userid = "000000";
	
	IdentityCard identityCard = null;
	
	/**
	 * Hex of the first 32 bytes of the fourth 35-byte reply seen by NfccallbacksousbWrite, later
	 * passed to DataUtil.getData; starts empty and keeps its last value across reads.
	 */
	private String dnCode = "";
	
	//私有错误编码
	private int errorFlag;
	
	//交互正常
	private static final int ERROR_OK = 78;
			
	// 69 86
	private static final int ERROR_6986 = 79;
	
	// 69 82
	private static final int ERROR_6982 = 80;
	
	// TagLostException
	private static final int ERROR_TAGLOST = 81;
	
	// NullPointerException
	private static final int ERROR_NULL = 82;
	
	// IOException
	private static final int ERROR_IO = 83;
	
	//nfc读取失败：认证失败
	private static final int READ_NFC_AUTHENTICATION_FAILED = 41;
	
	//nfc连接服务器失败 
	private static final int READ_NFC_SERVER_CONN_FAILED = 42;
	
	//nfc服务器忙
	private static final int READ_NFC_SERVER_BUSY = 43;
	
	//nfc认证失败
	private static final int READ_NFC_AUTH_FAILED = 47;
	
	//nfc阅读器断开连接  
	private static final int READ_NFC_CONNECTED_ERROR = 89;
	
	//nfc读取正常
	private static final int READ_NFC_OK = 90;
	
	/**
	 * Set false by a callback that finds nfcB disconnected; checked after each native step so that
	 * a drop becomes READ_NFC_CONNECTED_ERROR. CreateCard resets it to true.
	 */
	private boolean isConntected = true;
	
	String time = "";
	
	//开始读取身份信息的时间
	long startTime = 0;
	
	/**
	 * Counts calls to NfccallbacksousbWrite in the current read; readCardWithNewIntent resets it
	 * afterwards, so the fourth-call test for dnCode restarts with each card.
	 */
	private int writeCount = 0;
	
	public NfcCardReader(Handler handler ,Context context){
		this.mHandler = handler;
		thisContext = context;
		if(null != context){
			// Only set when a context exists; with a null context the constructor still goes on,
			// but new SPUtil receives null.
			rootPath =  context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		}
		
		filename = LOGUtil.getRootPath();
	
		spUtil = new SPUtil(context);
		//未设置过服务器时，设置默认服务器
		if("".equals(getIp())){
			// Runs only when no server is stored yet; the work happens on a separate thread, so
			// getIp() may still return empty just after construction.
			setTheServer("nfc.server.example",17278);
		}
		DataUtil.initImagePath(rootPath);
		
	}

	
	//判断NFC硬件模块是否开启
	public boolean enabledNFCMessage(){
		writeFile("enter device nfc judge");
		
		// Re-fetched on every call; when it returns false, pendingIntent and the filters are not
		// built, and the listener is not registered.
		mAdapter = NfcAdapter.getDefaultAdapter(thisContext); 
		if (null == mAdapter) {
			writeFile("device has no nfc function");
			Log.i("NFC", "该设备无NFC功能");
			return false;
		}else if(!mAdapter.isEnabled()){
			writeFile("device nfc function is closed");
			Log.i("NFC", "该设备未开启NFC功能");
			return false;
		}else{
			// Must come before startNFCListener, which passes pendingIntent, tagDetected and
			// mTechLists to the adapter.
			init_NFC();
		}
		//注册监听取，读取nfc内容
		startNFCListener();
		return true;
	}
	//注册监听取，读取nfc内容
	public void startNFCListener(){
		if (mAdapter != null) {
			writeFile("start nfc listener");
			// The context must be an Activity or this cast throws; dispatch only matches
			// ACTION_TECH_DISCOVERED for tags that offer NfcB.
			mAdapter.enableForegroundDispatch((Activity) thisContext, pendingIntent, new IntentFilter[] { tagDetected }, mTechLists);
		}
	}
	//停止监听，不在读取nfc内容
	public void endNFCListener(){
		if (mAdapter != null) {
			writeFile("close nfc listener");
			mAdapter.disableForegroundDispatch((Activity) thisContext);
		}
	}
	
	//设置NFC的server
    public void setTheServer(String theServer,int port){
    	new ServerIpaddressThread(spUtil,theServer,port).start();
    }
    
    //从SharedPreferences中获取服务器地址和端口号
    public String getIp(){
    	return spUtil.getRemoteIp();
    }
    public int getPort(){
    	return  spUtil.getRemotePort();
    }
  
	//获取设备IMEI号或者安卓手机设备号（sv是1）
	public  String getDeviceImei(){
		String sv = Build.VERSION.RELEASE;  // 系统版本号
		// Only the first character is checked: "10" or "1.6" gives "1" and uses ANDROID_ID, while
		// "9" uses the telephony device id.
		String s1 = sv.substring(0, 1);
		String imei = "";
		if(s1.equals("1")){	
			imei = android.provider.Settings.System.getString(
					thisContext.getContentResolver(),
					android.provider.Settings.System.ANDROID_ID);
		}else{
			imei= ((TelephonyManager)(thisContext.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
		}
		return imei;
	}	
	
	//判断当前是否为NFC请求
	public Boolean isNFC(Intent intent){
		// True only for ACTION_TECH_DISCOVERED, the action init_NFC registered; any other intent
		// gives false.
		writeFile("enter read card isOK method");
		
		Boolean rnt = true;
        //判定意图中Action是否为TECH_DISCOVERED，即使用技术是否被发现
        if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())){
			writeFile("read nfc card is successful");
			rnt = true;
		}else {
			writeFile("read nfc card is failure");
			rnt = false;
		}
		return rnt;
	}
	
	public void CreateCard(Intent intent) {
		//写入连接状态
		isConntected = true;
		// A fresh card object is set for each read; on success NfcReadCard replaces it with the
		// parsed result.
		identityCard = new IdentityCard();
		thisIntent = intent;
		// The read uses a background thread because the native steps and tag I/O block; results
		// return only through mHandler.
		new Thread(){ 	
			@Override
			public void run() { 
	    		readCardWithNewIntent(thisIntent);
	    	}
	    }.start();
	}
	
	private void readCardWithNewIntent(Intent intent) {
		writeFile("enter readCardWithNewIntent");
		//开始读取
		Message message = new Message();
		// Posted before any tag I/O so the UI learns that a read has begun; all outcomes later use
		// 30000003 (success) or 90000009 (failure).
		message.what = 10000001;
		mHandler.sendMessage(message);
		//记录当前时间戳
		startTime = System.currentTimeMillis();
		//变量用来接受返回值
		int rnt = this.buildNFConnection(intent);
		long endTime = System.currentTimeMillis();
		
		// Elapsed wall time as text, e.g. 1200 ms gives "1200ms"; also exposed through getTime().
		time = (endTime - startTime)+"ms";
		// Reset here so the next card's fourth write is counted from zero.
		writeCount = 0;
		startTime = 0;
		writeFile("readCardWithNewIntent rnt="+rnt);
		// Only READ_NFC_OK sends the card object; READ_NFC_AUTHENTICATION_FAILED (41) and the 0
		// from a failed connection have no branch of their own and reach the final else.
		if (rnt == READ_NFC_OK) {
			//读取成功，识别数据，返回界面		
			Message message2 = new Message();
			message2.what = 30000003;
			message2.obj = identityCard;
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；"+getMessage()+" ；");
		}else if(rnt == READ_NFC_SERVER_CONN_FAILED){
			Message message2 = new Message();
			message2.what = 90000009;
			message2.arg1= -11;
			message2.obj = "服务器连接失败！";
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；服务器连接失败！ ；");
		}else if(rnt == READ_NFC_SERVER_BUSY){
			Message message2 = new Message();
			message2.what = 90000009;
			message2.arg1= -12;
			message2.obj = "服务器忙！";
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；服务器忙！ ；");
		}else if(rnt == READ_NFC_AUTH_FAILED){
			Message message2 = new Message();
			message2.what = 90000009;
			message2.arg1= -7;
			message2.obj = "认证失败";
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；认证失败！ ；");
		}else if (rnt == READ_NFC_CONNECTED_ERROR) {
			Message message2 = new Message();
			message2.what = 90000009;
			message2.arg1= -7;
			message2.obj = "nfc性能较差，请重试";
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；nfc性能较差，请重试 ；");
		}else{
			//返回身份证读取失败
			Message message2 = new Message();
			// Covers connection exceptions (0) and a rejected or unparsable card (41), which share
			// arg1 -7 with auth and disconnect failures.
			message2.what = 90000009;
			message2.arg1= -7;
			message2.obj = "未读取到身份证，请重试！";
			mHandler.sendMessage(message2);
			writeResultFile("NFC读取 ；"+time+" ；出现错误需要重试！ ；");
		}
	}
	
	public String getTime(){
		return time;
	}
	
	public int getErrorFlag(){
		return errorFlag;
	}
	
	public String getMessage(){
		// errorFlag starts at 0 and each transceive call overwrites it, so this shows the last
		// exchange's state; 0 or any unlisted value gives an empty string.
		switch (errorFlag) {
		case ERROR_OK:
			return "读取成功";
		case ERROR_6986:
			return "69 86：读取卡片错误";
		case ERROR_6982:
			return "69 82：读取卡片错误";
		case ERROR_TAGLOST:
			return "卡片丢失请重试";
		case ERROR_NULL:
			return "未读取到卡片数据";
		case ERROR_IO:
			return "读写卡片错误";
		default:
			return "";
		}
	}

	private int buildNFConnection(Intent intent) {
        // The tag comes from the dispatch intent; NfcB.get gives null for a tag without NfcB, and
        // the resulting connect failure is caught below.
        Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		nfcB = NfcB.get(mytag);
		
		int result = 0;
		try {
			nfcB.connect();	
			//读取身份信息
			result = NfcReadCardAct(nfcB);
		} catch (Exception e) {
			Log.e("ConnException","connection fialed");
			// Any failure while opening or reading gives 0, which readCardWithNewIntent treats as
			// a generic read failure.
			result = 0;
			e.printStackTrace();
		} finally {
			try {
				// Closed on every path so the tag is released even after an exception; a close
				// failure is only printed.
				nfcB.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;	
	}
	
	private void init_NFC() {
		writeFile("enter nfc init");
		// SINGLE_TOP delivers the tag to the existing activity as a new intent; FLAG_MUTABLE lets
		// the system add the tag extras to this intent.
		pendingIntent = PendingIntent.getActivity(thisContext, 0, new Intent(thisContext, thisContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		tagDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricts dispatch to tags that offer NfcB, matching the NfcB.get call in
		// buildNFConnection.
		mTechLists = new String[][] { new String[] { NfcB.class.getName()} };
	}
	
	private int NfcReadCardAct(NfcB tag) {
		writeFile("enter nfcReadCardAct");
		String remoteIP = getIp();
		int remotePort = getPort();
		
		writeFile("remoteIP:"+remoteIP);
		writeFile("remotePort:"+remotePort);
		// License bytes from DataUtil; the length log treats null as 0.
		byte[] tempInput = DataUtil.getTempInput();
		writeFile("LicenseData tempInput length="+(tempInput == null ? 0 : tempInput.length));
		
		String deviceVersion = Build.VERSION.RELEASE;  // 系统版本号
		String s1 = deviceVersion.substring(0, 1);
		String deviceId = "";
		// Same version test as getDeviceImei: a release starting with "1" uses ANDROID_ID.
		if(s1.equals("1")){	
			deviceId = android.provider.Settings.System.getString(
					thisContext.getContentResolver(),
					android.provider.Settings.System.ANDROID_ID);
		}else{
			deviceId= ((TelephonyManager)(thisContext.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
		}
		
		writeFile("Log ---- device sv="+deviceVersion);
		writeFile("Log ---- device imei="+deviceId);
		
		// Prevents passing null to the native call; the id goes in as both deviceId and secretKey.
		if (deviceId == null) {
			deviceId = "";
		}
		// Blocking native step whose integer result picks the next path; the link state is checked
		// first because a callback may have seen the tag drop meanwhile.
		int capacity = NfccallJNIconnectprocess(remoteIP,remotePort,tempInput,filename,
							deviceId, deviceId);
		writeFile("NfccallJNIconnectprocess result="+capacity);
		//阅读器已断开连接
		if(!isConntected)
			return READ_NFC_CONNECTED_ERROR;
		// -6000 and -1000 both mean auth failure, -8 server busy, 0 connection failure; any other
		// value, including other negatives, is passed on as capacity, e.g. 512 goes to
		// NfcReadCard.
		if (capacity != -6000) {
			switch (capacity) {
			case -8:
				return READ_NFC_SERVER_BUSY;
			case -1000:
				return READ_NFC_AUTH_FAILED;
			case 0:
				return READ_NFC_SERVER_CONN_FAILED;
			default:
				//NFC读取身份证
				return NfcReadCard(tempInput , deviceId , capacity);
			}
				
		}else{
			return READ_NFC_AUTH_FAILED;
		}
	}
	
	private int NfcReadCard(byte[] tempInput , String deviceId , int capacity){
		String remoteIP = getIp();
		int remotePort = getPort();
		writeFile("enter nfc read card info from so");
		int result = 0;
		//交互密钥以及设备信息，第一次上传下发数据
		int sw1_sw2 = NfcPROfirstprocess(remoteIP,remotePort,tempInput,filename,capacity,result,deviceId,"11","1111","1111","1111","1111","1111",5);
		writeFile("NfcPROfirstprocess result="+sw1_sw2);
		// A positive value is the output length the second native step expects; zero or negative
		// stops with READ_NFC_AUTHENTICATION_FAILED.
		if (sw1_sw2 > 0) {
			int outLength = sw1_sw2;
			byte[] out = NfcPROsecondprocess(outLength,1);
			writeFile("NfcPROsecondprocess result length="+out.length);
			writeFile("NfcPROsecondprocess result="+ByteUtil.printHexString(out));
			if(!isConntected)
				return READ_NFC_CONNECTED_ERROR;
			
			writeResultFile("交互耗时："+ (System.currentTimeMillis()-startTime) + "ms");
			
			// A first byte of 0x01 marks usable output; parsing also needs the dnCode captured
			// during the exchange, and a null parse counts as failure.
			if (out[0] == 0x01) {
				identityCard = DataUtil.getData(out , rootPath,dnCode);
				//解析结果不为空，认同为读取成功
				if (identityCard == null) {
					return READ_NFC_AUTHENTICATION_FAILED;
				}else {
					return READ_NFC_OK;
				}
			}else{
				return READ_NFC_AUTHENTICATION_FAILED; //认证失败
			}
		} else {
			return READ_NFC_AUTHENTICATION_FAILED;
		}
	}
	
	private byte[] NfccallbacksousbWrite(byte[] data) {
		writeFile("enter NfccallbacksousbWrite");
        //set up the return
        byte[] byteArray1 = new byte[65];
        //出错或断开时返回的报文
        byte[] errorArray = new byte[65];
        boolean returnError = false;
        //get the length of data
        int length = data[3] & 0xff;
        //init a byteArray to deposit the data of effectiive length
        byte[] iosdata = new byte[length];
        // data[3] holds the unsigned payload length and the payload starts at index 4; e.g.
        // data[3]=0x05 copies data[4..8].
        for (int i = 0; i < length; i++) {
            //extract the effective data to a new byteArray
            iosdata[i] = data[i + 4];
        }       
		try {
			// 判断connect是否连接成功
			if (nfcB.isConnected()) {
				// Blocks on the radio; a lost tag or I/O failure lands in the catches below, with
				// byteArray1 still the 65-byte buffer.
				byte[] byteArray = nfcB.transceive(iosdata);
				int len = byteArray.length;
				if (len >= 2) {
					// A reply ending in 90 00 gets an extra 0x00, so AA 90 00 becomes AA 90 00 00;
					// other replies of 2 or more bytes are returned as received.
					if ((byteArray[len - 1] == 0x00) && (byteArray[len - 2] == (byte) 0x90)) {
						byteArray1 = new byte[len + 1];
						for (int i = 0; i < len; i++) {
							byteArray1[i] = byteArray[i];
						}
						byteArray1[len] = 0x00;
					} else {
						byteArray1 = byteArray;
					}
					// Marked OK for any reply of at least two bytes; the 69 86 and 69 82 checks
					// below may overwrite it.
					errorFlag = ERROR_OK;
				} else {
					byteArray1 = byteArray;
				}
				
		        writeFile("NfccallbacksousbWrite InputReport="+ByteUtil.printHexString(byteArray1));
		        
		        writeCount++;
		        // 35 bytes is 32 data bytes plus 90 00 plus the appended 0x00, so the first 32
		        // bytes become dnCode.
		        if(writeCount == 4 && byteArray1.length == 35){
		        	byte[] byteArray2 = new byte[32];
		        	System.arraycopy(byteArray1, 0, byteArray2, 0, byteArray2.length);
		        	dnCode = ByteUtil.printHexString(byteArray2);
		        }
		        
		        // Status 69 86 or 69 82 at the start of the reply makes this return the filled
		        // errorArray rather than the card reply.
		        if (byteArray1[0] == 0x69 && byteArray1[1] == (byte) 0x86) {
					writeFile("NfccallbacksousbWrite error with 69 86");
					ByteUtil.setByteValue(errorArray);
					errorFlag = ERROR_6986;
					returnError = true;
		        }else {
					if (byteArray1[0] == 0x69 && byteArray1[1] == (byte) 0x82) {
						writeFile("NfccallbacksousbWrite error with 69 82");
						ByteUtil.setByteValue(errorArray);
						errorFlag = ERROR_6982;
						returnError = true;
					}
		        }
			} else {
				// A dropped link is recorded for the connection checks in NfcReadCardAct and
				// NfcReadCard.
				isConntected = false;
				ByteUtil.setByteValue(errorArray);
				returnError = true;
			}
		} catch (TagLostException e) {
			writeFile("NfccallbacksousbWrite error with TagLostException");
			e.printStackTrace();
			// Fills the 65-byte buffer via ByteUtil instead of errorArray, but the return value is
			// the same buffer either way.
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_TAGLOST;
		}catch (NullPointerException e) {
			writeFile("NfccallbacksousbWrite error with NullPointerException");
			e.printStackTrace();
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_NULL;
		}catch (IOException e) {
			writeFile("NfccallbacksousbWrite error with IOException");
			e.printStackTrace();
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_IO;
		}
		// The caller gets either the card reply or a 65-byte array filled by
		// ByteUtil.setByteValue.
		return returnError ? errorArray : byteArray1;
	}
	
	/**
	 * Same framing, transceive and status handling as NfccallbacksousbWrite, but it neither counts
	 * calls nor captures dnCode.
	 */
	private byte[] NfccallbacksousbWrite11(byte[] data) {
		writeFile("enter NfccallbacksousbWrite11");
        //set up the return
        byte[] byteArray1 = new byte[65];
        //出错或断开时返回的报文
        byte[] errorArray = new byte[65];
        boolean returnError = false;
        //get the length of data
        int length = data[3] & 0xff;
        //init a byteArray to deposit the data of effectiive length
        byte[] iosdata = new byte[length];
        for (int i = 0; i < length; i++) {
            //extract the effective data to a new byteArray
            iosdata[i] = data[i + 4];
        }       
		try {
			// 判断connect是否连接成功
			if (nfcB.isConnected()) {
				byte[] byteArray = nfcB.transceive(iosdata);
				int len = byteArray.length;
				if (len >= 2) {
					if ((byteArray[len - 1] == 0x00) && (byteArray[len - 2] == (byte) 0x90)) {
						byteArray1 = new byte[len + 1];
						for (int i = 0; i < len; i++) {
							byteArray1[i] = byteArray[i];
						}
						byteArray1[len] = 0x00;
					} else {
						byteArray1 = byteArray;
					}
					errorFlag = ERROR_OK;
				} else {
					byteArray1 = byteArray;
				}
				
		        writeFile("NfccallbacksousbWrite11 InputReport="+ByteUtil.printHexString(byteArray1));
		        
		        if (byteArray1[0] == 0x69 && byteArray1[1] == (byte) 0x86) {
					writeFile("NfccallbacksousbWrite11 error with 69 86");
					ByteUtil.setByteValue(errorArray);
					errorFlag = ERROR_6986;
					returnError = true;
		        }else {
					if (byteArray1[0] == 0x69 && byteArray1[1] == (byte) 0x82) {
						writeFile("NfccallbacksousbWrite11 error with 69 82");
						ByteUtil.setByteValue(errorArray);
						errorFlag = ERROR_6982;
						returnError = true;
					}
		        }
			} else {
				isConntected = false;
				ByteUtil.setByteValue(errorArray);
				returnError = true;
			}
		} catch (TagLostException e) {
			writeFile("NfccallbacksousbWrite11 error with TagLostException");
			e.printStackTrace();
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_TAGLOST;
		}catch (NullPointerException e) {
			writeFile("NfccallbacksousbWrite11 error with NullPointerException");
			e.printStackTrace();
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_NULL;
		}catch (IOException e) {
			writeFile("NfccallbacksousbWrite11 error with IOException");
			e.printStackTrace();
			ByteUtil.setByteValue(byteArray1);
			errorFlag = ERROR_IO;
		}
		return returnError ? errorArray : byteArray1;
	}
	
	/**
	 * Extracts the payload like the write methods but makes no tag exchange; its reply depends
	 * only on the link state.
	 */
	private byte[] NfccallbacksousbRead(byte[] data) {
		writeFile("enter NfccallbacksousbRead");
        //set up the return
        byte[] byteArray1 = new byte[65];
        //get the length of data
        int length = data[3] & 0xff;
        //init a byteArray to deposit the data of effectiive length
        byte[] iosdata = new byte[length];
        for (int i = 0; i < length; i++) {
            //extract the effective data to a new byteArray
            iosdata[i] = data[i + 4];
        }       
        //判断nfcB连接是否有效
        if(!nfcB.isConnected()){
			// Marks the link lost and returns a buffer filled by ByteUtil.setByteValue.
			isConntected = false;
			ByteUtil.setByteValue(byteArray1);
		}else{
			// While connected, the reply is 65 bytes starting d1 03 86 0C with the rest left as
			// zero.
			try {
				//将认证结果返回给读写器
				byteArray1[0] = (byte) 0xd1;
				byteArray1[1] = 0x03;
				byteArray1[2] = (byte) 0x86;
				byteArray1[3] = 0x0C;
			} catch (NullPointerException e) {
				writeFile("NfccallbacksousbRead error with NullPointerException");
				e.printStackTrace();
				ByteUtil.setByteValue(byteArray1);
			}
		}
        writeFile("NfccallbacksousbRead InputReport="+ByteUtil.printHexString(byteArray1));
		return byteArray1;
	}
	
	/**
	 * Ignores its argument and returns wall-clock milliseconds.
	 */
	private long Nfccallbackgetcurrentmtime(byte[] outData) {
		return System.currentTimeMillis();
	}
	
	private native int callCDROut(String ipAddress,int port, String filePath, String packageInfo);

	/**
	 * Blocking network and license step; its result is interpreted by the switch in
	 * NfcReadCardAct.
	 */
	private native int NfccallJNIconnectprocess(String theServer, int nPORT, byte[] Licensedata, String filename, 
			String deviceId, String secretKey);
	
	private native int NfcPROfirstprocess(String theServer, int nPORT,
			byte[] Licensedata, String filename, int inAllLength,
			int inLicenceLenght, String deviceId, String batchCode,
			String modelCode ,String productCode ,String nfcReadEnable,
			String splitFlag ,String costVersion ,int costRetryCount);
	
	/**
	 * Returns the read result; out[0] is read without a length check, so NfcReadCard expects at
	 * least one byte.
	 */
	private native byte[] NfcPROsecondprocess(int inLength,int readIcCard);

	static {
		// Loads libnewnfcjni when the class is first used; if the library is missing the class
		// fails to initialize.
		System.loadLibrary("newnfcjni");
	}

	
	//写入日志
    private void writeFile(String debugMsg){
    	// Progress log through LOGUtil; writeResultFile below goes to its separate result log.
    	LOGUtil.writeLOG(debugMsg);
    }

    //写入结果日志
    private void writeResultFile(String debugMsg){
    	LOGUtil.writeResultLog(debugMsg);
    }

	
}
