/*
 * A single shared Properties object that answers configuration questions by building short dotted
 * keys and reading them under the "valrabex.tool.pkgdist" prefix. Each accessor builds a key such
 * as "option.<name>.default", "func.<n>.requests" or "request.<name>.uri", then reads it through
 * the overridden getProperty, which adds the base prefix. Values given on the command line come
 * from the CommandOptionManager singleton instead; the file path getters combine its file name
 * with its parent directory and a per-telephone subdirectory. A mutable phase value, changed only
 * by setPhase, makes getRequestParameterRegexes prefer the ".2" key variant. Lookups find nothing
 * until entries are loaded into the instance returned by getInstance.
 */
package valrabex.tool.pkgdist;

import java.util.List;
import java.util.Properties;

import valrabex.tool.pkgdist.option.CommandOptionManager;

/**
 * The constructor is private and getInstance stores the only instance in myProperties_, so the
 * accessors that read through myProperties_ always read this same object.
 */
public class MyProperties extends Properties {
	private static final long serialVersionUID = -2174751283423496770L;

	/**
	 * getProperty adds this prefix to every relative key, so stored entries look like
	 * "valrabex.tool.pkgdist.request.login.uri".
	 */
	public static final String BASE_PROPERTY_KEY = "valrabex.tool.pkgdist";
	/**
	 * The first segment of a key selects its group: "option" keys describe command options,
	 * "request" keys describe HTTP requests by name, and "func" keys describe functions by kind
	 * number.
	 */
	public static final String PROPERTY_KEY_OPTION = "option";
	public static final String PROPERTY_KEY_REQUEST = "request";
	public static final String PROPERTY_KEY_FUNCTION = "func";
	public static final String PROPERTY_KEY_DEFAULT = "default";
	public static final String PROPERTY_KEY_TYPE = "type";
	public static final String PROPERTY_KEY_MAX = "max";
	public static final String PROPERTY_KEY_MIN = "min";
	public static final String PROPERTY_KEY_DESCRIPTION = "description";
	public static final String PROPERTY_KEY_ENUM = "enum";
	public static final String PROPERTY_KEY_REQUESTS = "requests";
	public static final String PROPERTY_KEY_OPTIONS = "options";

	/**
	 * Takes the place of a request name for shared settings, as in "request.common.<header>" and
	 * "request.common.phasecheck.uri".
	 */
	public static final String EXPRESSION_COMMON = "common";

	public static final String PROPERTY_KEY_METHOD = "method";

	public static final String PROPERTY_KEY_URI = "uri";
	public static final String PROPERTY_KEY_PAIR = "pair";

	/**
	 * These values contain a dot, so the key gets two more segments: "request.<name>.retry.count".
	 */
	public static final String PROPERTY_KEY_RETRY_COUNT = "retry.count";
	public static final String PROPERTY_KEY_RETRY_CYCLE = "retry.cycle";

	public static final String PROPERTY_KEY_REQUEST_PARAMETERS = "params";
	public static final String PROPERTY_KEY_REQUEST_REGEX = "regex";
	public static final String PROPERTY_KEY_REQUEST_EXCEPT = "except";

	public static final String PROPERTY_KEY_REQUEST_DUPLICATE = "duplicate";

	public static final String PROPERTY_KEY_PREFIX = "prefix";
	public static final String PROPERTY_KEY_LENGTH = "length";
	public static final String PROPERTY_KEY_TITLE = "title";

	public static final String PROPERTY_KEY_TIMEOUT = "timeout";

	public static final String PROPERTY_KEY_DELAY = "delay";

	public static final String PROPERTY_KEY_FIRMWAREWAITVALUE = "firmwarewaitvalue";

	/**
	 * Not the same as PROPERTY_KEY_RETRY_COUNT: "request.retrycount" is one global value, while
	 * "request.<name>.retry.count" is set per request.
	 */
	public static final String PROPERTY_KEY_RETRYCOUNT = "retrycount";

	public static final String PROPERTY_KEY_VERSION = "version";

	public static final String PROPERTY_KEY_PHASECHECK = "phasecheck";

	public static final String PROPERTY_KEY_EMPTY = "empty";

	public static final String PROPERTY_KEY_ENABLE = "enable";

	public static final String PROPERTY_KEY_CSRFID = "csrfid";

	/**
	 * Starts at PHASE_NOT_CHECK and changes only through setPhase; getRequestParameterRegexes
	 * compares it with PHASE2.
	 */
	private int phaseVersion_;

	/**
	 * PHASE2 is also written as the ".2" suffix in getUri2, getPairUri2 and the phase-2 regex key.
	 */
	public static final int PHASE_NOT_CHECK = 0;
	public static final int PHASE1 = 1;
	public static final int PHASE2 = 2;
	public static final int ILLEGAL_PHASE = 255;

	private static MyProperties myProperties_;

	/**
	 * Taken once when the singleton is built; every command-option getter below passes its call to
	 * this manager.
	 */
	private final CommandOptionManager optionManager_ = CommandOptionManager.getInstance();

	//--- コンストラクタ ---//
	private MyProperties() {
		phaseVersion_ = PHASE_NOT_CHECK;
	}

	public static MyProperties getInstance() {
		// Created on the first call, with no locking around the check.
		if (myProperties_ == null) {
			myProperties_ = new MyProperties();
		}
		return myProperties_;
	}

	//--- コマンドオプションに関するメソッド ---//
	public int getKindNumber() {
		// Comes from the option manager, not from the properties; the func.<n> getters take this
		// number as their argument.
		return optionManager_.getKindNumber();
	}

	public List<String> getTelList() {
		return optionManager_.getTelList();
	}

	//--- propertiesに関するメソッド ---//

	// オプションに記載されているデフォルト値を取得する
	public String getDefault(String option) {
		// For option "port" the full key becomes "valrabex.tool.pkgdist.option.port.default"; a
		// missing entry gives null.
		StringBuffer key = new StringBuffer(PROPERTY_KEY_OPTION);
		key.append(".").append(option);
		key.append(".").append(PROPERTY_KEY_DEFAULT);

		String defaultStr = myProperties_.getProperty(key.toString());

		return defaultStr;
	}

	// オプションに記載されている型を取得する
	public String getType(String option) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_OPTION);
		key.append(".").append(option);
		key.append(".").append(PROPERTY_KEY_TYPE);

		return myProperties_.getProperty(key.toString());
	}

	// 上限値を取得する
	public String getUpperLimit(String option) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_OPTION);
		key.append(".").append(option);
		key.append(".").append(PROPERTY_KEY_MAX);

		return myProperties_.getProperty(key.toString());
	}

	// 下限値を取得する
	public String getLowerLimit(String option) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_OPTION);
		key.append(".").append(option);
		key.append(".").append(PROPERTY_KEY_MIN);

		return myProperties_.getProperty(key.toString());
	}

	// 該当する動作の説明を取得する
	public String getDescription(int kindNumber) {
		// For kind 3 the key is "func.3.description".
		String kindNumberStr = String.valueOf(kindNumber);

		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(kindNumberStr);
		key.append(".").append(PROPERTY_KEY_DESCRIPTION);

		return myProperties_.getProperty(key.toString());
	}

	// 該当する動作で実行するリクエストの一覧を取得する
	public String[] getRequests(int kindNumber) {
		String kindNumberStr = String.valueOf(kindNumber);

		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(kindNumberStr);
		key.append(".").append(PROPERTY_KEY_REQUESTS);

		String requestsStr = myProperties_.getProperty(key.toString());

		// A missing or empty value gives null instead of an empty array, so callers must check for
		// null.
		if (requestsStr == null || requestsStr.isEmpty()) {
			return null;
		}

		// Items are not trimmed, so "a, b" gives "a" and " b"; String.split drops trailing empty
		// items, so "a,b," gives two items.
		String[] requests = requestsStr.split(",");

		return requests;
	}

	// オプションに記載されている固定値を取得する
	public String getEnum(String option) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_OPTION);
		key.append(".").append(option);
		key.append(".").append(PROPERTY_KEY_ENUM);

		return myProperties_.getProperty(key.toString());
	}

	// 該当する動作で実行するオプション（オプションの動作のためのオプション）の一覧を取得する
	public String[] getOptions(int kindNumber) {
		String kindNumberStr = String.valueOf(kindNumber);

		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(kindNumberStr);
		key.append(".").append(PROPERTY_KEY_OPTIONS);

		String optionsStr = myProperties_.getProperty(key.toString());

		if (optionsStr == null || optionsStr.isEmpty()) {
			return null;
		}

		// Split the same way as getRequests, with no trimming and with trailing empty items
		// dropped.
		String[] options = optionsStr.split(",");

		return options;
	}

	public String getLanSideIpAddress() {
		// The LAN address and the four getters below come from the command options, not from the
		// properties.
		return optionManager_.getLanAddress();
	}

	public String getEntryNumber() {
		return optionManager_.getEntryNumber();
	}

	public String getDestinationIpAddress() {
		return optionManager_.getDestinationIpAddress();
	}

	public String getDestinationPortNumber() {
		return optionManager_.getDestinationPortNumber();
	}

	public String getBandwidth() {
		return optionManager_.getBandwidth();
	}


	// 該当する動作で実行する該当URIへのHTTPメソッドを取得する
	public String getHttpMethod(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_METHOD);
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 該当する動作で実行する該当URIを取得する
	public String getUri(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_URI);
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 該当する動作で実行する該当URIを取得する
	public String getUri2(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_URI);
		// Phase-2 variant of getUri: the name "login" reads "request.login.uri.2".
		key.append(".").append(Integer.toString(PHASE2));
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	public String getPairUri(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_URI);
		// The key is "request.<name>.uri.pair"; getPairUri2 adds ".2" to it.
		key.append(".").append(PROPERTY_KEY_PAIR);
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	public String getPairUri2(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_URI);
		key.append(".").append(PROPERTY_KEY_PAIR);
		key.append(".").append(Integer.toString(PHASE2));
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// リクエストの後に遅延の時間を取得する
	public String getDelayAfterRequest(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_DELAY);
		// Per-request delay, returned as a raw string; getDelay2 reads the global "request.delay"
		// as an int.
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 該当する動作で実行する該当URIの最大リトライ回数を取得する
	public String getMaxRetryCount(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_RETRY_COUNT);
		// Returned unparsed; null when this request has no "retry.count" entry.
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 該当する動作で実行する該当URIのエラー検出→リトライ制御を循環させる回数を取得する
	public String getRetryCyclicTimes(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_RETRY_CYCLE);
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 該当する動作で実行するリクエストで使用する該当URIのパラメータ名一覧を取得する
	public String[] getRequestParameterNames(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_REQUEST_PARAMETERS);
		String targetStr = myProperties_.getProperty(key.toString());

		// A missing or empty list gives null, as in getRequests.
		if (targetStr == null || targetStr.isEmpty()) {
			return null;
		}

		String[] entityNames = targetStr.split(",");

		return entityNames;
	}

	public String[] getRequestParameterRegexes(String name) {
		// Reads the phase that setPhase stored on the shared instance.
		int phase = myProperties_.getPhase();
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_REQUEST_REGEX);

		StringBuffer key2 = new StringBuffer(key.toString());
		key2.append(".").append(Integer.toString(PHASE2));

		// regex.2 で取得
		if (phase == PHASE2) {
			String phase2TargetStr = myProperties_.getProperty(key2.toString());
			if (phase2TargetStr != null && !phase2TargetStr.isEmpty()) {
				String[] regexes = phase2TargetStr.split(",");
				return regexes;
			}
		}

		// regex で取得
		String targetStr = myProperties_.getProperty(key.toString());

		if (targetStr == null || targetStr.isEmpty()) {
			return null;
		}

		String[] regexes = targetStr.split(",");

		return regexes;
	}

	public String[] getRequestParameterExRegexes(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_REQUEST_EXCEPT);
		// Unlike the parameter regexes, the "except" list has no phase-2 variant.
		String targetStr = myProperties_.getProperty(key.toString());

		if (targetStr == null || targetStr.isEmpty()) {
			return null;
		}

		String[] regexes = targetStr.split(",");

		return regexes;
	}

	public String getDuplicateTarget(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_REQUEST_DUPLICATE);
		return myProperties_.getProperty(key.toString());
	}

	// ヘッダフィールド設定値を取得する
	public String getHeaderField(String headerName) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		// Header values are shared by all requests: "Accept" reads "request.common.Accept".
		key.append(".").append(EXPRESSION_COMMON);
		key.append(".").append(headerName);
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// 公開用ログを出力するファイルのパス
	public String getPublicLogFilePath() {
		// Literal keys get the base prefix too, so this reads
		// "valrabex.tool.pkgdist.log.main.path".
		return myProperties_.getProperty("log.main.path");
	}

	// パスワードファイルのパス
	public String getPasswordFilePath() {
		return myProperties_.getProperty("passwd.path");
	}

	// 機能設定・動作に連動して、引数を受け取るファイルを指定する動作のためのファイルパス
	public String getAcquisitionParameterFilePath(String telNumber) {
		// When no file was given on the command line, the result is null and no path is built.
		String acquisitionParameterFilePath = optionManager_.getAcquisitionParameterFilePath();
		if (acquisitionParameterFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		// With parent "/data", tel "123" and file "p.txt" the result is "/data/123/p.txt"; a
		// parent of "/data/" skips the added slash. Without a parent directory the file path is
		// returned as given and telNumber is not used.
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			// StringBuffer.append writes a null String as "null", so a null telNumber becomes a
			// "null" directory.
			filePath.append(telNumber).append("/");
		}

		filePath.append(acquisitionParameterFilePath);

		return filePath.toString();
	}

	// 対象ファームウェアファイルのパス
	public String getFirmwareFilePath(String telNumber) {
		// Builds the path the same way as getAcquisitionParameterFilePath: parent, then tel
		// number, then file name.
		String firmwareFilePath = optionManager_.getFirmwareFilePath();
		if (firmwareFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(firmwareFilePath);

		return filePath.toString();
	}

	public String getDistributionParameterFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the distribution
		// parameter file.
		String distributionParameterFilePath = optionManager_.getDistributionParameterFilePath();
		if (distributionParameterFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(distributionParameterFilePath);

		return filePath.toString();
	}

	public String getQosTableFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the QoS table file.
		String qosTableFilePath = optionManager_.getQosTableFilePath();
		if (qosTableFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(qosTableFilePath);

		return filePath.toString();
	}

	public String getReceiveTableFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the receive table
		// file.
		String receiveTableFilePath = optionManager_.getReceiveTableFilePath();
		if (receiveTableFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(receiveTableFilePath);

		return filePath.toString();
	}

	public String getAuthenticationTableFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the authentication
		// table file.
		String authenticationTableFilePath = optionManager_.getAuthenticationTableFilePath();
		if (authenticationTableFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(authenticationTableFilePath);

		return filePath.toString();
	}

	public String getSettingFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the setting file.
		String settingFilePath = optionManager_.getSettingFilePath();
		if (settingFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(settingFilePath);

		return filePath.toString();
	}

	public String getFirmwareVersionFilePath(String telNumber) {
		// Same path building as getAcquisitionParameterFilePath, applied to the firmware version
		// file.
		String firmwareVersionFilePath = optionManager_.getFirmwareVersionFilePath();
		if (firmwareVersionFilePath == null) {
			return null;
		}

		String parentDirectory = optionManager_.getParentDirectory();

		StringBuffer filePath = new StringBuffer();
		if (parentDirectory != null && !parentDirectory.isEmpty()) {
			filePath.append(parentDirectory);
			if (!parentDirectory.endsWith("/")) {
				filePath.append("/");
			}
			filePath.append(telNumber).append("/");
		}

		filePath.append(firmwareVersionFilePath);

		return filePath.toString();
	}

	// ファームウェアバージョンの接頭文字列を取得する
	public String getFirmwareVersionPrefix() {
		return getFirmwareVersionProperty(PROPERTY_KEY_PREFIX);
	}

	// ファームウェアバージョンの文字列長を取得する
	public int getFirmwareVersionLength() {
		String targetStr = getFirmwareVersionProperty(PROPERTY_KEY_LENGTH);
		// Stays 0 when the value is missing, empty or not a number.
		int length = 0;
		if (targetStr != null && !targetStr.isEmpty()) {
			try {
				length = Integer.parseInt(targetStr);
			} catch(NumberFormatException ex) {
				// 文字列が数値以外の場合のエラーハンドリング
			}
		}
		return length;
	}

	// ファームウェアバージョンのページタイトルを取得する
	public String getFirmwareVersionTitle() {
		return getFirmwareVersionProperty(PROPERTY_KEY_TITLE);
	}

	private String getFirmwareVersionProperty(String target) {
		// Here "version" takes the place of a request name: the prefix, for example, is
		// "request.version.prefix".
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(PROPERTY_KEY_VERSION);
		key.append(".").append(target);
		return myProperties_.getProperty(key.toString());
	}

	// convertコマンドの実行ファイルパス
	public String getConvertExecPath() {
		return myProperties_.getProperty("convert.path");
	}

	// 最大リトライ回数
	public int getMaxRetryCount() {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(PROPERTY_KEY_RETRYCOUNT);
		// This global key is not the same as the per-request "request.<name>.retry.count".
		String targetStr = myProperties_.getProperty(key.toString());
		int count = 0;
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so a missing key
			// also leaves the count at 0.
			count = Integer.parseInt(targetStr);
		} catch(NumberFormatException ex) {
			// 文字列が数値以外の場合のエラーハンドリング
		}
		return count;
	}

	// タイムアウト時間
	public int getTimeout() {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(PROPERTY_KEY_TIMEOUT);
		String targetStr = myProperties_.getProperty(key.toString());
		int timeout = 0;
		try {
			// The stored value is in seconds; a missing or non-numeric value gives 0.
			timeout = Integer.parseInt(targetStr);
		} catch(NumberFormatException ex) {
			// 文字列が数値以外の場合のエラーハンドリング
		}
		// Converts to milliseconds: "30" becomes 30000. Values above 2147483 wrap around in int
		// multiplication.
		return timeout * 1000;
	}

	// コマンドレベル遅延のミリ秒値
	public int getDelay1() {
		// Reads "func.delay" as is, in milliseconds with no conversion; a missing or non-numeric
		// value gives 0.
		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(PROPERTY_KEY_DELAY);
		String targetStr = myProperties_.getProperty(key.toString());
		int delay = 0;
		try {
			delay = Integer.parseInt(targetStr);
		} catch(NumberFormatException ex) {
			// 文字列が数値以外の場合のエラーハンドリング
		}
		return delay;
	}

	// リクエストレベル遅延のミリ秒値
	public int getDelay2() {
		// Reads the global "request.delay"; a missing or non-numeric value gives 0.
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(PROPERTY_KEY_DELAY);
		String targetStr = myProperties_.getProperty(key.toString());
		int delay = 0;
		try {
			delay = Integer.parseInt(targetStr);
		} catch(NumberFormatException ex) {
			// 文字列が数値以外の場合のエラーハンドリング
		}
		return delay;
	}

	@Override
	public String getProperty(String key) {
		String fullKey = key;
		// Keys that already start with the prefix pass through unchanged, so callers may give
		// either form; a null key throws NullPointerException from startsWith.
		if (!key.startsWith(BASE_PROPERTY_KEY)) {
			StringBuffer tmpKey = new StringBuffer(BASE_PROPERTY_KEY);
			tmpKey.append(".").append(key);
			fullKey = tmpKey.toString();
		}
		return super.getProperty(fullKey);
	}

	// ファームウェアタイマーの指定ミリ秒値
	public long getFirmwareTimerValue() {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(PROPERTY_KEY_FIRMWAREWAITVALUE);
		String targetStr = myProperties_.getProperty(key.toString());
		// When the value is missing or not a number, the result falls back to 240000 ms, which is
		// four minutes.
		long timerValue = 240000L;
		try {
			timerValue = Long.parseLong(targetStr);
		} catch(NumberFormatException ex) {
			// 文字列が数値以外の場合のエラーハンドリング
		}
		return timerValue;
	}

	// バージョン識別のためのリクエストURIを取得する
	public String getPhaseCheckUri() {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(EXPRESSION_COMMON);
		key.append(".").append(PROPERTY_KEY_PHASECHECK);
		key.append(".").append(PROPERTY_KEY_URI);
		// The key is "request.common.phasecheck.uri".
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	public int getPhase() {
		return phaseVersion_;
	}

	public void setPhase(int version) {
		// The value is not checked; only PHASE2 changes any lookup made here.
		phaseVersion_ = version;
	}

	// リクエストのボディーに対して、パラメータを空にするための文字列を取得する
	public String getEmptyData(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_EMPTY);
		// The key is "request.<name>.empty"; null when it is not set.
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// ボディー有効フラグの値を取得する
	public String getEnableCommand(int phase) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_FUNCTION);
		key.append(".").append(PROPERTY_KEY_ENABLE);
		// The phase becomes the last segment, so phase 1 reads "func.enable.1".
		key.append(".").append(Integer.toString(phase));
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

	// HTTP/CSRF-IDを取得する
	public String getHttpCsrfid(String name) {
		StringBuffer key = new StringBuffer(PROPERTY_KEY_REQUEST);
		key.append(".").append(name);
		key.append(".").append(PROPERTY_KEY_CSRFID);
		// The key is "request.<name>.csrfid"; null when this request has no entry.
		String targetStr = myProperties_.getProperty(key.toString());

		return targetStr;
	}

}
