/*
 * Checks each row of a CSV table file and turns an accepted row into the longer parameter array
 * used for posting. validate reads the file line by line and skips '#' lines and lines outside the
 * start/end range. Each remaining line gets field checks and cross-line duplicate checks; a
 * rejected line sets the shared hasError_ flag and is logged, and the scan goes on. csvToEntity
 * maps one row's 38 CSV columns onto 68 WM columns, splitting each address into address and mask,
 * and each port through csvPortConv into mode, start and end. validIpType and validPortType
 * classify single fields for validate.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * トンネル用発信テーブルの設定を表すクラス．
 */
public class TunnelcallRequest extends AbstractPhase2SettingRequest {

	/** エントリ番号の最大値．*/
	private static final int     ENTRY_PHASE2_MAX     = 100;

	/**
	 * WM_* values are column indexes in the array csvToEntity returns. Columns 0 to 4 hold the
	 * entry number, the entry flag and the TCP, UDP and ICMP flags; the WM_SEARCH_* values are
	 * offsets inside one search-condition block.
	 */
	private static final int     WM_ENTRY_NUM         = 0;
	private static final int     WM_ENTRY_ENABLE      = 1;
	private static final int     WM_PROTO_TCP         = 2;
	private static final int     WM_PROTO_UDP         = 3;
	private static final int     WM_PROTO_ICMP        = 4;
	private static final int     WM_SEARCH_ENABLE     = 0;
	private static final int     WM_SEARCH_DST_IPADDR = 1;
	private static final int     WM_SEARCH_DST_MASK   = 2;
	private static final int     WM_SEARCH_DST_TCPPORT_MODE   = 3;
	private static final int     WM_SEARCH_DST_TCPPORT_START  = 4;
	private static final int     WM_SEARCH_DST_TCPPORT_END    = 5;
	private static final int     WM_SEARCH_DST_UDPPORT_MODE   = 6;
	private static final int     WM_SEARCH_DST_UDPPORT_START  = 7;
	private static final int     WM_SEARCH_DST_UDPPORT_END    = 8;
	private static final int     WM_SEARCH_SRC_IPADDR = 9;
	private static final int     WM_SEARCH_SRC_MASK   = 10;
	private static final int     WM_SEARCH_SRC_TCPPORT_MODE   = 11;
	private static final int     WM_SEARCH_SRC_TCPPORT_START  = 12;
	private static final int     WM_SEARCH_SRC_TCPPORT_END    = 13;
	private static final int     WM_SEARCH_SRC_UDPPORT_MODE   = 14;
	private static final int     WM_SEARCH_SRC_UDPPORT_START  = 15;
	private static final int     WM_SEARCH_SRC_UDPPORT_END    = 16;
	/**
	 * Start indexes of the three 17-column search blocks: 5, 22 and 39, so the blocks fill columns
	 * 5 to 55 and WM_DST_CALLNUMBER follows at 56.
	 */
	private static final int[]   WM_SEARCH_BASE = { WM_PROTO_ICMP+1,
													WM_PROTO_ICMP+18,
													WM_PROTO_ICMP+35 };
	/**
	 * Columns per WM search block: 16 - 0 + 1 = 17. They are the flag, an address and a mask for
	 * each side, and a mode, start and end for each of the four ports.
	 */
	private static final int     WM_NUM_SEARCH_PARAM  = WM_SEARCH_SRC_UDPPORT_END - WM_SEARCH_ENABLE + 1;
	/**
	 * Columns 56 to 67 receive CSV columns 26 to 37 one to one through the final arraycopy in
	 * csvToEntity, so their order must match the CSV order from CSV_DST_CALLNUMBER to
	 * CSV_PASSWORD.
	 */
	private static final int     WM_DST_CALLNUMBER    = 56;
	private static final int     WM_SECDST_CALLNUMBER = 57;

	private static final int     WM_MEDIA_BANDWIDTH   = 58;
	private static final int     WM_MAX_SESSIONS      = 59;
	private static final int     WM_IDLE_JT_MODE_TCP  = 60;
	private static final int     WM_IDLE_JT_TIME_TCP  = 61;
	private static final int     WM_IDLE_JT_MODE_UDP  = 62;
	private static final int     WM_IDLE_JT_TIME_UDP  = 63;
	private static final int     WM_PRE_SHARED_KEY    = 64;

	private static final int     WM_NW_CONF_MODE      = 65;
	private static final int     WM_USERID            = 66;
	private static final int     WM_PASSWORD          = 67;

	/** パラメータの個数．*/
	private static final int     NUM_WM         = WM_PASSWORD + 1;
	/** 初期化用の文字列．*/
	private static final String  WM_INIT_STR   = "";
	/** パラメータ'255'の文字列．*/
	private static final String  WM_INIT_INT   = "255";

	/**
	 * CSV_* values are column indexes in one split CSV line; the first five line up with the WM
	 * ones, which lets csvToEntity copy them as one block.
	 */
	private static final int     CSV_ENTRY_NUM          = 0;
	private static final int     CSV_ENTRY_ENABLE       = 1;
	private static final int     CSV_PROTO_TCP          = 2;
	private static final int     CSV_PROTO_UDP          = 3;
	private static final int     CSV_PROTO_ICMP         = 4;
	/** 検索条件内のパラメータ位置．*/
	private static final int     CSV_SEARCH_ENABLE      = 0;
	/**
	 * Within a CSV search block each address is a single 'addr/prefix' field and each port is a
	 * single field, so a block has seven columns instead of the WM block's seventeen.
	 */
	private static final int     CSV_SEARCH_DST_IPADDR  = 1;
	private static final int     CSV_SEARCH_DST_TCPPORT = 2;
	private static final int     CSV_SEARCH_DST_UDPPORT = 3;
	private static final int     CSV_SEARCH_SRC_IPADDR  = 4;
	private static final int     CSV_SEARCH_SRC_TCPPORT = 5;
	private static final int     CSV_SEARCH_SRC_UDPPORT = 6;
	/**
	 * Number of search blocks per line; it must equal the length of CSV_SEARCH_BASE and
	 * WM_SEARCH_BASE, since validate and csvToEntity index both with the same loop counter.
	 */
	private static final int     CSV_NUM_SEARCH_ENTRY   = 3;
	private static final int     CSV_NUM_SEARCH_PARAM   = CSV_SEARCH_SRC_UDPPORT - CSV_SEARCH_ENABLE + 1;
	/**
	 * CSV block starts are 5, 12 and 19, each seven columns apart (CSV_NUM_SEARCH_PARAM = 6 - 0 +
	 * 1).
	 */
	private static final int[]   CSV_SEARCH_BASE        = { CSV_PROTO_ICMP+1,
																CSV_PROTO_ICMP+8,
																CSV_PROTO_ICMP+15 };
	/**
	 * 19 + 7 = 26, the first column after the last search block; the following fields count on
	 * from it up to CSV_PASSWORD = 37.
	 */
	private static final int     CSV_DST_CALLNUMBER     = CSV_SEARCH_BASE[2] + CSV_NUM_SEARCH_PARAM;

	private static final int     CSV_SECDST_CALLNUMBER  = CSV_DST_CALLNUMBER + 1;
	private static final int     CSV_MEDIA_BANDWIDTH    = CSV_SECDST_CALLNUMBER + 1;
	private static final int     CSV_MAX_SESSIONS       = CSV_MEDIA_BANDWIDTH + 1;
	private static final int     CSV_IDLE_JT_MODE_TCP   = CSV_MAX_SESSIONS + 1;
	private static final int     CSV_IDLE_JT_TIME_TCP   = CSV_IDLE_JT_MODE_TCP + 1;
	private static final int     CSV_IDLE_JT_MODE_UDP   = CSV_IDLE_JT_TIME_TCP + 1;
	private static final int     CSV_IDLE_JT_TIME_UDP   = CSV_IDLE_JT_MODE_UDP + 1;
	private static final int     CSV_PRE_SHARED_KEY     = CSV_IDLE_JT_TIME_UDP + 1;
	
	private static final int     CSV_NW_CONF_MODE       = CSV_PRE_SHARED_KEY + 1;
	private static final int     CSV_USERID             = CSV_NW_CONF_MODE + 1;
	private static final int     CSV_PASSWORD           = CSV_USERID + 1;
	
	/**
	 * 38 columns per line. csvToEntity uses it as the split limit, so extra commas stay inside the
	 * last field instead of adding columns.
	 */
	private static final int     NUM_CSV                = CSV_PASSWORD + 1;
	
	private static final String  REGEX_IPV4     = "^([1-9]{1}|[1-9][0-9]|1[0-9]{2}|2[0-1][0-9]|22[0-3])\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-4])/([1-9]|[1-2][0-9]|3[0-2])$";
	/**
	 * IPv6 prefix length must be 1 to 128, written without leading zeros.
	 */
	private static final String  REGEX_IPV6PREFIX = "^([1-9]|[1-9][0-9]|1[0-1][0-9]|12[0-8])$";
	/**
	 * A single port from 1 to 65535, written without leading zeros.
	 */
	private static final String  REGEX_PORT     = "^([1-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
	/**
	 * Two such ports joined by '-' with no spaces, such as '1024-2048'; validPortType checks
	 * whether the start is below the end.
	 */
	private static final String  REGEX_PORT_BOUND = "^([1-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])-([1-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
	/**
	 * Matches 'any' in any letter case.
	 */
	private static final String  REGEX_ANYPORT  = "^[aA][nN][yY]$";
	/**
	 * Bounds that validPortType applies again after a regex matches.
	 */
	private static final int     MIN_PORT       = 1;
	private static final int     MAX_PORT       = 65535;
	
	/** パラメータ'0'の文字列．*/
	private static final String  PARAM_INVALID   = "0";
	/** パラメータ'1'の文字列．*/
	private static final String  PARAM_VALID   = "1";
	/** プロトコル有効情報のパラメータ'2'の文字列．*/
	private static final String  PARAM_PROTO_VALID   = "2";
	
	/**
	 * Return codes of validIpType. validate only compares them for equality, so a destination and
	 * source of different families are rejected.
	 */
	private static final int     IPTYPE_IPV4    = 0;
	private static final int     IPTYPE_IPV6    = 1;
	private static final int     IPTYPE_INVALID = 255;
	/**
	 * Return codes of validPortType; csvPortConv writes PORTTYPE_BOUND and PORTTYPE_INVALID as the
	 * mode text in WM columns.
	 */
	private static final int     PORTTYPE_PORT     = 0;
	private static final int     PORTTYPE_BOUND    = 1;
	private static final int     PORTTYPE_ANY      = 2;
	private static final int     PORTTYPE_INVALID  = 255;
	
	/** プロトコルの種類．*/
	private static final String  [] PROTOCOL    = { "TCP", "UDP", "ICMP" };

	/**
	 * コンストラクタ.
	 * @param name  操作要求の名前
	 */
	public TunnelcallRequest(String name) {
		// postWord_ is inherited and is set after super(name), so this request's fixed word is in
		// place once construction ends.
		super(name);
		postWord_ = "gMsettSipTunnelQoSTableBtmPost";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getJapaneseName() {
		return "トンネル用発信テーブルの設定";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate(String telNumber) {
		
		// エントリ数と指定行数の妥当性を検証する．
		boolean result = super.validate(telNumber);
		// The superclass checks run first, and a false result from them ends validation before the
		// file is opened. After that every line is checked, and each failing line is logged and
		// skipped instead of stopping the scan, so one run reports all bad lines.
		if (result == false) {
			return false;
		}

		// Expected column names for this request; their count drives the split limit used for
		// every line below.
		MyProperties myProperties = MyProperties.getInstance();
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		
		// ファイル名を取得する．
		String csvFilePath = getCsvFilePath(telNumber);

		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("filePath = " + csvFilePath);
		}
		File csvFile = new File(csvFilePath);

		// Entry numbers seen so far in this file; HashSet.add returning false marks a repeated
		// number.
		Set<Integer> entryNumbers = new HashSet<Integer>();
		// Normalised search records from all lines and all three blocks. The set is shared across
		// the whole file, so a condition repeated on another line, or in another block of the same
		// line, is caught.
		Set<String> entrySet = new HashSet<String>();
		boolean duplicateCheck = false;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(csvFile));
			String lineStr = reader.readLine();
			// lineNumber counts only non-comment lines, because '#' lines below are skipped
			// without incrementing it; messages therefore name the nth valid line.
			int lineNumber = 1;
			
			// 重複チェック行数，TCP，UDP，ICMP，宛先IPアドレス/マスク，宛先ポート，送信元IPアドレス/マスク，送信元ポートの重複チェック
			lineLoop:
			while (lineStr != null) {
				
				// 先頭が#の行は無視する．
				if (lineStr.startsWith("#")) {
					lineStr = reader.readLine();
					continue;
				}
				if (startLineNumber_ > 0 && lineNumber < startLineNumber_ ||
					endLineNumber_ > 0 && lineNumber > endLineNumber_) {
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				if (logger__.isEnabledFor(Level.DEBUG)) {
					logger__.debug("lineStr: " + lineStr);
				}
	
				// CSVの一行に存在するパラメータを配列へ格納する．
				String[] entityValues = lineStr.split(",", getColumnNumber(entityNames.length));
				// Only non-empty fields are trimmed; from here on, comparisons such as
				// equals(PARAM_INVALID) work on trimmed text.
				for (int i = 0; i < entityValues.length; i++) {
					if (entityValues[i] != null && !entityValues[i].isEmpty()) {
						entityValues[i] = entityValues[i].trim();
					}
				}
				
				// 重複チェック．
				duplicateCheck = entryNumbers.add(Integer.valueOf(entityValues[CSV_ENTRY_NUM]));
				// The entry number is recorded before the other checks. A line that fails later
				// still reserves its number, and a later line with the same number is reported as
				// a repeat.
				if (duplicateCheck == false) {
					hasError_ = true;
					// 日本語でのエラーメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));	// 行数を追加する．
					message.append("行目の有効行の，");
					message.append("エントリ番号は既に登録されています。");
					message.append(" (=").append(entityValues[CSV_ENTRY_NUM]);
					message.append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					// Every rejecting branch reads the next line and increments lineNumber itself,
					// because continue skips the shared read at the bottom of the loop. Leaving
					// out the read would loop forever on one line; leaving out the increment would
					// shift every later line number.
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// プロトコルの全て無効チェック
				if ( entityValues[CSV_PROTO_TCP].equals(PARAM_INVALID) &&
						entityValues[CSV_PROTO_UDP].equals(PARAM_INVALID) &&
						entityValues[CSV_PROTO_ICMP].equals(PARAM_INVALID) ) {
					// Reached only when all three protocol flags equal the text '0'.
					hasError_ = true;
					// 日本語でのエラーメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));	// 行数を追加する．
					message.append("行目の有効行に，");
					message.append(errMsgDef_.getProperty("errmsg.request.protocol"));
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// 検索条件全て無効チェック
				// 下記全て無効の場合は，検索条件がない旨のエラーを挙げる
				if (entityValues[CSV_SEARCH_BASE[0]
				                 +CSV_SEARCH_ENABLE].equals(PARAM_INVALID) &&
					entityValues[CSV_SEARCH_BASE[1]
					             +CSV_SEARCH_ENABLE].equals(PARAM_INVALID) &&
					entityValues[CSV_SEARCH_BASE[2]
					             +CSV_SEARCH_ENABLE].equals(PARAM_INVALID) ) {
					// All three block-enable flags being '0' leaves the entry with no search
					// condition at all.
					hasError_ = true;
					// 日本語でのエラーメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));	// 行数を追加する．
					message.append("行目の有効行に，");
					message.append(errMsgDef_.getProperty("errmsg.request.search"));
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// 検索条件パターンの個数分処理を行う
				for (int i=0;i<CSV_NUM_SEARCH_ENTRY;i++) {
					// 検索条件パラメータがすべて無効か判定するための変数
					int nullCounter = 0;
					// Counts how many of the block's six value fields (offsets 1 to 6) are empty;
					// String.split yields empty strings rather than null, so the isEmpty test does
					// the work.
					for (int j=CSV_SEARCH_ENABLE+1;j<=CSV_SEARCH_SRC_UDPPORT;j++) {
						if (entityValues[CSV_SEARCH_BASE[i]+j] == null || entityValues[CSV_SEARCH_BASE[i]+j].isEmpty()) {
							nullCounter++;
						}
					}
					int isValid = Integer.valueOf(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_ENABLE]);
					// A block is checked when it is enabled or when any of its six fields is
					// filled. Enable '0' with all six empty gives nullCounter 6, which is not
					// below 6, so the block is skipped; enable '0' with only a source port is
					// checked and then fails on its empty addresses.
					if (isValid != 0 || nullCounter < CSV_NUM_SEARCH_PARAM-1) {
					
						// 宛先IPアドレスチェック．
						String tmpDstIp = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR];
						// 送信元IPアドレスチェック．
						String tmpSrcIp = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR];
						
						// Both addresses are classified first so the family comparison below can
						// use both results; an empty address comes back as IPTYPE_INVALID.
						int dstIpType = validIpType(tmpDstIp);
						int srcIpType = validIpType(tmpSrcIp);
						if (dstIpType == IPTYPE_INVALID) {
							hasError_ = true;
							// 日本語でのエラーメッセージを作成する．
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));	// 行数を追加する．
							message.append("行目の有効行の，");
							message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR+1)); // 項目数を追加する．
							message.append("番目の");
							message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
							message.append(" (=");
							message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR].trim());
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
							lineStr = reader.readLine();
							lineNumber++;
							continue lineLoop;
						}
						
						if (srcIpType == IPTYPE_INVALID) {
							hasError_ = true;
							// 日本語でのエラーメッセージを作成する．
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));	// 行数を追加する．
							message.append("行目の有効行の，");
							message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR+1)); // 項目数を追加する．
							message.append("番目の");
							message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
							message.append(" (=");
							message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR].trim());
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
							lineStr = reader.readLine();
							lineNumber++;
							continue lineLoop;
						}
						if (srcIpType != dstIpType) {
							hasError_ = true;
							// 日本語でのエラーメッセージを作成する．
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));	// 行数を追加する．
							message.append("行目の有効行の，");
							message.append(errMsgDef_.getProperty("errmsg.request.af"));
							message.append(" (=");
							message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR].trim());
							message.append(" ,");
							message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR].trim());
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
							lineStr = reader.readLine();
							lineNumber++;
							continue lineLoop;
						}
						
						// 宛先ポートチェック．
						// TCP
						int isTcpValid = Integer.valueOf(entityValues[CSV_PROTO_TCP]);
						// Ports are demanded only for protocols whose flag is non-zero, and ICMP
						// has no port checks. 'any', a single port or an increasing range passes;
						// an empty port field fails.
						int portType = PORTTYPE_INVALID;
						if (isTcpValid != 0) {
							String dstTcpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_TCPPORT];
							portType = validPortType(dstTcpPort);
							if (portType == PORTTYPE_INVALID) {
								hasError_ = true;
								// 日本語でのエラーメッセージを作成する．
								StringBuffer message = new StringBuffer();
								message.append(Integer.toString(lineNumber));	// 行数を追加する．
								message.append("行目の有効行の，");
								message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_TCPPORT+1)); // 項目数を追加する．
								message.append("番目の");
								message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
								message.append(" (=");
								message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_TCPPORT].trim());
								message.append(")");
								publicLog_.error(message.toString());
								logger__.warn(message.toString());
								lineStr = reader.readLine();
								lineNumber++;
								continue lineLoop;
							}
							String srcTcpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_TCPPORT];
							portType = validPortType(srcTcpPort);
							if (portType == PORTTYPE_INVALID) {
								hasError_ = true;
								// 日本語でのエラーメッセージを作成する．
								StringBuffer message = new StringBuffer();
								message.append(Integer.toString(lineNumber));	// 行数を追加する．
								message.append("行目の有効行の，");
								message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_TCPPORT+1)); // 項目数を追加する．
								message.append("番目の");
								message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
								message.append(" (=");
								message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_TCPPORT].trim());
								message.append(")");
								publicLog_.error(message.toString());
								logger__.warn(message.toString());
								lineStr = reader.readLine();
								lineNumber++;
								continue lineLoop;
							}
						}
						
						// UDP
						int isUdpValid = Integer.valueOf(entityValues[CSV_PROTO_UDP]);
						// UDP ports follow the same rules as TCP and are checked independently of
						// the TCP flag.
						if (isUdpValid != 0) {
							String dstUdpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_UDPPORT];
							portType = validPortType(dstUdpPort);
							if (portType == PORTTYPE_INVALID) {
								hasError_ = true;
								// 日本語でのエラーメッセージを作成する．
								StringBuffer message = new StringBuffer();
								message.append(Integer.toString(lineNumber));	// 行数を追加する．
								message.append("行目の有効行の，");
								message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_UDPPORT+1)); // 項目数を追加する．
								message.append("番目の");
								message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
								message.append(" (=");
								message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_UDPPORT].trim());
								message.append(")");
								publicLog_.error(message.toString());
								logger__.warn(message.toString());
								lineStr = reader.readLine();
								lineNumber++;
								continue lineLoop;
							}
							String srcUdpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_UDPPORT];
							portType = validPortType(srcUdpPort);
							if (portType == PORTTYPE_INVALID) {
								hasError_ = true;
								// 日本語でのエラーメッセージを作成する．
								StringBuffer message = new StringBuffer();
								message.append(Integer.toString(lineNumber));	// 行数を追加する．
								message.append("行目の有効行の，");
								message.append(Integer.toString(CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_UDPPORT+1)); // 項目数を追加する．
								message.append("番目の");
								message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
								message.append(" (=");
								message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_UDPPORT].trim());
								message.append(")");
								publicLog_.error(message.toString());
								logger__.warn(message.toString());
								lineStr = reader.readLine();
								lineNumber++;
								continue lineLoop;
							}
						}
					}
				}
				
				// 予約済電話番号チェック．
				if (entityValues[CSV_DST_CALLNUMBER].equals(entityValues[CSV_SECDST_CALLNUMBER])) {
					// Equal destination and secondary call numbers are rejected. Because of the
					// else-if, the NG-list check for the destination runs only when the two
					// differ.
					hasError_ = true;
					// 日本語でのエラーメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));	// 行数を追加する．
					message.append("行目の有効行の，");
					message.append(errMsgDef_.getProperty("errmsg.request.csv.reserve"));
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				
				} else if (containsTelNumber(entityValues[CSV_DST_CALLNUMBER], ngTelNumberList) == true) {
					// The fixed '27番目' is the 1-based column of CSV_DST_CALLNUMBER (index 26); the
					// later fixed column numbers follow the same rule.
					hasError_ = true;
					// 日本語でのメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append("27番目の").append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
					message.append(" (=").append(entityValues[CSV_DST_CALLNUMBER]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// '28番目' is CSV_SECDST_CALLNUMBER, index 27.
				if (containsTelNumber(entityValues[CSV_SECDST_CALLNUMBER], ngTelNumberList) == true) {
					hasError_ = true;
					// 日本語でのメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append("28番目の").append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
					message.append(" (=").append(entityValues[CSV_SECDST_CALLNUMBER]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// Idle timer mode '1' requires a time in column 32 (index 31); with any other mode
				// the time is left unchecked.
				if (entityValues[CSV_IDLE_JT_MODE_TCP].equals(PARAM_VALID) && entityValues[CSV_IDLE_JT_TIME_TCP].length() == 0) {
					hasError_ = true;
					// 日本語でのメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append("32番目の").append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[CSV_IDLE_JT_TIME_TCP]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// The same rule for UDP: mode '1' needs column 34 (index 33).
				if (entityValues[CSV_IDLE_JT_MODE_UDP].equals(PARAM_VALID) && entityValues[CSV_IDLE_JT_TIME_UDP].length() == 0) {
					hasError_ = true;
					// 日本語でのメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append("34番目の").append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[CSV_IDLE_JT_TIME_UDP]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
				
				// Mode '1' makes the user ID and password mandatory; with other modes both may be
				// blank.
				if (entityValues[CSV_NW_CONF_MODE].equals(PARAM_VALID)) {
					if (entityValues[CSV_USERID].length() == 0) {
						hasError_ = true;
						// 日本語でのメッセージを作成する．
						StringBuffer message = new StringBuffer();
						message.append(Integer.toString(lineNumber));
						message.append("行目の有効行の，");
						message.append("37番目の").append(errMsgDef_.getProperty("errmsg.request.csv.param"));
						message.append(" (=").append(entityValues[CSV_USERID]).append(")");
						publicLog_.error(message.toString());
						logger__.warn(message.toString());
						lineStr = reader.readLine();
						lineNumber++;
						continue;
					}
					
					if (entityValues[CSV_PASSWORD].length() == 0) {
						hasError_ = true;
						// 日本語でのメッセージを作成する．
						StringBuffer message = new StringBuffer();
						message.append(Integer.toString(lineNumber));
						message.append("行目の有効行の，");
						message.append("38番目の").append(errMsgDef_.getProperty("errmsg.request.csv.param"));
						message.append(" (=").append(entityValues[CSV_PASSWORD]).append(")");
						publicLog_.error(message.toString());
						logger__.warn(message.toString());
						lineStr = reader.readLine();
						lineNumber++;
						continue;
					}
				}
				
				// Whatever the mode, a non-empty user ID must pass checkValidMailAddr; a blank one
				// passes here.
				String userId = entityValues[CSV_USERID].trim();
				boolean isMailAddr = checkValidMailAddr(userId);
				if (isMailAddr == false && userId.length() != 0) {
					hasError_ = true;
					// 日本語でのメッセージを作成する．
					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));	// 行数を追加する．
					message.append("行目の有効行の，");
					message.append("37番目の").append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[CSV_USERID]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}
					
				// 検索条件のレコード全体を生成して，同一レコードが存在したときはエラー
				// 方式：tcp，udp，icmp，を含めたレコードを文字列としてentrySetに格納
				for (int i=0;i<CSV_NUM_SEARCH_ENTRY;i++) {
					// 基本的にtcp,udp，icmpの3レコードのうち1つでも重複があった場合はエラーとするが，
					// 無効なプロトコルのレコードは重複判定しない
					boolean dp_tcp = true;
					// The flags default to true, so a protocol that is switched off never counts
					// as a duplicate.
					boolean dp_udp = true;
					boolean dp_icmp = true;
					StringBuffer entryString = new StringBuffer();
					
					String dstIp = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR];
					String srcIp = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR];
					
					// Only blocks with a destination address take part. Any block with a filled
					// field was already validated above, so these addresses are known to be
					// well-formed.
					if (dstIp.length() != 0) {
					    // IPv6アドレス補完(小文字は大文字に変換)
                        String[] tmpSplitDst = dstIp.split("/",2);
                        // src is split too. The checks above guarantee it has the same family as
                        // dst, so it also carries a '/prefix' part.
                        String[] tmpSplitSrc = srcIp.split("/",2);
                        
					    // IPv6 addresses are rewritten through complementIpv6Addr and upper-cased,
					    // so different spellings of one address give one record, and the prefix is
					    // kept as typed. IPv4 text is used unchanged.
					    if (validIpType(dstIp) == IPTYPE_IPV6) {
		                    String tmpDstIp = complementIpv6Addr(tmpSplitDst[0]).toUpperCase();
		                    String tmpSrcIp = complementIpv6Addr(tmpSplitSrc[0]).toUpperCase();
		                    dstIp = tmpDstIp + "/" + tmpSplitDst[1];
		                    srcIp = tmpSrcIp + "/" + tmpSplitSrc[1];
					    }
					    
						// entryString becomes 'dst,src,' and forms the common part of all three
						// protocol records.
						entryString.append(dstIp);
						entryString.append(",");
						entryString.append(srcIp);
						entryString.append(",");
					
						// TCP有効判定
						if (entityValues[CSV_PROTO_TCP].equals(PARAM_VALID)) {
							StringBuffer tcpPort = new StringBuffer();
							String dstTcpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_TCPPORT].toLowerCase();
							String srcTcpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_TCPPORT].toLowerCase();
							tcpPort.append(dstTcpPort);
							tcpPort.append(",");
							tcpPort.append(srcTcpPort);
							//tcp,[宛先ipアドレス/マスク],[発信元ipアドレス/マスク],[宛先ポート範囲],[発信元ポート範囲]
							String tcpRecord = "tcp,"+entryString.toString()+tcpPort.toString();
							// A TCP record is 'tcp,dst,src,dstPort,srcPort' with the ports
							// lower-cased, so 'ANY' and 'any' compare equal. It is built only when
							// the TCP flag is exactly '1'.
							dp_tcp = entrySet.add(tcpRecord);
						}
						// UDP有効判定
						if (entityValues[CSV_PROTO_UDP].equals(PARAM_VALID)) {
							StringBuffer udpPort = new StringBuffer();
							String dstUdpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_UDPPORT].toLowerCase();
							String srcUdpPort = entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_UDPPORT].toLowerCase();
							udpPort.append(dstUdpPort);
							udpPort.append(",");
							udpPort.append(srcUdpPort);
							//udp,[宛先ipアドレス/マスク],[発信元ipアドレス/マスク],[宛先ポート範囲],[発信元ポート範囲]
							String udpRecord = "udp,"+entryString.toString()+udpPort.toString();
							// The UDP record is built the same way under its own prefix, so equal
							// TCP and UDP conditions do not collide.
							dp_udp = entrySet.add(udpRecord);
						}
						// ICMP有効判定
						if (entityValues[CSV_PROTO_ICMP].equals(PARAM_VALID)) {
							//icmp,[宛先ipアドレス/マスク],[発信元ipアドレス/マスク]
							String icmpRecord = "icmp,"+entryString.toString();
							dp_icmp = entrySet.add(icmpRecord);
						}
						// One repeated protocol record rejects the whole line. By then the other
						// protocols' records for this block have already been added to entrySet.
						if (dp_tcp == false || dp_udp == false || dp_icmp == false) {
							hasError_ = true;
							// 日本語でのエラーメッセージを作成する．
							StringBuffer message = new StringBuffer();
							message.append(Integer.toString(lineNumber));	// 行数を追加する．
							message.append("行目の有効行のデータは既に登録されています。");
							message.append(" (= 検索条件").append(String.valueOf(i+1)).append("：");
							// Appends the block's columns at offsets 1 to 5, each followed by a
							// comma, then offset 6 (CSV_NUM_SEARCH_PARAM - 1) without one, giving
							// all six condition values.
							for (int j=1;j<CSV_NUM_SEARCH_PARAM-1;j++) {
								message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_SEARCH_ENABLE+j]);
								message.append(",");
							}	
							message.append(entityValues[CSV_SEARCH_BASE[i]+CSV_NUM_SEARCH_PARAM-1]);
							message.append(")");
							publicLog_.error(message.toString());
							logger__.warn(message.toString());
							lineStr = reader.readLine();
							lineNumber++;
							// 最外部のwhile文に対して続行指定
							continue lineLoop;
						}
					}
				}
				

						
				// Normal advance for a line that passed every check.
				lineStr = reader.readLine();
				lineNumber++;
			}
		} catch (IOException ex) {
			// A read failure stops the scan at once and returns false, leaving the later lines
			// unchecked.
			hasError_ = true;
			// 日本語でのエラーメッセージを作成する．
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
			errorMessage.append(" (").append(csvFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return(false);
		} finally {
			// A failure while closing also returns false; a return from finally replaces any
			// result of the try block.
			try {
				if (reader != null) reader.close();
			} catch (IOException ex) {
				hasError_ = true;
				// 日本語でのエラーメッセージを作成する．
				StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(csvFilePath).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				return(false);
			}
		}

		// The result follows the shared hasError_ flag, so an error set earlier on this object
		// also makes validation fail.
		if (hasError_ == false) {
			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * エントリの配列を初期化する．
	 * @param length  配列の長さ
	 * @return エントリの配列
	 */
	private String[] initEntityValues(int length) {
		// Below NUM_WM (68) columns the fixed indexes would not fit, so null is returned;
		// csvToEntity always asks for exactly 68.
		if (length < NUM_WM) {
			return(null);
		}
		
		// Every column starts as WM_INIT_STR. The flag and mode columns below are then set to
		// '255', the same text as PORTTYPE_INVALID and IPTYPE_INVALID.
		String[] tmp = new String[length];
		for (int i = 0; i < length; i++) {
			tmp[i] = WM_INIT_STR;
		}
		tmp[WM_ENTRY_ENABLE] = WM_INIT_INT;
		tmp[WM_PROTO_TCP] = WM_INIT_INT;
		tmp[WM_PROTO_UDP] = WM_INIT_INT;
		tmp[WM_PROTO_ICMP] = WM_INIT_INT;
		// The enable flag and the four port-mode columns of all three search blocks get '255';
		// each block's address, mask, start and end columns keep the initial string.
		for (int i=0;i<WM_SEARCH_BASE.length;i++) {
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_ENABLE] = WM_INIT_INT;
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_TCPPORT_MODE] = WM_INIT_INT;
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_UDPPORT_MODE] = WM_INIT_INT;
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_TCPPORT_MODE] = WM_INIT_INT;
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_UDPPORT_MODE] = WM_INIT_INT;
		}
		// The remaining mode columns outside the blocks; csvToEntity later overwrites them from
		// the CSV tail.
		tmp[WM_IDLE_JT_MODE_TCP] = WM_INIT_INT;
		tmp[WM_IDLE_JT_MODE_UDP] = WM_INIT_INT;
		tmp[WM_NW_CONF_MODE] = WM_INIT_INT;
		return(tmp);
	}
	
	/**
	 * IPをチェックする．
	 * @param ipStr  チェックするアドレス文字列
	 * @return IPタイプ
	 */
	private int validIpType(String ipStr) {
		
        // The patterns are compiled on each call. Null or empty text is IPTYPE_INVALID; otherwise
        // the text is tried as IPv4 first, then as IPv6.
        Pattern patIpv4Addr = Pattern.compile(REGEX_IPV4);
        Pattern patIpv6Prefix = Pattern.compile(REGEX_IPV6PREFIX);
        
        if (ipStr == null || ipStr.isEmpty()) {
        	return IPTYPE_INVALID;
        }
		
		// IPv4判定
		Matcher matchIpv4 = patIpv4Addr.matcher(ipStr);
		if (matchIpv4.matches() == true) {
			String[] tmpIpv4 = ipStr.split("/", 2);
			// 1.0.0.0はNG
			if (tmpIpv4[0].equals("1.0.0.0")) {
				return(IPTYPE_INVALID);
			}
			return(IPTYPE_IPV4);
		}
	
		// IPv6判定
		// アドレスとプレフィックス長に分割する．
		String[] tmpIpv6 = ipStr.split("/", 2);
		// Text without '/' cannot be IPv6 either. The split limit of 2 keeps any further '/'
		// inside the prefix part, which the prefix regex then refuses.
		if(tmpIpv6.length != 2) {
			return(IPTYPE_INVALID);
		}
		// IPv6アドレス形式判定
		boolean isIpv6 = checkValidIpv6Addr(tmpIpv6[0]);
		
		// The completed form is compared below with the fully written all-zero address, so that
		// address is refused however it was abbreviated.
		String ipv6addr = complementIpv6Addr(tmpIpv6[0]);
		
		Matcher matchPrefix = patIpv6Prefix.matcher(tmpIpv6[1]);
		// IPv6 needs an address accepted by checkValidIpv6Addr, a prefix of 1 to 128 and a
		// completed form that is not all zeros.
		if (isIpv6 == true && matchPrefix.matches() == true && !ipv6addr.equals("0000:0000:0000:0000:0000:0000:0000:0000")) {
			return(IPTYPE_IPV6);
		}
		
		return(IPTYPE_INVALID);
	}
	
	/**
	 * ポートの形式をチェックする．
	 * @param portStr チェックする文字列
	 * @return ポートタイプ
	 */
	private int validPortType(String portStr) {
		
        // Checks run in the order any, single port, range, each on the trimmed text, and the first
        // match decides. Null or empty text is PORTTYPE_INVALID.
        Pattern patPort = Pattern.compile(REGEX_PORT);
        Pattern patPortBound = Pattern.compile(REGEX_PORT_BOUND);
        Pattern patAny = Pattern.compile(REGEX_ANYPORT);
        
        if (portStr == null || portStr.length() == 0) {
        	return PORTTYPE_INVALID;
        }
		
		// ANY判定
		Matcher matchAny = patAny.matcher(portStr.trim());
		if (matchAny.matches() == true) {
			return(PORTTYPE_ANY);
		}
		
		// 単一ポート判定
		Matcher matchPort = patPort.matcher(portStr.trim());
		if (matchPort.matches() == true) {
        	// The regex already limits the value to 1 to 65535, so Integer.valueOf cannot overflow
        	// here.
        	int portNum = Integer.valueOf(portStr.trim());
            if (portNum >= MIN_PORT && portNum <= MAX_PORT) {
            	return(PORTTYPE_PORT);
            }
            return(PORTTYPE_INVALID);
		}
		
		// ポート範囲判定
		Matcher matchBound = patPortBound.matcher(portStr.trim());
		if (matchBound.matches() == true) {
        	// Splits the untrimmed text, then trims each half.
        	String[] tmp = portStr.split("-", 2);
        	int portStartNum = Integer.valueOf(tmp[0].trim());
        	int portEndNum = Integer.valueOf(tmp[1].trim());
        	if (portStartNum >= MIN_PORT && portStartNum <= MAX_PORT) {
        		if (portEndNum >= MIN_PORT && portEndNum <= MAX_PORT) {
        			// The start must be strictly below the end: '1000-2000' is PORTTYPE_BOUND,
        			// while '80-80' and '2000-1000' are invalid.
        			if (portStartNum >= portEndNum) {
                		return(PORTTYPE_INVALID);
        			}
            		return(PORTTYPE_BOUND);
        		}
        		return(PORTTYPE_INVALID);
        	}
        	return(PORTTYPE_INVALID);
		}
			
		// Anything else, such as '0', '080' or '1 - 2', is invalid.
		return(PORTTYPE_INVALID);
		
	}
	
	/**
	 * CSVの１行を配列へ変換する
	 * @param line  CSVの１行
	 * @return 配列化した値
	 */
	@Override
	protected String[] csvToEntity(String line) {
		// Builds a 68-column array prefilled by initEntityValues, so any column not written below
		// keeps its default.
		String[] tmp = initEntityValues(NUM_WM);
		// The limit of 38 keeps at most 38 fields, and non-empty values are trimmed as in
		// validate.
		String[] entity = line.split(",", NUM_CSV);
		for (int i = 0; i < entity.length; i++) {
			if (entity[i] != null && !entity[i].isEmpty()) {
				entity[i] = entity[i].trim();
			}
		}
		// エントリ番号が100を超えていないか判定する
		if(httpValCsrfId_ == null){
			// The entry number is checked against ENTRY_PHASE2_MAX only when httpValCsrfId_ is
			// null. Above 100 the row is refused: hasError_ is set, continuable_ is cleared and
			// null is returned instead of an array.
			int entryNum = Integer.parseInt(entity[CSV_ENTRY_NUM]);
			if (entryNum > ENTRY_PHASE2_MAX) {
				hasError_ = true;
				continuable_ = false;
				// 日本語でのエラーメッセージを作成する．
				StringBuffer message = new StringBuffer();
				message.append(Integer.toString(lineNumber_));	// 行数を追加する．
				message.append("行目の有効行の，");
				message.append("エントリ番号が不正です。");
				message.append(" (=").append(entity[CSV_ENTRY_NUM]);
				message.append(")");
				publicLog_.error(message.toString());
				logger__.warn(message.toString());
				return(null);
			}
		}
		// Entry Number ～ ICMP
		System.arraycopy(entity, CSV_ENTRY_NUM, tmp, WM_ENTRY_NUM, 5);
		
		// Columns 0 to 4 were just copied unchanged. The protocol flags are parsed again here so
		// they can be rewritten and can gate the port conversion.
		int isTcpValid = Integer.valueOf(entity[CSV_PROTO_TCP]);
		int isUdpValid = Integer.valueOf(entity[CSV_PROTO_UDP]);
		int isIcmpValid = Integer.valueOf(entity[CSV_PROTO_ICMP]);
		
		// WMにプロトコル有効情報の格納
		int [] isProtoValid = new int [3];
		// A non-zero flag becomes '2' and zero becomes '0' in WM columns 2 to 4. For example, CSV
		// TCP '1', UDP '0' and ICMP '1' give '2', '0' and '2'.
		isProtoValid[0] = isTcpValid;
		isProtoValid[1] = isUdpValid;
		isProtoValid[2] = isIcmpValid;
		for (int i=0;i<isProtoValid.length;i++) {
			if (isProtoValid[i] != 0) {
				tmp[WM_PROTO_TCP+i] = PARAM_PROTO_VALID;
			} else {
				tmp[WM_PROTO_TCP+i] = PARAM_INVALID;
			}
		}
		
		// 検索条件の個数分
		for (int i=0;i<WM_SEARCH_BASE.length;i++) {
			// Search Condition Valid
			tmp[WM_SEARCH_BASE[i]+WM_SEARCH_ENABLE] = entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_ENABLE];
				
			// Search Condition Dst IP Address
			String dstIpTmp = entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_IPADDR];
			if (dstIpTmp != null && dstIpTmp.length() != 0) {
				String[] dstIp = dstIpTmp.split("/", 2);
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_IPADDR] = dstIp[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_MASK] = dstIp[1];
			}
			
			// Search Condition Src IP Address
			String srcIpTmp = entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_IPADDR];
			if (srcIpTmp != null && srcIpTmp.length() != 0) {
				String[] srcIp = srcIpTmp.split("/", 2);
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_IPADDR] = srcIp[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_MASK] = srcIp[1];
			}
			
			// 有効値の場合のみ変換
			// Search Condition
			// TCP Valid
			if (isTcpValid != 0) {
				// Search Condition Dst TCP Port
				String[] dstTcpPort = csvPortConv(entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_TCPPORT]);
				// Port columns are converted only when TCP is on; otherwise the mode/start/end
				// columns keep '255' and the initial strings.
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_TCPPORT_MODE] = dstTcpPort[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_TCPPORT_START] = dstTcpPort[1];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_TCPPORT_END] = dstTcpPort[2];
				
				// Search Condition Src TCP Port
				String[] srcTcpPort = csvPortConv(entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_TCPPORT]);
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_TCPPORT_MODE] = srcTcpPort[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_TCPPORT_START] = srcTcpPort[1];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_TCPPORT_END] = srcTcpPort[2];
			}
			
			// The same applies to UDP, and its columns are filled independently of TCP.
			if (isUdpValid != 0) {
				// UDP Valid
				// Search Condition Dst UDP Port
				String [] dstUdpPort = csvPortConv(entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_DST_UDPPORT]);
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_UDPPORT_MODE] = dstUdpPort[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_UDPPORT_START] = dstUdpPort[1];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_DST_UDPPORT_END] = dstUdpPort[2];
				
				// Search Condition Src UDP Port
				String [] srcUdpPort = csvPortConv(entity[CSV_SEARCH_BASE[i]+CSV_SEARCH_SRC_UDPPORT]);
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_UDPPORT_MODE] = srcUdpPort[0];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_UDPPORT_START] = srcUdpPort[1];
				tmp[WM_SEARCH_BASE[i]+WM_SEARCH_SRC_UDPPORT_END] = srcUdpPort[2];
			}
		}
		// 宛先電話番号～パスワード
		System.arraycopy(entity, CSV_DST_CALLNUMBER, tmp, WM_DST_CALLNUMBER, 12);
		
		// By this point the tail copy has moved CSV columns 26 to 37 into WM columns 56 to 67, so
		// the array is complete.
		return(tmp);
	}
	
	/**
	 * CSVからWMへのポートの変換
	 * @param port
	 * @return String[]{モード，開始ポート，終了ポート}
	 */
	private String[] csvPortConv(String port) {
		// Returns {mode, start, end} as text. Empty input gives {'255','',''}, 'any' in any case
		// gives {'0','',''}, and a range gives mode '1' with both ends, for example '1000-2000'
		// gives {'1','1000','2000'}.
		String[] portType = new String[3];
		if (port == null || port.length() == 0) {
			portType[0] = String.valueOf(PORTTYPE_INVALID);
			portType[1] = "";
			portType[2] = "";
		} else if (port.matches(REGEX_ANYPORT) == true) {
			portType[0] = "0";
			portType[1] = "";
			portType[2] = "";
		} else if (port.matches(REGEX_PORT_BOUND) == true) {
			String[] tmpPort = port.split("-",2);
			portType[0] = String.valueOf(PORTTYPE_BOUND);
			portType[1] = tmpPort[0];
			portType[2] = tmpPort[1];
		} else {
			// REGEX_PORTのみの場合
			portType[0] = String.valueOf(PORTTYPE_BOUND);
			// Any other text is taken as a single port and stored as a one-port range with mode
			// '1', for example '80' gives {'1','80','80'}. The text is not checked again here.
			portType[1] = port;
			portType[2] = port;
		}
		
		return portType;
	}

}
