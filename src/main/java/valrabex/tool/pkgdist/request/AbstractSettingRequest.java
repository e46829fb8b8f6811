package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
 * 各種設定画面リクエストの抽象ハンドラ
 */
public abstract class AbstractSettingRequest extends Request {
	/** 設定不可電話番号一覧 */
	protected static final String[] ngTelNumberList = {
		"110","118","119","184110","184118","184119","186110","186118","186119",
	};
	/** POSTワード名 */
	protected String postWord_;
	/** 有効行開始行 */
	protected int startLineNumber_ = 0;
	/** 有効行終了行 */
	protected int endLineNumber_ = 0;
	
	/**
	 * @see Request#Request(String)
	 */
	public AbstractSettingRequest(String name) {
		super(name);
	}

	/**
	 * パラメータの設定
	 * @param request	HTTPリクエスト
	 * @return	HTTPリクエスト（複数）
	 */
	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest request) {
		// Returned as is for non-form requests and on any failure.
		HttpUriRequest[] requests = new HttpUriRequest[1];
		requests[0] = request;
		
		if (request instanceof HttpEntityEnclosingRequest) {
			MyProperties myProperties = MyProperties.getInstance();
			
			// パラメータ名
			String[] entityNames = myProperties.getRequestParameterNames(name_);
			
			// CSVファイル
			String csvFilePath = this.getCsvFilePath(this.telNumber_);
			
			List<HttpEntityEnclosingRequestBase> requestList
				= new ArrayList<HttpEntityEnclosingRequestBase>();
			
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(csvFilePath));
				String lineStr = reader.readLine();
				// Counts only non-comment lines, starting at 1, so startLineNumber_ and
				// endLineNumber_ skip "#" lines; zero for either means no bound. validate numbers
				// lines the same way, so both methods select the same rows.
				int lineNumber = 1;
				while (lineStr != null) {
					// 「#」行はコメントなので読み飛ばし
					if (lineStr.startsWith("#")) {
						lineStr = reader.readLine();
						continue;
					}
					// 処理可能範囲外であれば読み飛ばし
					if ((startLineNumber_ > 0 && lineNumber < startLineNumber_) || (endLineNumber_ > 0 && lineNumber > endLineNumber_)) {
						lineStr = reader.readLine();
						lineNumber += 1;
						continue;
					}
					
					// The limit caps the pieces at getColumnNumber, so the last piece keeps any
					// further commas, and trailing empty columns are kept.
					String[] entityValues = lineStr.split(",", this.getColumnNumber(entityNames.length));	// 行をカンマ区切りで分割
					
					// 送信パラメータ
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					for (int i = 0; i < entityNames.length; i++) {
						params.add(new BasicNameValuePair(entityNames[i], entityValues[i]));
					}
					// 「設定」ボタン
					params.add(new BasicNameValuePair("execute", "設定"));
					// CSRF対策
					if(httpValCsrfId_ != null) {
						params.add(new BasicNameValuePair(httpKeyCsrfId_, httpValCsrfId_));
					}
					// postWord_ is sent as both the name and the value.
					params.add(new BasicNameValuePair(postWord_, postWord_));
					
					// リクエストを生成
					HttpEntityEnclosingRequestBase tmpRequest = (HttpEntityEnclosingRequestBase)request;
					// Each data row gets its own clone carrying its own form entity; the original
					// request is not among the results.
					HttpEntityEnclosingRequestBase entityEnclosingRequest = (HttpEntityEnclosingRequestBase)tmpRequest.clone();
					
					// エンティティに値を設定
					HttpEntity entity = new UrlEncodedFormEntity(params, "Shift_JIS");
					entityEnclosingRequest.setEntity(entity);
					
					// リクエスト一覧へ追加
					requestList.add(entityEnclosingRequest);
					
					lineStr = reader.readLine();
					lineNumber += 1;
				}
			} catch (UnsupportedEncodingException ex) {
				// エンティティ生成例外
				// 重大なエラーが発生した場合は、スレッド内の処理を中断する
				hasError_ = true;
				continuable_ = false;
				
				// 重大なエラーログを出力する
				StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
				errorMessage.append(" (").append(ex.getMessage()).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				StackTraceElement[] elements = ex.getStackTrace();
				for (int i = 0; i < elements.length; i++) {
					logger__.info(elements[i].toString());
				}
				// On failure the rows built so far are dropped and only the original request is
				// returned.
				return requests;
			} catch (CloneNotSupportedException ex) {
				// クローン生成例外
				// 重大なエラーが発生した場合は、スレッド内の処理を中断する
				hasError_ = true;
				continuable_ = false;
				
				// 重大なエラーログを出力する
				StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
				errorMessage.append(" (").append(ex.getMessage()).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				StackTraceElement[] elements = ex.getStackTrace();
				for (int i = 0; i < elements.length; i++) {
					logger__.info(elements[i].toString());
				}
				return requests;
			} catch (IOException ex) {
				// ファイルIO例外
				// 重大なエラーが発生した場合は、スレッド内の処理を中断する
				hasError_ = true;
				continuable_ = false;
				
				// 重大なエラーログを出力する
				StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(csvFilePath).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				return requests;
			} finally {
				// A close failure flags the error, but the rows already built are still returned.
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ex) {
					// 重大なエラーが発生した場合は、スレッド内の処理を中断する
					hasError_ = true;
					continuable_ = false;
					
					// 重大なエラーログを出力する
					StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
					errorMessage.append(" (").append(csvFilePath).append(")");
					publicLog_.error(errorMessage.toString());
					logger__.warn(errorMessage.toString());
				}
			}
			
			// One request per accepted row, in file order; empty when no row is in range.
			return requestList.toArray(new HttpUriRequest[requestList.size()]);
		}
		
		return requests;
	}

	/**
	 * CSVファイルパスを取得する。
	 * @param telNumber	設定画面電話番号
	 * @return	CSVファイルパス
	 */
	protected abstract String getCsvFilePath(String telNumber);
	
	/**
	 * プロパティ定義の正当性を判定する。
	 * @param telNumber	設定画面電話番号
	 * @retrun	正当性判定
	 */
	@Override
	public boolean validate(String telNumber) {
		MyProperties myProperties = MyProperties.getInstance();
		
		// パラメータ名
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		if (entityNames == null || entityNames.length == 0) {
			// パラメータ名がnullまたは要素数なし
			String errorMessage = errMsgDef_.getProperty("errmsg.request.entity");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return false;
		}
		
		// Validate正規表現
		String[] regexStrs = myProperties.getRequestParameterRegexes(name_);
		// One regex per parameter name, in the same order.
		if (regexStrs == null || regexStrs.length == 0 || entityNames.length != regexStrs.length) {
			// 正規表現がnullまたは要素数なし、またはパラメータ名の要素数と一致しない
			String errorMessage = errMsgDef_.getProperty("errmsg.request.regex");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return false;
		}
		
		// Validate除外正規表現
		String[] exceptRegexStrs = myProperties.getRequestParameterExRegexes(name_);
		
		// 重複対象
		int targetNumbers[] = null;
		String duplicateTargetStr = myProperties.getDuplicateTarget(name_);
		if (duplicateTargetStr != null && !duplicateTargetStr.isEmpty()) {
			// 「&」区切りの重複対象番号
			String[] duplicateTargetNumberStrs = duplicateTargetStr.split("&");
			targetNumbers = new int[duplicateTargetNumberStrs.length];
			try {
				for (int i = 0; i < duplicateTargetNumberStrs.length; i++) {
					targetNumbers[i] = Integer.parseInt(duplicateTargetNumberStrs[i]);
				}
			} catch (NumberFormatException ex) {
				logger__.warn("DuplicateTargetNumbers is invalid. (" + duplicateTargetStr + ")");
				targetNumbers = null;
			}
		}
		
		// CSVファイルパス
		// 存在を確認し、存在しない場合はエラー終了
		String csvFilePath = this.getCsvFilePath(telNumber);
		if (csvFilePath == null || csvFilePath.isEmpty()) {
			String errorMessage = errMsgDef_.getProperty("errmsg.property.file");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return false;
		}
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("filePath = " + csvFilePath);
		}
		File csvFile = new File(csvFilePath);
		if (!csvFile.exists()) {
			// ファイル存在なし
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.exist"));
			errorMessage.append(" (").append(csvFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}
		if (csvFile.isDirectory()) {
			// ファイルパス存在ディレクトリ
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.dir"));
			errorMessage.append(" (").append(csvFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}
		
		// 重複チェックセット
		Set<Integer> entryNumbers = new HashSet<Integer>();
		Set<String> entrySet = new HashSet<String>();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(csvFile));
			
			String lineStr = reader.readLine();
			int lineNumber = 1;
			while (lineStr != null) {
				// 「#」行はコメントなので読み飛ばし
				if (lineStr.startsWith("#")) {
					lineStr = reader.readLine();
					continue;
				}
				// 処理可能範囲外であれば読み飛ばし
				if ((startLineNumber_ > 0 && lineNumber < startLineNumber_) || (endLineNumber_ > 0 && lineNumber > endLineNumber_)) {
					lineStr = reader.readLine();
					lineNumber += 1;
					continue;
				}
				
				// Column count is comma count plus one, e.g. "1,ab,2" has 2 commas and 3 columns.
				// The commas are counted separately because split with a limit would fold extra
				// commas into the last column.
				Pattern pattern_comma = Pattern.compile(",");
				Matcher matcher_comma = pattern_comma.matcher(lineStr);
				int hitNumber = 0;
				while (matcher_comma.find()) {
					hitNumber += 1;
				}
				
				// A column-count mismatch flags the error, leaves continuable_ untouched, and
				// skips the remaining checks for that line.
				if (this.validateColumnNumber(entityNames.length, hitNumber + 1) == false) {
					hasError_ = true;
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append(errMsgDef_.getProperty("errmsg.request.csv.format"));
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber += 1;
					continue;
				}
				
				if (logger__.isEnabledFor(Level.DEBUG)) {
					logger__.debug("lineStr: " + lineStr);
				}
				
				String[] entityValues = lineStr.split(",", this.getColumnNumber(entityNames.length));
				
				// 重複チェック
				StringBuffer duplicateCheckStr = new StringBuffer();
				
				for (int i = 0; i < entityValues.length; i++) {
					// Reached only when getColumnNumber returns more than the number of names;
					// such extra columns must be blank.
					if (i >= entityNames.length) {
						// ２値パラメータ対応
						// nullまたはブランクの場合はエラーなし
						if (entityValues[i] != null && !entityValues[i].isEmpty()) {
							hasError_ = true;
							continuable_ = false;
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));
							message.append("行目の有効行の，");
							message.append(Integer.toString(i + 1)).append("番目の");
							message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
							message.append(" (=").append(entityValues[i]);
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
						}
						continue;
					}
					
					// 正規表現中の@は、,に変換
					String regexStr = regexStrs[i].replaceAll("@", ",");
					
					// Validate除外正規表現
					if (exceptRegexStrs != null && exceptRegexStrs.length > 0) {
						// Exception rules read "check>>value>>target>>regex": while column target
						// is checked, if the earlier column check equals value exactly
						// (untrimmed), regex replaces that column's pattern. Example "0>>9>>2>>.*"
						// lets column 2 be anything when column 0 is "9". Rules without four
						// parts, with non-numeric indexes, or with check not below target are
						// ignored; a later matching rule wins.
						for (int j = 0; j < exceptRegexStrs.length; j++) {
							String exceptRegexStr = exceptRegexStrs[j].replaceAll("@", ",");
							String[] buf = exceptRegexStr.split(">>");
							if (buf.length != 4) {
								continue;
							}
							try {
								int targetNumber = Integer.parseInt(buf[2]);
								if (i == targetNumber) {
									int checkNumber = Integer.parseInt(buf[0]);
									if (checkNumber < targetNumber) {
										if (entityValues[checkNumber].equals(buf[1])) {
											regexStr = buf[3];
										}
									}
								}
							} catch (NumberFormatException ex) {
								continue;
							}
						}
					}
					
					Pattern pattern = Pattern.compile(regexStr);
					// Values are trimmed only for matching; exception rules, duplicate keys and
					// the sent parameters use them untrimmed.
					Matcher matcher = pattern.matcher(entityValues[i].trim());
					if (!matcher.matches()) {
						// 値が正規表現に一致しない場合
						hasError_ = true;
						continuable_ = false;
						StringBuffer message = new StringBuffer();
						message.append(Integer.toString(lineNumber));
						message.append("行目の有効行の，");
						message.append(Integer.toString(i + 1)).append("番目の");
						message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
						message.append(" (=").append(entityValues[i].trim()).append(")");
						publicLog_.error(message.toString());
						logger__.warn(message.toString());
					}
					if (logger__.isEnabledFor(Level.DEBUG)) {
						if (i < entityNames.length) {
							logger__.debug("[Name] " + entityNames[i] + ", [Value] " + entityValues[i]);
						}
					}
					
					if (i == 0 && matcher.matches()) {
						// エントリ番号重複判定
						Integer entryNumber = Integer.valueOf(entityValues[i].trim());
						if (entryNumbers.add(entryNumber) == false) {
							// エントリ番号が被っている場合
							hasError_ = true;
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));
							message.append("行目の有効行の，");
							message.append("エントリ番号は既に登録されています。");
							message.append(" (=").append(entityValues[i]);
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
						}
					}
					
					if (targetNumbers != null) {
						// Only the first and last duplicate targets are used, as an inclusive
						// range of columns. Each column in the range is appended untrimmed and
						// joined with "&"; at the last column the whole key goes into entrySet.
						// Example "1&3" on "5,a,b,c" gives key "a&b&c".
						for (int j = targetNumbers[0]; j <= targetNumbers[targetNumbers.length - 1]; j++) {
							if (i < j) {
								break;
							}
							if (i <= j) {
								duplicateCheckStr.append(entityValues[i]);
								if (j != targetNumbers[targetNumbers.length - 1]) {
									duplicateCheckStr.append("&");	// 重複対象が連続
								} else {
									if (entrySet.add(duplicateCheckStr.toString()) == false) {
										// エラーログ出力
										hasError_ = true;
										StringBuffer message = new StringBuffer();
										message.append(Integer.toString(lineNumber));
										message.append("行目の有効行のデータは既に登録されています。");
										message.append(" (=").append(duplicateCheckStr.toString());
										message.append(")");
										publicLog_.error(message.toString());
										logger__.warn(message.toString());
									}
									break;
								}
							}
						}
					}
				}
				
				lineStr = reader.readLine();
				lineNumber += 1;
			}
		} catch (IOException ex) {
			// ファイルIO例外
			hasError_ = true;
			
			// エラーログを出力する
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
			errorMessage.append(" (").append(csvFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			
			return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				hasError_ = true;
				
				// エラーログを出力する
				StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(csvFilePath).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				
				return false;
			}
		}
		
		// hasError_ is not cleared here, so an error flagged earlier on this object also makes
		// this false.
		return hasError_ ? false : true;
	}
	
	/**
	 * カラムの同数チェック
	 * @param namesNumber	パラメータ名のカラム数
	 * @param valuesNumber	パラメータ値のカラム数
	 * @return	同数判定
	 */
	protected boolean validateColumnNumber(int namesNumber, int valuesNumber) {
		// Hook for subclasses; by default a line must have exactly one column per name.
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("[names] " + namesNumber + ", [values] " + valuesNumber);
		}
		return (namesNumber == valuesNumber);
	}
	
	/**
	 * 行を分割するカラム数を取得する
	 * @param namesNumber	パラメータ名のカラム数
	 * @return	分割カラム数
	 */
	protected int getColumnNumber(int namesNumber) {
		// Split limit for a line; by default the name count, so no piece beyond the names is
		// produced.
		return namesNumber;
	}
	
	/**
	 * 電話番号一覧に電話番号が含まれているか判定する
	 * @param telNumber	電話番号
	 * @param telNumberList	電話番号一覧
	 * @return	含まれている場合true
	 */
	protected boolean containsTelNumber(String telNumber, String[] telNumberList) {
		// Exact string match; an empty list gives false, otherwise a null telNumber throws
		// NullPointerException.
		boolean contains = false;
		for (int i = 0; i < telNumberList.length; i++) {
			if (telNumber.equals(telNumberList[i])) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
