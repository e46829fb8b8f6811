/*
 * Writes an HTTP response body to a parameter file whose local path is looked up per phone number,
 * and backs up any existing file first. parseHttpResponseBody resolves the path, renames an old
 * file aside or creates missing parent directories, and then copies the body into the file in 8 KB
 * chunks. The first chunk is compared with a fixed not-found text to set needsRetry_; when it
 * matches, the file details are not logged. Failures set the inherited hasError_ and continuable_
 * flags and go to both the public log and the logger. The display name is the request name, and
 * the executing-message and post-send steps do nothing.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * パラメータファイルをダウンロードするリクエスト定義クラス。<br>
 * 
 */
public class Acquire2Request extends Request {

	// パラメータファイルが存在しない時に返ってくるレスポンス文字列。
	public static final String PARAM_DOWNLOAD_ERROR = "prm.bin is not found";
	// バイナリファイル
	public static final String BINARY_FILE_NAME = "prm.bin";
	// 変換結果コード
	public static final int CONVERT_OK = 0;
	public static final int CONVERT_NG = 1;
	// バッファサイズ。
	private static final int BUFFER_SIZE = 8192;// 8KB
	// 成功時のファイル情報出力用ラベル
	private static final String STRING_FILE_PATH = "File-Name";
	private static final String STRING_FILE_SIZE = "File-Size";
	private static final String STRING_TIMESTAMP = "Update";

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param name リクエスト名
	 */
	public Acquire2Request(String name) {
		super(name);
	}

	/**
	 * リクエストのレスポンスボディをパースし、さらに必要な処理を行うメソッド。
	 * レスポンスボディをパラメータファイルに書き出す。<br>
	 * 
	 * @param in レスポンスの InputStream
	 */
	@Override
	protected void parseHttpResponseBody(InputStream in) {

		if (logger__.isEnabledFor(Level.TRACE)) {
			logger__.trace(">>> Acquire2Request(" + name_
					+ ")#parseHttpResponseBody() START!");
		}

		MyProperties myProperties = MyProperties.getInstance();
		// A null or empty path is fatal: continuable_ becomes false and nothing is read from the
		// stream.
		String filePath = myProperties.getAcquisitionParameterFilePath(telNumber_);
		if (filePath == null || filePath.isEmpty()) {
			hasError_ = true;
			continuable_ = false;

			String errorMessage = errMsgDef_
					.getProperty("errmsg.property.file");

			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return;
		}

		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("filePath = " + filePath);
		}

		// パラメータファイルの既存ファイルの退避（バックアップ）
		File file = new File(filePath);
		if (file.exists()) {
			StringBuffer backupFilePath = new StringBuffer(filePath);
			// The backup name is the original path, a dot, and the current time as formatted by
			// the inherited df_.
			backupFilePath.append(".").append(df_.format(new Date()));

			File backupFile = new File(backupFilePath.toString());

			// バックアップ失敗の場合でも処理は継続可能とする
			if (!file.renameTo(backupFile)) {
				hasError_ = true;
				continuable_ = true;

				String errorMessage = errMsgDef_
						.getProperty("errmsg.property.file.backup");

				publicLog_.error(errorMessage);
				logger__.warn(errorMessage);
			}
		} else {
			// For a new file, missing parent directories are created first. The mkdirs result is
			// not checked, so a failure only shows up when the output stream cannot be opened.
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}

		BufferedOutputStream bos = null;
		try {
			// If the target cannot be opened, the error is fatal and the response stream is left
			// unread.
			bos = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException fe) {
			hasError_ = true;
			continuable_ = false;

			StringBuffer errorMessage = new StringBuffer(errMsgDef_
					.getProperty("errmsg.property.file.exist"));
			errorMessage.append(" (").append(filePath).append(")");

			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return;
		}

		// InputStream読み込みバッファ。
		BufferedInputStream bis = new BufferedInputStream(in);

		// InputStreamの読み込みサイズセット。
		int readSize = -1;
		byte[] buf = new byte[BUFFER_SIZE];
		boolean isFirst = true;
		try {
			// データ読み込み。
			while ((readSize = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
				// Only the first chunk is checked, and it is decoded with the platform default
				// charset. A match needs exactly the 20 bytes of that text in the first read; for
				// example, a reply with a trailing newline does not match.
				if (isFirst) {
					// 最初の読み取りバイナリが"prm.binファイルが存在しない"
					String tmpStr = new String(buf, 0, readSize);
					if (tmpStr.equals(PARAM_DOWNLOAD_ERROR)) {
						logger__.info(PARAM_DOWNLOAD_ERROR);
						needsRetry_ = true;
					} else {
						needsRetry_ = false;
					}
					isFirst = false;
				}
				try {
					// The chunk is written even when it is the not-found text, so after a retry
					// signal the target file holds that text.
					bos.write(buf, 0, readSize);
					bos.flush();
				} catch (IOException ie) {
					hasError_ = true;
					continuable_ = false;

					StringBuffer errorMessage = new StringBuffer(errMsgDef_
							.getProperty("errmsg.io.file"));
					errorMessage.append(" (").append(filePath).append(")");

					publicLog_.error(errorMessage.toString());
					logger__.warn(errorMessage.toString());

					// A write failure closes both streams here and returns, and the finally block
					// below still runs and closes them again.
					try {
						if (bos != null) {
							bos.close();
						}
					} catch (IOException ie2) {
						hasError_ = true;
						continuable_ = false;

						StringBuffer errorMessage2 = new StringBuffer(errMsgDef_
								.getProperty("errmsg.io.file"));
						errorMessage2.append(" (").append(filePath).append(")");

						publicLog_.error(errorMessage2.toString());
						logger__.warn(errorMessage2.toString());
					}
					try {
						if (bis != null) {
							bis.close();
						}
					} catch (IOException ioe2) {
						hasError_ = true;
						continuable_ = false;

						StringBuffer errorMessage2 = new StringBuffer(errMsgDef_
								.getProperty("errmsg.io.net"));
						errorMessage2.append(" (").append(ioe2.getMessage()).append(")");

						publicLog_.error(errorMessage2.toString());
						logger__.warn(errorMessage2.toString());
					}
					return;
				}
			}
		} catch (IOException ioe) {
			// A read failure on the response stream is reported as a network error, with the
			// exception message appended.
			hasError_ = true;
			continuable_ = false;

			StringBuffer errorMessage = new StringBuffer(errMsgDef_
					.getProperty("errmsg.io.net"));
			errorMessage.append(" (").append(ioe.getMessage()).append(")");

			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
		} catch (Exception ee) {
			// Any other exception is only logged, with one stack frame per info line.
			StringBuffer errorMessage = new StringBuffer(errMsgDef_
					.getProperty("errmsg.execution"));
			errorMessage.append(" (").append(ee.getMessage()).append(")");

			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());

			StackTraceElement[] stacks = ee.getStackTrace();
			for (int i = 0; i < stacks.length; i++) {
				logger__.info(stacks[i].toString());
			}
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException ie) {
				hasError_ = true;
				continuable_ = false;

				StringBuffer errorMessage = new StringBuffer(errMsgDef_
						.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(filePath).append(")");

				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException ioe) {
				hasError_ = true;
				continuable_ = false;

				StringBuffer errorMessage = new StringBuffer(errMsgDef_
						.getProperty("errmsg.io.net"));
				errorMessage.append(" (").append(ioe.getMessage()).append(")");

				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
			}
		}
		// 設定パラメータがない場合は、再実行
		if (needsRetry_) {
			// On a not-found reply the method stops here, leaving needsRetry_ set for callers.
			return;
		}

		// The size and timestamp are read from the closed file on disk, so they describe what was
		// actually written, including a partial file after a read error.
		publicLog_.log2(STRING_FILE_PATH + ": " + file.getAbsolutePath());
		publicLog_.log2(STRING_FILE_SIZE + ": " + file.length());
		publicLog_.log2(STRING_TIMESTAMP + ": "
				+ new Date(file.lastModified()));

		if (logger__.isEnabledFor(Level.TRACE)) {
			logger__.trace("<<< Acquire2Request(" + name_
					+ ")#parseHttpResponseBody() END!");
		}
	}

	@Override
	protected String getJapaneseName() {
		// The request name itself serves as the display name.
		return this.name_;
	}

	/**
	 * Together with postSend below, this empty override means the request prints no executing
	 * message and does nothing after sending.
	 */
	@Override
	protected void printExecutingMessage() {
	}
	
	@Override
	protected void postSend(HttpClient httpClient) {
	}
}
