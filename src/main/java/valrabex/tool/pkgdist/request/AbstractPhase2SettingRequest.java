/*
 * Checks a settings CSV and turns each of its lines into a form-encoded HTTP request. The parser
 * settings come from MyProperties, keyed by name_: entity names, one regex per column,
 * optionally-empty columns and the file path for a telephone number. validate reads the file once
 * and checks every line. setRequestParameter reads it again, asks the subclass's csvToEntity for
 * each line's values and clones the template request once per line. Both passes share the
 * comment-skipping and start/end line window rules, and both report errors through hasError_ and
 * continuable_.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * CSVファイルを元に設定リクエストを作成するクラスである。<br>
 */
public abstract class AbstractPhase2SettingRequest extends AbstractSettingRequest {

	/* Protected変数 */
	/** CSVの行数 */
	protected int lineNumber_;

	/**
	 * コンストラクタ
	 *
	 */
	public AbstractPhase2SettingRequest(String name) {
		super(name);
		// Zero means no bound: both reading loops apply a start or end limit only when it is above
		// zero.
		this.startLineNumber_ = 0;
		this.endLineNumber_ = 0;
	}

	/**
	 * CSVファイル名の生成
	 */
	@Override
	protected String getCsvFilePath(String telNumber) {
		// Resolves the path from the properties for the given telephone number; validate treats a
		// null or empty result as a configuration error.
		MyProperties myProperties = MyProperties.getInstance();
		return myProperties.getSettingFilePath(telNumber);
	}

	/**
	 * 入力チェック
	 * 
	 */
	@Override
	public boolean validate(String telNumber) {
		// Returns false at the first missing setting or file problem; after that, every line in
		// the window is checked and all errors are logged before the result is returned.
		MyProperties myProperties = MyProperties.getInstance();

		// プロパティ定義からリクエストパラメータのエンティティ名の取得
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		// Column names are required, though fewer names than regexes is tolerated; the names are
		// used here only for debug output.
		if ((entityNames == null) || (entityNames.length == 0)) {
			String errMessage = errMsgDef_.getProperty("errmsg.request.entity");
			publicLog_.error(errMessage);
			logger__.warn(errMessage);
			return false;
		}
		// プロパティ定義からリクエストパラメータのエンティティ毎の正規表現の取得
		String[] regexStrs = myProperties.getRequestParameterRegexes(name_);
		// The regex count fixes how many columns each line must have.
		if ((regexStrs == null) || (regexStrs.length == 0)) {
			String errMessage = errMsgDef_.getProperty("errmsg.request.regex");
			publicLog_.error(errMessage);
			logger__.warn(errMessage);
			return false;
		}
		// 重複チェック対象のフィールドを指定
		String duplicateTargetStr = myProperties.getDuplicateTarget(name_);
		int[] duplicateTargetNumbers = null;
		if((duplicateTargetStr != null) && (! duplicateTargetStr.isEmpty())) {
			// Field numbers are joined by "&", so "1&3" gives {1, 3}.
			String[] duplicateTargetNumberStrs = duplicateTargetStr.split("&");
			duplicateTargetNumbers = new int[duplicateTargetNumberStrs.length];
			try {
				for(int i = 0; i < duplicateTargetNumberStrs.length; i ++) {
					duplicateTargetNumbers[i] = Integer.parseInt(duplicateTargetNumberStrs[i]);
				}
			}catch(NumberFormatException nfE) {
				// A non-numeric entry only logs a warning; validation goes on.
				logger__.warn("DuplicateTargetNumbers is invalid." + " (" + duplicateTargetStr + ")");
			}
		}
		// プロパティ定義からCSVファイルパスの生成
		String filePath = getCsvFilePath(telNumber);
		// Resolves the path before opening the file so that a missing setting is reported with its
		// own message.
		if ((filePath == null) || filePath.isEmpty()) {
			String errMessage = errMsgDef_.getProperty("errmsg.property.file");
			publicLog_.error(errMessage);
			logger__.warn(errMessage);
			return false;
		}
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("filePath = " + filePath);
		}
		// ファイルの存在/ディレクトリのチェック
		File file = new File(filePath);
		// Existence and directory checks come first so that these cases get their own messages
		// rather than a generic I/O error.
		if (! file.exists()) {
			StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.exist"));
			message.append(" (").append(filePath).append(")");
			publicLog_.error(message.toString());
			logger__.warn(message.toString());
			return false;
		}
		if (file.isDirectory()) {
			StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.dir"));
			message.append(" (").append(filePath).append(")");
			publicLog_.error(message.toString());
			logger__.warn(message.toString());
			return false;
		}
		// CSVファイルの入力チェック
		BufferedReader reader = null;
		int lineNumber = 0;
		try {
			reader = new BufferedReader(new FileReader(file));
			// CSVファイルの内容を行単位で読み込み
			String lineStr = reader.readLine();
			// Counting starts at 1 for the first line read.
			lineNumber ++;

			while (lineStr != null) {
				// "#"で始まる行はコメント行なので読み飛ばす
				if (lineStr.startsWith("#")) {
					// Comment lines do not advance lineNumber, so line numbers, the start/end
					// window and error messages all count only non-comment lines.
					lineStr = reader.readLine();
					continue;
				}
				// 開始、終了行を指定している場合は該当しない行を読み飛ばす
				if (((this.startLineNumber_ > 0) && (lineNumber < this.startLineNumber_))
						|| ((this.endLineNumber_ > 0) && (lineNumber > this.endLineNumber_))) {
					// A line outside the window still advances the count, so the window is
					// measured in non-comment lines.
					lineStr = reader.readLine();
					lineNumber ++;
					continue;
				}
				// カンマの数をチェック
				Pattern pattern_comma = Pattern.compile(",");
				// The column count is the comma count plus one, so "a,b,c" gives 3 columns, which
				// must equal the number of regexes.
				Matcher matcher_comma = pattern_comma.matcher(lineStr);
				int hitNumber = 0;
				while (matcher_comma.find()) {
					hitNumber ++;
				}
				if (! validateColumnNumber(regexStrs.length, (hitNumber + 1))) {
					// A wrong column count sets only hasError_ and leaves continuable_ alone,
					// unlike a bad value, and the rest of that line is not checked.
					hasError_ = true;
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber)).append("行目の有効行の，").append(errMsgDef_.getProperty("errmsg.request.csv.format"));
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber ++;
					continue;
				}
				if (logger__.isEnabledFor(Level.DEBUG)) {
					logger__.debug("lineStr: " + lineStr);
				}
				// csvを","ごとに分ける
				String[] entityValues = lineStr.split(",", getColumnNumber(regexStrs.length));
				for(int i = 0; i < entityValues.length; i ++) {
					if((entityValues[i] != null) && (! entityValues[i].isEmpty())) {
						// Non-empty values are trimmed, so surrounding spaces do not affect the
						// regex or the empty check.
						entityValues[i] = entityValues[i].trim();
					}
				}

				// パラメータ毎に正規表現にマッチしているかのチェック
				List<String> emptyList = null;
				String empty = myProperties.getEmptyData(name_);
				if((empty != null) && (empty.length() != 0)) {
					// The empty-data setting is a comma-separated list of zero-based column
					// indexes; "0,2" lets the first and third columns be blank, although messages
					// number columns from 1.
					String[] tmp = empty.split(",");
					emptyList = Arrays.asList(tmp);
				}
				// Each non-empty value must match its column's regex in full; an "@" in a
				// configured regex is read as a literal comma before compiling.
				for (int i = 0; i < regexStrs.length; i ++) {
					if (	(entityValues[i] != null) &&
							(entityValues[i].length() != 0)		) {
						// 正規表現のエスケープ文字の処理
						String regexStr = regexStrs[i].replaceAll("@", ",");
						// 正規表現のチェック
						Pattern pattern = Pattern.compile(regexStr);
						Matcher matcher = pattern.matcher(entityValues[i].trim());
						if (! matcher.matches()) {
							// A value that breaks its regex clears continuable_ as well as setting
							// hasError_.
							continuable_ = false;
							hasError_ = true;
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber)).append("行目の有効行の，").append(Integer.toString(i + 1)).append("番目の")
									.append(errMsgDef_.getProperty("errmsg.request.csv.param")).append(" (=").append(entityValues[i].trim()).append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
						}
						// The bounds check guards the debug line, since there may be fewer names
						// than regexes.
						if ((logger__.isEnabledFor(Level.DEBUG)) && (i < entityNames.length)) {
							logger__.debug("[Name] " + entityNames[i] + ", [Value] " + entityValues[i]);
						}
					} else {
						// 空きデータを許可するフィールドか判定
						if(	(empty != null) &&
							(empty.length() != 0) &&
							emptyList.contains(String.valueOf(i)) ) {
							// 処理を継続して問題がないと判断
						} else {
							// An empty value in a column not listed in the empty-data setting is
							// an error of the same kind as a regex mismatch.
							continuable_ = false;
							hasError_ = true;
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber)).append("行目の有効行の，").append(Integer.toString(i + 1)).append("番目の")
									.append(errMsgDef_.getProperty("errmsg.request.csv.param")).append(" (=").append(entityValues[i])
									.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
						}
					}
				}
				lineStr = reader.readLine();
				lineNumber ++;
			}
		} catch (IOException ioE) {
			// A read failure stops validation at once and returns false.
			hasError_ = true;
			StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
			message.append(" (").append(filePath).append(")");
			publicLog_.error(message.toString());
			logger__.warn(message.toString());
			return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioE) {
				hasError_ = true;
				StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
				message.append(" (").append(filePath).append(")");
				publicLog_.error(message.toString());
				logger__.warn(message.toString());
				// Returning from finally makes a close failure yield false as well.
				return false;
			}
		}
		// hasError_ is never cleared in this method, so an error flagged earlier on this object
		// also makes the result false.
		return (! hasError_);
	}

	/**
	 * 項目数のチェック
	 * 
	 */
	@Override
	protected boolean validateColumnNumber(int regexsNumber, int valuesNumber) {
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("[regex] " + regexsNumber + ", [values] " + valuesNumber);
		}

		// Only an exact match passes; for example, 5 regexes against 4 fields fails.
		return (regexsNumber == valuesNumber);
	}

	/**
	 * Splits one CSV line into values in the order of the entity names; returning null skips the
	 * line. The array must be at least as long as the entity-name list.
	 */
	protected abstract String[] csvToEntity(String csvLine);

	/**
	 * リクエストにパラメータを設定する。<br>
	 * 
	 * @param	request リクエスト
	 * @return	CSVの行毎に作成したリクエスト（エラー時は元のリクエストのみ）
	 */
	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest request) {
		// The template request is returned alone when it cannot carry a body or when reading
		// fails.
		HttpUriRequest[] returnRequest = new HttpUriRequest[1];
		returnRequest[0] = request;
		// Only requests that can carry a body get parameters.
		if (request instanceof HttpEntityEnclosingRequest) {
			MyProperties myProperties = MyProperties.getInstance();
			// リクエストパラメータのエンティティ名の取得
			String[] entityNames = myProperties.getRequestParameterNames(name_);

			// CSVファイルパスの生成
			String filePath = getCsvFilePath(telNumber_);

			//ReqestListの初期化
			List<HttpEntityEnclosingRequestBase> reqList = new ArrayList<HttpEntityEnclosingRequestBase>();

			// リクエストパラメータの値の設定
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(filePath));
				String lineStr = reader.readLine();
				// 行数の記録
				this.lineNumber_ = 1;
				while (lineStr != null) {
					// "#"で始まる行はコメント行なので読み飛ばす
					if (lineStr.startsWith("#")) {
						lineStr = reader.readLine();
						continue;
					}
					// 開始、終了行を指定している場合は該当しない行を読み飛ばす
					if (((this.startLineNumber_ > 0) && (this.lineNumber_ < this.startLineNumber_))
							|| ((this.endLineNumber_ > 0) && (this.lineNumber_ > this.endLineNumber_))) {
						lineStr = reader.readLine();
						this.lineNumber_ ++;
						continue;
					}
					String[] entityValues = csvToEntity(lineStr);
					// A null from the subclass skips the line but still counts it.
					if(entityValues == null) {
						lineStr = reader.readLine();
						this.lineNumber_ ++;
						continue;
					}

					// リクエストパラメータの設定
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					for (int i = 0; i < entityNames.length; i ++) {
						// Values are paired with names by position, so the value array must cover
						// every name.
						params.add(new BasicNameValuePair(entityNames[i], entityValues[i]));
					}
					// Each request also carries a fixed "execute" field, the CSRF field when a
					// token is held, and postWord_ sent as both name and value.
					params.add(new BasicNameValuePair("execute", "設定"));
					// CSRF対策用hiddenリクエストパラメータの設定
					if (httpValCsrfId_ != null) {
						params.add(new BasicNameValuePair(httpKeyCsrfId_, httpValCsrfId_));
					}
					// POSTメッセージの設定
					params.add(new BasicNameValuePair(postWord_, postWord_));

					HttpEntityEnclosingRequestBase tmpRequest = ((HttpEntityEnclosingRequestBase)request);
					// Cloning gives each line its own request, so setting the entity never changes
					// the shared template.
					HttpEntityEnclosingRequestBase clonedRequest = (HttpEntityEnclosingRequestBase)tmpRequest.clone();
					// The form body is encoded as Shift_JIS; if that charset is unsupported, the
					// handler below returns only the template.
					HttpEntity entity = new UrlEncodedFormEntity(params, "Shift_JIS");
					clonedRequest.setEntity(entity);

					reqList.add(clonedRequest);
					lineStr = reader.readLine();
					this.lineNumber_ ++; // 行数をインクリメント
				}
			} catch (UnsupportedEncodingException uEE) {
				hasError_ = true;
				continuable_ = false;
				StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
				message.append(" (").append(uEE.getMessage()).append(")");
				publicLog_.error(message.toString());
				logger__.warn(message.toString());
				StackTraceElement[] stackTraces = uEE.getStackTrace();
				for (int i = 0; i < stackTraces.length; i ++) {
					logger__.info(stackTraces[i].toString());
				}
				// If cloning fails, the requests built so far are dropped and only the template is
				// returned.
				return returnRequest;
			} catch (CloneNotSupportedException cNSE) {
				hasError_ = true;
				continuable_ = false;
				StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
				message.append(" (").append(cNSE.getMessage()).append(")");
				publicLog_.error(message.toString());
				logger__.warn(message.toString());
				StackTraceElement[] stackTraces = cNSE.getStackTrace();
				for (int i = 0; i < stackTraces.length; i ++) {
					logger__.info(stackTraces[i].toString());
				}
				return returnRequest;
			} catch (IOException ioE) {
				hasError_ = true;
				continuable_ = false;
				StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
				message.append(" (").append(filePath).append(")");
				publicLog_.error(message.toString());
				logger__.warn(message.toString());
				return returnRequest;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ioE) {
					// A close failure is logged but does not return, so the requests already built
					// are still returned.
					hasError_ = true;
					continuable_ = false;
					StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
					message.append(" (").append(filePath).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
				}
			}
			// ArrayListを変換
			returnRequest = reqList.toArray(new HttpUriRequest[reqList.size()]);
		}
		// If every line was a comment, outside the window or skipped as null, this is an empty
		// array rather than the template.
		return returnRequest;
	}
}
