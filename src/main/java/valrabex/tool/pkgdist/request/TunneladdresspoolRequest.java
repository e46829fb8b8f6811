/*
 * Validates and converts the CSV for the tunnel address pool. It extends
 * AbstractPhase2SettingRequest and reads its column names and regexes from MyProperties. validate
 * runs the parent checks, then reads the per-number CSV, skipping '#' lines and lines outside the
 * start/end range. Each cell is matched against its configured regex; the IPv4 address in the
 * first column is then range-checked as a number, and the IPv6 address in the second is
 * complemented and checked. Only one valid line is accepted. csvToEntity splits the two address
 * columns into address and mask, four values in all.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

public class TunneladdresspoolRequest extends AbstractPhase2SettingRequest {

	private static final long IPV4_MIN = 16777217L;
	private static final long IPV4_MAX = 3758096382L;
	/**
	 * The four output values are the IPv4 address, its mask, the IPv6 address and its prefix.
	 */
	private static final int NUM_WM = 4;

	public TunneladdresspoolRequest(String name) {
		super(name);
		postWord_ = "gMsettAddrpoolTopPost";
	}

	@Override
	protected String getJapaneseName() {
		return "トンネル用アドレスプールの設定";
	}

	@Override
	public boolean validate(String telNumber) {
		// If the parent validation fails, the CSV is not read.
		boolean result1 = super.validate(telNumber);
		if (result1 == false) {
			return false;
		}

		MyProperties myProperties = MyProperties.getInstance();
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		String[] regexStrs = myProperties.getRequestParameterRegexes(name_);

		String csvFilePath = getCsvFilePath(telNumber);

		File csvFile = new File(csvFilePath);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(csvFile));

			String lineStr = reader.readLine();
			// lineNumber is not advanced for '#' lines, so it counts valid lines only.
			int lineNumber = 1;
			while (lineStr != null) {

				if (lineStr.startsWith("#")) {
					lineStr = reader.readLine();
					continue;
				}

				if (((startLineNumber_ > 0) && (lineNumber < startLineNumber_)) ||
						((endLineNumber_ > 0) && (lineNumber > endLineNumber_))) {
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}

				if (logger__.isEnabledFor(Level.DEBUG)) {
					logger__.debug("lineStr: " + lineStr);
				}

				// The split limit of entityNames.length - 1 caps the cell count, and the last cell
				// keeps any further commas. Null or empty cells become "" so every cell can be
				// matched below.
				String[] entityValues = lineStr.split(",", entityNames.length - 1);
				for (int i = 0; i < entityValues.length; i++) {
					if (entityValues[i] != null && entityValues[i].isEmpty() != true) {
						entityValues[i] = entityValues[i].trim();
					} else {
						entityValues[i] = "";
					}
				}

				//! 正規表現でチェック
				for (int i = 0; i < entityValues.length; i++) {
					// In the configured regexes a comma is written as "@", which is turned back
					// before compiling. Cell i uses regexStrs[i], so there must be at least as
					// many regexes as cells.
					String regexStr = regexStrs[i].replaceAll("@", ",");
					Pattern pattern = Pattern.compile(regexStr);
					Matcher matcher = pattern.matcher(entityValues[i].trim());
					if (matcher.matches() == false) {
						// A regex failure sets continuable_ false, but the remaining cells and
						// checks on this line still run.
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

					if (logger__.isEnabledFor(Level.DEBUG) && i < entityNames.length) {
						logger__.debug("[Name] " + entityNames[i] +
								", [Value] " + entityValues[i]);
					}
				}

				//! IPv4アドレスのチェック
				// IPv4アドレスの値が(16777217, 3758096382)以外はエラーとする
				String[] ipv4AddrStr = entityValues[0].split("/");
				String[] byteStrs = ipv4AddrStr[0].split("\\.", 4);
				long ipv4AddrValue = 0;
				for (int j = 0; j < byteStrs.length; j++) {
					ipv4AddrValue <<= 8;
					int byteValue = Integer.parseInt(byteStrs[j]);
					ipv4AddrValue |= (0xff & byteValue);
				}

				// An out-of-range address is recorded as an error but leaves continuable_
				// unchanged. The loop moves to the next line, skipping the IPv6 and single-line
				// checks for this one.
				if ((ipv4AddrValue < IPV4_MIN) || (ipv4AddrValue > IPV4_MAX)) {
					hasError_ = true;

					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append(Integer.toString(1)).append("番目の");
					message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[0]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());

					lineStr = reader.readLine();
					lineNumber++;

					continue;
				}

				//! IPv6のチェック
				String[] ipv6SplitAddr = entityValues[1].split("/", 2);
				String ipv6addr = complementIpv6Addr(ipv6SplitAddr[0]);
				// The address part of column 2 is rejected when complementIpv6Addr returns null,
				// when checkValidIpv6Addr fails, or when it is all zeros in full eight-group form.
				// The prefix is not checked here beyond the regex.
				if (ipv6addr == null || checkValidIpv6Addr(ipv6addr) != true ||
						ipv6addr.equals("0000:0000:0000:0000:0000:0000:0000:0000") == true) {
					hasError_ = true;

					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber));
					message.append("行目の有効行の，");
					message.append("2").append("番目の");
					message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[1]).append(")");
					publicLog_.error(message.toString());
					logger__.warn(message.toString());

					lineStr = reader.readLine();
					lineNumber++;

					continue;
				}

				// Reaching a second checked line logs that whole line and returns false
				// immediately, so only one line is accepted.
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
		} catch (IOException e) {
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
			} catch (IOException ex) {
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
		String[] entity = line.split(",", NUM_WM);
		for (int i = 0; i < entity.length; i++) {
			if (entity[i] != null && entity[i].isEmpty() != true) {
				entity[i] = entity[i].trim();
			}
		}

		//! IPv4アドレス・マスク長を分割
		String[] ipv4tmp = entity[0].split("/", 2);
		tmp[0] = ipv4tmp[0].trim();
		tmp[1] = ipv4tmp[1].trim();

		//! IPv6アドレス・マスク長を分割
		String[] ipv6tmp = entity[1].split("/", 2);
		tmp[2] = ipv6tmp[0].trim();
		tmp[3] = ipv6tmp[1].trim();

		return tmp;
	}
}
