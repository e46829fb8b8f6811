/*
 * Starts the tool and turns its outcome into an exit status. It parses the arguments through the
 * option manager, rejects duplicated options, then loads the settings properties from the bundled
 * file or from the path given with -prop. It checks the options against the selected kind and
 * finally runs a Function for that kind. The error message texts are loaded once, when the class
 * is initialised, and other classes read them and the shared logger through the static getters.
 * Each failure is reported through error() and ends with status 1.
 */
package valrabex.tool.pkgdist;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import valrabex.tool.pkgdist.func.Function;
import valrabex.tool.pkgdist.option.CommandOptionManager;

/**
 * パッケージ配信ツールの起動クラスです。
 * ロガーとエラーメッセージ定義を保持し、コマンドラインオプションに従って動作を実行します。
 */
public class PackageDistributionTool {

	/** ツールに同梱するプロパティファイル */
	private static final String PROPERTY_FILE = "pkgdist.properties";
	/** エラーメッセージ定義ファイル */
	private static final String ERROR_MESSAGE_FILE = "errmsg.properties";

	private static final Logger logger__ = Logger.getLogger(PackageDistributionTool.class);
	private static final Properties errMsgDef__ = new Properties();

	static {
		try {
			InputStream in = PackageDistributionTool.class.getResourceAsStream(ERROR_MESSAGE_FILE);
			try {
				errMsgDef__.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// A failed load is only logged, so startup continues with an empty message definition.
			logger__.fatal(ERROR_MESSAGE_FILE + " (" + ex.getMessage() + ")");
		}
	}

	public static Logger getLogger() {
		return logger__;
	}

	public static Properties getErrorMessageDefinition() {
		return errMsgDef__;
	}

	public static void main(String[] args) {
		System.exit(execute(args));
	}

	/**
	 * コマンドラインオプションで指定された動作を実行する。
	 *
	 * @param args コマンドライン引数
	 * @return 終了ステータス（正常終了は0）
	 */
	public static int execute(String[] args) {
		CommandOptionManager optionManager = CommandOptionManager.getInstance();

		// When parsing fails, the run ends with status 1 before any settings file is read.
		if (!optionManager.putAll(args)) {
			return error(new StringBuffer(errMsgDef__.getProperty("errmsg.args.invalid")));
		}

		// A non-null list means some options were given more than once, and its contents are
		// appended to the message.
		ArrayList<String> duplicatedOptions = optionManager.getDuplicatedOptions(args);
		if (duplicatedOptions != null) {
			StringBuffer message = new StringBuffer(errMsgDef__.getProperty("errmsg.args.invalid"));
			message.append(" ").append(duplicatedOptions);
			return error(message);
		}

		// プロパティファイルの読み込み（-prop 指定がなければ同梱のもの）
		String propertyPath = optionManager.getPointedPropertyPath();
		InputStream in = null;
		try {
			if (propertyPath == null) {
				// The path is replaced so the error message below names the bundled file.
				propertyPath = PROPERTY_FILE;
				in = PackageDistributionTool.class.getResourceAsStream(PROPERTY_FILE);
			} else {
				in = new FileInputStream(propertyPath);
			}
			// Catching Exception also covers a missing bundled resource, because an
			// InputStreamReader built on a null stream throws NullPointerException.
			MyProperties.getInstance().load(new InputStreamReader(in, "UTF-8"));
		} catch (Exception ex) {
			StringBuffer message = new StringBuffer(errMsgDef__.getProperty("errmsg.property.file.exist"));
			message.append(" (").append(propertyPath).append(")");
			return error(message);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				// A close failure is only warned about and does not change the exit status.
				logger__.warn(ex.toString());
			}
		}

		int kindNumber = optionManager.getKindNumber();
		// This check runs only after the settings have loaded, so the option checks happen with
		// the properties in place.
		ArrayList<String> invalidOptions = optionManager.getInvalidOptionsByKind(args, kindNumber);
		if (invalidOptions != null) {
			StringBuffer message = new StringBuffer(errMsgDef__.getProperty("errmsg.args.invalid"));
			message.append(" ").append(invalidOptions);
			return error(message);
		}

		Function function = new Function(kindNumber);
		function.execute();

		// The exit status is 1 if the function reported any error, and 0 otherwise.
		return function.hasError() ? 1 : 0;
	}

	/**
	 * This always returns 1, so callers can return its result directly as the exit status.
	 */
	private static int error(StringBuffer message) {
		PublicLog.getInstance().error(message.toString());
		logger__.error(message.toString());
		return 1;
	}
}
