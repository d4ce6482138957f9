/*
 * Keeps two timestamped, append-only text logs in a folder on external storage, and reads them
 * back one page of up to 500 lines at a time. Logging stays off until receiveDictate gets
 * OPEN_LOG. After that, writeLOG and writeResultLog create the folder and file if they are absent
 * and append one line per call. A read command picks the current file, counts its lines to get the
 * page total and resets paging; PAGE_DOWN and PAGE_UP then move through that file. All state is
 * static, so the whole process shares one logging switch and one paging position.
 */
package com.solsatec.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Introduce 该Log工具类可以将log日志写入本地文件，以便在没有联网的情况下调试，没有用调试工具的情况下日志追踪
 * @notice writeLOG(String str)写入record文件, writeResultLog(String str)写入result文件
 * @usage 使用receiveDictate(int Dictate)来读取、删除LOG文件及换页
 * @usage 因为文本框只能显示一定的字符,所以内容要分页显示,每页PAGESIZE行
 * @usage 在第一次读取LOG时,默认的页数是第一页
 * @usage currPage:当前所在页数.pages:总页数
 */
public class LOGUtil {

	/**
	 * Command codes for receiveDictate; PAGE_UP and PAGE_DOWN also serve as the direction argument
	 * of readLOG.
	 */
	public static final int OPEN_LOG = 3, // 开启LOG
			CLOSE_LOG = 2, // 关闭LOG
			DELETE_RECORD_LOG = 4, // 删除Record文件
			DELETE_RESULT_LOG = 7, // 删除Result文件
			READ_RECORD_LOG = 5, // 读取Record文件
			READ_RESULT_LOG = 6, // 读取Result文件
			PAGE_UP = -1, // 向上刷1页
			PAGE_DOWN = 1; // 向下刷1页;

	/**
	 * ROOTPATH：根目录 logFlag：LOG开关 currFile:当前被操作的文件
	 * simpleDateFormat:日志时间格式
	 */
	private static final String ROOTPATH = Environment
			.getExternalStorageDirectory().getPath() + "/solsatec";
	/**
	 * Set by OPEN_LOG and CLOSE_LOG; both write methods write only while it is on.
	 */
	private static boolean logFlag = false;
	private static String TAG = "ERROR";
	/**
	 * currFile is the file that paging reads, and only the two read commands set it.
	 */
	private static File recordFile, resultFile, currFile;
	/**
	 * Whichever init method runs first creates this, and both write paths share it; the pattern
	 * ends with three spaces, placed before the space that separates the message.
	 */
	private static SimpleDateFormat simpleDateFormat;
	/* ↓********↓ -PAGESIZE:一页行数 ↓********↓ */
	private static final int PAGESIZE = 500;
	/* ********↑ 关于分页的参数↓ ********↓ */
	private static int pages = 0, currPage, preStart;

	/******* 储存每页的读取记录用于，换页读取上一页 *******/
	private static Map<Integer, Integer> allSize = null;

	/* ********↑ 关于分页的参数↑ ********↑ */

	/**
	 * @将结果LOG写入文件 writeResultLog(String str)
	 */
	public static void writeResultLog(String str) {
		if (!logFlag)
			return;
		// 初始化信息
		initResult();
		// 写入类
		FileWriter fileWriter = null;
		// A new append-mode writer is opened on each call and closed in finally, so no writer
		// stays open between calls; a failure is only logged and never reaches the caller.
		try {
			// 初始化写入类
			fileWriter = new FileWriter(resultFile, true);
			// 获取写入时间
			Date date = new Date();
			// 写入文本
			fileWriter.write(simpleDateFormat.format(date) + " " + str + "\n");
			fileWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
			e.printStackTrace();
		} finally {
			// 关闭
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "文件关闭异常");
					e.printStackTrace();
				}
		}
	}

	/**
	 * @接受指令 receiveDictate(int Dictate)
	 * 读取时返回页内容, "-1":文件过大, "-2":已到第一页之前, "-3":已到最后一页之后
	 */
	public static String receiveDictate(int Dictate) {

		// Open, close, delete and unknown codes reach the final return null; only read and paging
		// commands return page text or a code.
		switch (Dictate) {
		case OPEN_LOG:
			// 开启LOG
			logFlag = true;
			break;
		case CLOSE_LOG:
			// 关闭LOG功能
			logFlag = false;
			break;
		case DELETE_RECORD_LOG:
			// 删除Record文件
			deleteRecordLOG();
			break;
		case DELETE_RESULT_LOG:
			// 删除Result文件
			deleteResultLOG();
			break;
		case READ_RECORD_LOG:
			// 初始化页面数据 读取LOG
			initRecord();
			currFile = recordFile;
			// Reading resets paging to before page 1, so the PAGE_DOWN below shows page 1. For an
			// empty file pages is 0, so that PAGE_DOWN returns "-3" and leaves currPage at 1.
			pages = getFileLineCount(currFile);
			// 如果文件容量过大
			if (pages == -1)
				return "-1";
			// 否则就初始化数据
			else
				return readLOG(PAGE_DOWN);
		case READ_RESULT_LOG:
			initResult();
			currFile = resultFile;
			// 初始化页面数据 读取LOG
			pages = getFileLineCount(resultFile);
			if (pages == -1)
				// 如果文件容量过大
				return "-1";
			// 否则就初始化数据
			else
				return readLOG(PAGE_DOWN);
		// Paging commands reuse the file and page table set by the last read command.
		case PAGE_UP:
			return readLOG(PAGE_UP);
		case PAGE_DOWN:
			return readLOG(PAGE_DOWN);
		default:
			Log.e(TAG, "LOG指令出错");
			break;
		}
		return null;
	}

	/**
	 * @将记录LOG写入文件 writeLOG(String str)
	 */
	public static void writeLOG(String str) {
		if (!logFlag)
			return;
		// 写入类
		FileWriter fileWriter = null;
		// initRecord must run before simpleDateFormat.format, because it creates the formatter on
		// first use.
		try {
			// 初始化信息
			initRecord();
			// 初始化写入类
			fileWriter = new FileWriter(recordFile, true);
			// 获取写入时间
			Date date = new Date();
			// 写入文本
			fileWriter.write(simpleDateFormat.format(date) + " " + str + "\n");
			fileWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
			e.printStackTrace();
		} finally {
			if (fileWriter != null)
				// 关闭
				try {
					fileWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "文件关闭异常");
					e.printStackTrace();
				}
		}
	}

	/**
	 * @初始化记录文件 Record
	 */
	@SuppressLint("SimpleDateFormat")
	private static void initRecord() {
		try {
			if (simpleDateFormat == null)
				simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss:SSS   ");
			File rootFile = new File(ROOTPATH);
			// The folder must exist before createNewFile, which throws IOException when the parent
			// directory is missing.
			if (!rootFile.exists())
				rootFile.mkdirs();
			// The File is rebuilt on every call, so a file deleted since the last write is
			// recreated empty.
			recordFile = new File(ROOTPATH + "/solsatecReadRecord.txt");
			if (recordFile == null || !recordFile.exists()) {
				recordFile.createNewFile();
			}
		} catch (IOException e) {
			Log.e(TAG, "文件创建失败");
			e.printStackTrace();
		}
	}

	/**
	 * @初始化结果文件 Result
	 */
	@SuppressLint("SimpleDateFormat")
	private static void initResult() {
		if (simpleDateFormat == null)
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS   ");
		File rootFile = new File(ROOTPATH);
		if (!rootFile.exists())
			rootFile.mkdirs();
		resultFile = new File(ROOTPATH + "/solsatecReadResult.txt");
		try {
			if (resultFile == null || !resultFile.exists()) {
				resultFile.createNewFile(); // 文件检测关键代码，在mkdir后面
			}
		} catch (IOException e) {
			Log.e(TAG, "文件创建失败");
			e.printStackTrace();
		}
	}

	/**
	 * @获取文件的行数,由此计算并返回分页页数 getFileLineCount()
	 */
	@SuppressLint("UseSparseArrays")
	private static int getFileLineCount(File file) {
		// 初始化数据
		currPage = 0;
		preStart = 0;
		// Each read gets a fresh page table: key 0 maps to 0 so that page 1 starts at offset 0,
		// and key n later holds page n's length in characters.
		allSize = new HashMap<Integer, Integer>();
		// 第一页的起点为0
		allSize.put(0, 0);
		// Integer division drops the remainder, so a 10.9 MB file gives 10 and is still read; only
		// files of 11 MB or more return -1.
		long len = file.length();
		// 文件超过10MB不读取
		if ((len / 1024 / 1024) > 10) {
			return -1;
		}
		int count = 0;
		BufferedReader reader = null;
		// 统计行数
		try {
			reader = new BufferedReader(new FileReader(file));
			while (reader.readLine() != null) {
				count++;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Rounds up: 1250 lines give 2 full pages plus one for the remaining 250, so 3 pages.
		int pages = count / PAGESIZE;
		if (count % PAGESIZE != 0) {
			pages++;
		}
		return pages;
	}

	/**
	 * @读取文件内容 readLOG(int dictate)
	 */
	private static String readLOG(int dictate) {
		// 读取文件
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(currFile);
			// 获得读取流
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			// 字符缓冲区
			StringBuffer strBuffer = new StringBuffer();
			String line = "";

			// 下一页
			int i = 0, start = 0;
			if (dictate == PAGE_DOWN) {
				currPage++;
				// 超过限制了
				if (currPage > pages) {
					// currPage may rest one past the last page, so the next PAGE_UP returns to the
					// last page; any further PAGE_DOWN is undone to keep it there.
					if (currPage > pages + 1) {
						currPage--;
					}
					return "-3";
				}
				// The start offset is the previous page's start plus the character length stored
				// for the previous page, so page 3 of pages with 1000 and 1200 characters starts
				// at 2200. Lengths count each line with the "\n" the write methods end it with.
				start = preStart + allSize.get(currPage - 1);
			} else if (dictate == PAGE_UP) {
				currPage--;
				// 超过限制
				if (currPage <= 0) {
					// currPage can rest at 0, one step before page 1, so a PAGE_DOWN from there
					// shows page 1 again.
					if (currPage < 0)
						currPage++;
					return "-2";
				}
				// 上一页的起点：它之前各页的长度之和
				start = 0;
				// Sums the stored lengths of pages 1 to currPage-1: going back to page 2 after
				// pages of 1000 and 1200 characters gives start 1000. These lengths exist because
				// every page below currPage was first reached by PAGE_DOWN.
				for (int page = 1; page < currPage; page++)
					start += allSize.get(page);
			}
			// skip counts characters, not bytes, which matches the string lengths stored in
			// allSize.
			bufferedReader.skip(start);
			// Stops after PAGESIZE lines or at end of file; the line read once i reaches PAGESIZE
			// is dropped, and the next page starts from its offset.
			while ((line = bufferedReader.readLine()) != null && i < PAGESIZE) {
				strBuffer.append(line + "\n");
				i++;
			}

			String string = strBuffer.toString();

			// A page's length is stored only on its first visit, so later offsets keep using the
			// value already recorded.
			if (dictate == PAGE_DOWN) {
				preStart = start;
				// 储存每页的读取记录
				if (!allSize.containsKey(currPage))
					allSize.put(currPage, string.length());
			} else if (dictate == PAGE_UP) {
				// preStart holds this page's start, so the next PAGE_DOWN can add this page's
				// length to it.
				preStart = start;
			}
			return string;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is reached only after an IOException, which gives an empty page rather than a code.
		return "";
	}

	/**
	 * @删除文件
	 */
	/* 删除记录 */
	private static void deleteRecordLOG() {
		// initRecord sets the field before the delete, creating the file first if it is absent.
		initRecord();
		recordFile.delete();
	}

	/* 删除结果 */
	private static void deleteResultLOG() {
		initResult();
		resultFile.delete();
	}

	/**
	 * @返回文件路径
	 */
	public static String getFilePath() {
		// As a side effect, this creates the folder and the record file.
		initRecord();
		return recordFile.getPath();
	}

	/**
	 * @返回当前页面信息
	 */
	public static int getPages() {
		return pages;
	}

	/**
	 * After a boundary reply, currPage can be 0 or pages + 1.
	 */
	public static int getCurrPage() {
		return currPage;
	}

	public static String getRootPath()
	{
		return ROOTPATH;
	}

}
