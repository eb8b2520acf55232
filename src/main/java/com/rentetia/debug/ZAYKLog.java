/*
 * Appends one timestamped line per call to the debug or error log file, picked by level; the
 * synchronized static method keeps concurrent callers from interleaving lines.
 */
package com.rentetia.debug;

import com.rentetia.socket.ZAYKJceGlobal;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZAYKLog {

	/**
	 * 写日志：JCE_LOG_DEBUG级别写入调试日志，其余写入错误日志；从不抛出异常
	 */
	public static synchronized void JCE_LOG(String msg, int level) {
		String fileName = (level == ZAYKJceGlobal.JCE_LOG_DEBUG) ? ZAYKJceGlobal.DEBUG_LOG_FILE_NAME : ZAYKJceGlobal.ERR_LOG_FILE_NAME;
		// Append mode, and try-with-resources closes the file after each call.
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + msg);
		} catch (Exception e) {
			// 日志失败不影响业务
		}
	}
}
