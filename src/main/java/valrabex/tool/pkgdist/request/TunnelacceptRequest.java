/*
 * Validates and converts the CSV for the tunnel incoming-call table. It extends
 * AbstractPhase2SettingRequest and reads its column settings from MyProperties. validate runs the
 * parent checks first, then reads the per-number CSV, skipping '#' lines and lines outside the
 * start/end range. On the line it checks, each address column must be IPv4 or IPv6 with a mask,
 * and no address may appear twice. Only one valid line is accepted, and a second makes validate
 * return false at once. csvToEntity turns one row of four columns into seven values by splitting
 * each address from its mask.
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

public class TunnelacceptRequest extends AbstractPhase2SettingRequest {

	private static final String REGEX_IPV4 = "^([0-9]{1}|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])"
			+ "\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])"
			+ "\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])"
			+ "\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";

	private static final int MAX_IPV4MASK = 32;
	private static final int MAX_IPV6PREFIX = 128;
	private static final String NO_IPV4 = "255.255.255.255";
	/**
	 * csvToEntity reads NUM_CSV columns and returns NUM_WM values: the first column plus an
	 * address and a mask for each of the three address columns (1 + 2 * 3 = 7).
	 */
	private static final int NUM_WM = 7;
	private static final int NUM_CSV = 4;

	public TunnelacceptRequest(String name) {
		super(name);
		postWord_ = "gMsettSipTunnelIncomingPost";
	}

	@Override
	protected String getJapaneseName() {
		return "トンネル用着信テーブルの設定";
	}

	@Override
	public boolean validate(String telNumber) {
		// If the parent validation fails, the CSV is not read at all.
		boolean result1 = super.validate(telNumber);
		if (result1 == false) {
			return false;
		}

		MyProperties myProperties = MyProperties.getInstance();
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		String[] regexStrs = myProperties.getRequestParameterRegexes(name_);

		String csvFilePath = getCsvFilePath(telNumber);
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("filePath = " + csvFilePath);
		}

		File csvFile = new File(csvFilePath);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(csvFile));

			String lineStr = reader.readLine();
			// lineNumber counts only non-comment lines, because '#' lines are skipped without
			// incrementing it, so messages name the nth valid line.
			int lineNumber = 1;
			while (lineStr != null) {

				if (lineStr.startsWith("#")) {
					lineStr = reader.readLine();
					continue;
				}

				// A positive startLineNumber_ or endLineNumber_ bounds the lines checked, and zero
				// or less leaves that side open; skipped lines still advance lineNumber.
				if (((startLineNumber_ > 0) && (lineNumber < startLineNumber_)) ||
						((endLineNumber_ > 0) && (lineNumber > endLineNumber_))) {
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}

				if (logger__.isEnabledFor(Level.DEBUG)) {
					logger__.debug("lineStr: " + lineStr);
				}

				String[] entityValues = lineStr.split(",",
						getColumnNumber(entityNames.length));
				for (int i = 0; i < entityValues.length; i++) {
					if (entityValues[i] != null && entityValues[i].isEmpty() != true) {
						entityValues[i] = entityValues[i].trim();
					}
				}

				//! IPアドレス・IPv6アドレスをチェックしやすいようにするため保持する
				String[] tmpEntity = new String[regexStrs.length];
				// Column 0 is not checked here; columns 1 up to regexStrs.length - 1 must each
				// hold an address with "/mask". tmpEntity keeps each address that passes, for the
				// duplicate check below.
				for (int i = 1; i < regexStrs.length; i++) {
					if (entityValues[i] != null && entityValues[i].isEmpty() != true) {
						String[] splitIpAddr = entityValues[i].split("/", 2);

						// まず、IPv4をチェック
						Pattern ipv4pattern = Pattern.compile(REGEX_IPV4);
						Matcher matcherIpv4 = ipv4pattern.matcher(splitIpAddr[0]);
						if (matcherIpv4.matches() == true) {
							int maskLen = Integer.parseInt(splitIpAddr[1]);
							if ((maskLen > MAX_IPV4MASK) || (splitIpAddr[0].equals(NO_IPV4))) {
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
							} else {
								tmpEntity[i] = entityValues[i];
							}
						} else {
							// 次に、IPv6が正しいかどうか確認
							String ipv6Addr = complementIpv6Addr(splitIpAddr[0]);
							// A value that is not IPv4 goes to complementIpv6Addr; null means it
							// is not accepted as IPv6 and is reported with the same message as a
							// bad mask.
							if (ipv6Addr != null) {
								int maskLen = Integer.parseInt(splitIpAddr[1]);
								if (maskLen > MAX_IPV6PREFIX) {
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
								} else {
									// IPv6 entries are stored in the form complementIpv6Addr
									// returns, so two spellings it maps to the same string count
									// as duplicates below. IPv4 entries are kept as written, mask
									// included.
									tmpEntity[i] = ipv6Addr + "/" + splitIpAddr[1];
								}
							} else {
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
						}
					}
				}

				//! 重複アドレスチェック
				Set<String> checkIp = new HashSet<String>();
				boolean duplicateIp = true;
				// Set.add returns false for an address already present, so the error names the
				// later copy. For example, the same value at indexes 1 and 3 is reported as the
				// 4th column.
				for (int i = 1; i < regexStrs.length; i++) {
					if (tmpEntity[i] != null) {
						duplicateIp = checkIp.add(tmpEntity[i]);
						if (duplicateIp == false) {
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
					}
				}

				// Errors on the first valid line are only recorded and the loop goes on. Reaching
				// a second checked line logs that whole line and returns false immediately.
				if (lineNumber > 1) {
					hasError_ = true;

					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(lineStr).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());

					return false;
				}

				lineStr = reader.readLine();
				lineNumber++;
			}
		} catch (IOException ex) {
			// A read failure, including a missing file, records an error and returns false; the
			// finally block still closes the reader.
			hasError_ = true;

			StringBuffer errorMessage = new StringBuffer(
					errMsgDef_.getProperty("errmsg.io.file"));
			errorMessage.append(" (").append(csvFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());

			return false;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException exc) {
				// A return inside finally replaces any result from the try block.
				hasError_ = true;

				StringBuffer errorMessage = new StringBuffer(
						errMsgDef_.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(csvFilePath).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());

				return false;
			}
		}

		// The result reflects every error recorded by the parent and by the checks above.
		if (hasError_ != true) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected String[] csvToEntity(String line) {
		String[] tmp = new String[NUM_WM];
		// A limit of NUM_CSV leaves any further commas inside the fourth column.
		String[] entity = line.split(",", NUM_CSV);
		for (int i = 0; i < entity.length; i++) {
			if (entity[i] != null && entity[i].isEmpty() != true) {
				entity[i] = entity[i].trim();
			}
		}

		// IPアドレス・マスク長を分割
		tmp[0] = entity[0];
		for (int i = 1; i < NUM_CSV; i++) {
			if (entity[i].isEmpty() == true) {
				tmp[2 * i - 1] = "";
				tmp[2 * i] = "";
			} else {
				String[] splitIp = entity[i].split("/", 2);
				tmp[2 * i - 1] = splitIp[0];
				tmp[2 * i] = splitIp[1];
			}
		}

		return tmp;
	}
}
