/*
 * Checks a per-phone-number CSV settings file for this setting request, in addition to the
 * parent's checks, and supplies the CSV path, display name and POST word the parent uses. validate
 * runs the parent check and then scans the file for lines whose third field is in the inherited NG
 * list or whose fourth field is the literal 223.255.255.255. The inherited hasError_ flag collects
 * each failure, and the result is true only if the parent check passed and no error was flagged.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import valrabex.tool.pkgdist.MyProperties;

/**
 * TCP ストリーム用着信テーブルの設定 リクエスト定義クラス。
 * 
 */
public class AcceptRequest extends AbstractSettingRequest {

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param name リクエスト名
	 */
	public AcceptRequest(String name) {
		super(name);

		// POST ワード。
		postWord_ = "gMsettSipIncomingBtmPost";
	}

	/**
	 * 電話番号に対する着信テーブルの CSV ファイルパスを返す。<br>
	 * 
	 * @param telNumber 電話番号
	 */
	@Override
	protected String getCsvFilePath(String telNumber) {

		// The path comes from the MyProperties singleton, keyed by phone number, and validate
		// reads the file from this same path.
		MyProperties myProperties = MyProperties.getInstance();
		return myProperties.getReceiveTableFilePath(telNumber);
	}

	/**
	 * リクエストの日本語名を返す。<br>
	 * 
	 * @return リクエストの日本語名。
	 */
	@Override
	protected String getJapaneseName() {
		return "TCP\u30b9\u30c8\u30ea\u30fc\u30e0\u7528\u7740\u4fe1\u30c6\u30fc\u30d6\u30eb\u306e\u8a2d\u5b9a";
	}

	/**
	 * コンフィグレーションファイルをチェックするメソッド。<br>
	 * CSV ファイルの各有効行について、3番目の電話番号が NG 電話番号でないか、
	 * 4番目の値が 223.255.255.255 でないかをチェック。<br>
	 * 
	 * @param telNumber 電話番号
	 * @return 不正の場合には false、正常な場合には true を返す。
	 */
	@Override
	public boolean validate(String telNumber) {

		// The parent result is only combined at the end, so every bad line is still logged when
		// the parent check has already failed.
		boolean superValid = super.validate(telNumber);

		// CSV ファイル内容チェック
		MyProperties myProperties = MyProperties.getInstance();
		// The number of configured parameter names for this request caps the split below.
		String[] entityNames = myProperties.getRequestParameterNames(name_);
		String csvFilePath = getCsvFilePath(telNumber);
		File csvFile = new File(csvFilePath);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(csvFile));
			String lineStr = reader.readLine();
			int lineNumber = 1;

			while (lineStr != null) {
				if (lineStr.startsWith("#")) {
					// コメント行はスルー。
					lineStr = reader.readLine();
					continue;
				}

				// The split yields at most as many fields as there are names, and the last field
				// keeps any extra commas: with 4 names, "a,b,c,d,e" gives "d,e" as the fourth
				// field.
				String[] entityValues = lineStr.split(",", entityNames.length);

				// Both checks need more than three fields, so shorter lines pass unchecked. A line
				// that fails this check is skipped, so its fourth field is never tested.
				if (entityValues.length > 3 && containsTelNumber(entityValues[2], ngTelNumberList)) {
					hasError_ = true;

					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber)).append(
							"\u884c\u76ee\u306e\u6709\u52b9\u884c\u306e\uff0c3\u756a\u76ee\u306e");
					message.append(errMsgDef_
							.getProperty("errmsg.request.csv.ngtelnum"));
					message.append(" (=").append(entityValues[2]).append(")");

					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}

				if (entityValues.length > 3 && entityValues[3].equals("223.255.255.255")) {
					hasError_ = true;

					StringBuffer message = new StringBuffer();
					message.append(Integer.toString(lineNumber)).append(
							"\u884c\u76ee\u306e\u6709\u52b9\u884c\u306e\uff0c4\u756a\u76ee\u306e");
					message.append(errMsgDef_
							.getProperty("errmsg.request.csv.param"));
					message.append(" (=").append(entityValues[3]).append(")");

					publicLog_.error(message.toString());
					logger__.warn(message.toString());
					lineStr = reader.readLine();
					lineNumber++;
					continue;
				}

				lineStr = reader.readLine();
				lineNumber++;
			}
		} catch (IOException ioe) {
			// A missing or unreadable file fails validation at once, without the parent result.
			hasError_ = true;

			StringBuffer errorMessage = new StringBuffer(errMsgDef_
					.getProperty("errmsg.io.file"));
			errorMessage.append(" (").append(csvFilePath).append(")");

			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		} finally {
			// This close also runs after the early return above, and a close failure returns false
			// from finally.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				hasError_ = true;

				StringBuffer errorMessage = new StringBuffer(errMsgDef_
						.getProperty("errmsg.io.file"));
				errorMessage.append(" (").append(csvFilePath).append(")");

				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				return false;
			}
		}

		return superValid && !hasError_;
	}
}
