/*
 * Reads the SIP session count from the device response. The constructor sets the parse keyword,
 * and postParse pulls a number from the matched line, stopping all later requests when that number
 * is missing or greater than one.
 */
package valrabex.tool.pkgdist.request;

import org.apache.http.client.HttpClient;

/**
 * 
 * SIPセッション情報の取得を処理するクラスです。<p>
 * 
 * 
 */
public class SessionRequest extends Request {
	private static final String KEYWORD_SESSION_NUMBER = 
			"get total sip session num";

	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public SessionRequest(String name) {
		super(name);

		/* セッション情報指定子 */
		targetWord4Parse_ = KEYWORD_SESSION_NUMBER;
	}

	/**
	 * 発呼セッション情報を抜き出し、複数のセッションがある場合、リクエストキャンセルする。
	 */
	@Override
	protected void postParse(String errorLine, int errorIndex,
			String targetLine, int targetIndex) {

		super.postParse(errorLine, errorIndex, targetLine, targetIndex);

		/* ターゲットワードがない(受信HttpResponseの不正) */
		if (targetIndex == -1) {
			this.hasError_ = true;
			this.continuable_ = false;	// 以降のリクエスト処理をしない。
			String errorMessage = errMsgDef_.getProperty("errmsg.request.session");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return;
		}

		/* セッション数を取得する */
		int sessionNumber = -1;
		// The count is the text after the first "<!--" up to the first space; for "<!--2 get total
		// sip session num -->" this gives 2. A non-numeric token throws NumberFormatException out
		// of this method.
		String[] buf1 = targetLine.split("<!--");
		if (buf1 != null && buf1.length > 1) {
			String[] buf2 = buf1[1].split(" ");
			if (buf2 != null && buf2.length > 0) {
				sessionNumber = Integer.parseInt(buf2[0]);
			}
		}
		logger__.info("===> Session-Number: " + sessionNumber);

		/* ターゲットワードがない(数値記載なし) */
		if (sessionNumber == -1) {
			this.hasError_ = true;
			this.continuable_ = false;	// 以降のリクエスト処理をしない。
			String errorMessage = errMsgDef_.getProperty("errmsg.request.session");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return;
		}

		/* 複数の発呼セッションあり */
		if (sessionNumber > 1) {
			// Zero or one session passes. More than one is logged at info level rather than as an
			// error, but it still sets hasError_ and stops later requests.
			this.hasError_ = true;
			this.continuable_ = false;	// 以降のリクエスト処理をしない。
			String message = errMsgDef_.getProperty("errmsg.request.session.plural");
			publicLog_.log(message);
			logger__.info(message);
		}
	}

	@Override
	protected String getJapaneseName() {
		return "SIPセッション情報の取得";
	}

	/* 送信後の処理は行わない */
	@Override
	protected void postSend(HttpClient httpClient) {
	}
}
