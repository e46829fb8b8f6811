/*
 * Writes the public log. Each call appends one timestamped line to the file named by the settings,
 * reopening the file in append mode every time, and error lines are also printed to standard
 * error. A lazily created singleton holds the date formatter. write is synchronized, so the
 * formatter, which is not thread-safe, is used by one thread at a time.
 */
package valrabex.tool.pkgdist;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公開用ログを出力するクラスです。
 * 出力先はプロパティ log.main.path のファイルで、各行に時刻を付けます。
 * エラーは標準エラー出力にも出力します。
 */
public class PublicLog {

	private static PublicLog publicLog__;

	private final DateFormat df_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private PublicLog() {
	}

	public static synchronized PublicLog getInstance() {
		if (publicLog__ == null) {
			publicLog__ = new PublicLog();
		}
		return publicLog__;
	}

	// 見出しの行
	public void log(String message) {
		write(message);
	}

	// 見出しの下の詳細行
	public void log2(String message) {
		write("    " + message);
	}

	public void error(String message) {
		System.err.println(message);
		write("[ERROR] " + message);
	}

	private synchronized void write(String message) {
		String path = MyProperties.getInstance().getPublicLogFilePath();
		// With no path configured, nothing goes to a file, but error() has still printed to
		// standard error.
		if (path == null || path.isEmpty()) {
			return;
		}

		StringBuffer line = new StringBuffer(df_.format(new Date()));
		line.append(" ").append(message).append(System.getProperty("line.separator"));

		Writer writer = null;
		try {
			// Append mode keeps earlier lines, and the file is created if it does not exist.
			writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
			writer.write(line.toString());
		} catch (IOException ex) {
			// A write failure is only warned about through the tool's logger and never reaches the
			// caller.
			PackageDistributionTool.getLogger().warn(path + " (" + ex.getMessage() + ")");
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				PackageDistributionTool.getLogger().warn(path + " (" + ex.getMessage() + ")");
			}
		}
	}
}
