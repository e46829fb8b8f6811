/*
 * Configures the caller-number authentication mode through the inherited setting-request flow. The
 * constructor sets the post keyword and sets both start and end line numbers to 1. The CSV comes
 * from the per-number authentication table path, and both column checks compare against the
 * "certify2" parameter-name list read from MyProperties.
 */
package valrabex.tool.pkgdist.request;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * 
 * 発信者番号の認証のモード設定を処理するクラスです。
 *
 */
public class CertifyRequest extends AbstractSettingRequest {

	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public CertifyRequest(String name) {
		super(name);

		postWord_ = "gMsettSipAuthPost";

		// 1つの必須パラメータがある。
		startLineNumber_ = 1;
		endLineNumber_ = 1;
	}

	@Override
	protected String getCsvFilePath(String telNumber) {
		MyProperties myProperties = MyProperties.getInstance();
		return myProperties.getAuthenticationTableFilePath(telNumber);
	}

	/* 設定パラメータのデータ列数の検証 */
	@Override
	protected boolean validateColumnNumber(int namesNumber, int valuesNumber) {
		
		// Passes if the name and value counts match, or if the value count equals the size of the
		// "certify2" name list; for example, 3 names, 2 values and a 2-entry list give true. When
		// the list is missing or empty, only this first test decides.
		boolean result1 = (namesNumber == valuesNumber);
		
		boolean result2 = false;
		
		MyProperties myProperties = MyProperties.getInstance();
		String[] entityNames = myProperties.getRequestParameterNames("certify2");
		if (entityNames == null || entityNames.length == 0) {
			String errorMessage = errMsgDef_.getProperty("errmsg.request.entity");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
		} else {
			if (logger__.isEnabledFor(Level.DEBUG)) {
				logger__.debug("entity length=" + entityNames.length);
			}

			// 設定パラメータ名のプロパティ数と既存設定のデータ列数と同じか
			result2 = (valuesNumber == entityNames.length);
		}

		logger__.info("result1:" + result1 + ", result2:" + result2);
		
		return (result1 || result2);
	}

	/* データ列数のプロパティーを読み込み */
	@Override
	protected int getColumnNumber(int namesNumber) {
		
		// Stays 0 when the "certify2" list is missing or empty, after the error is written to both
		// logs.
		int columnNumber = 0;

		MyProperties myProperties = MyProperties.getInstance();
		String[] entityNames = myProperties.getRequestParameterNames("certify2");
		if (entityNames == null || entityNames.length == 0) {
			String errorMessage = errMsgDef_.getProperty("errmsg.request.entity");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
		} else {
			columnNumber = entityNames.length;
		}

		return columnNumber;
	}

	@Override
	protected String getJapaneseName() {
		return "発信者番号の認証のモード設定";
	}
}
