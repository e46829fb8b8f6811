/*
 * Prepares a download request by filling a fixed set of form fields that name prm.bin as the file
 * to fetch. setRequestParameter adds the CSRF pair when a value is known and encodes all pairs as
 * a Shift_JIS form entity. It attaches that entity only to requests that can carry a body, and
 * returns the request as the sole element of an array.
 */
package valrabex.tool.pkgdist.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * 設定パラメータをダウンロードするリクエスト定義クラス。<br>
 * 
 */
public class AcquireRequest extends Request {

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param name リクエスト名
	 */
	public AcquireRequest(String name) {
		super(name);
	}

	/**
	 * HTTPリクエストのエンティティを設定する。<br>
	 * 
	 * @param request 拡張前のHTTPリクエスト
	 * @return 拡張済みのHTTPリクエスト配列
	 */
	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest request) {

		// エンティティとなるパラメータリストを作成。
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// ダウンロードするパラメータファイルの種類を設定。
		params.add(new BasicNameValuePair("gMcomFileSelIndex", "3"));
		// ダウンロード対象のファイル名称を設定。
		params
				.add(new BasicNameValuePair(
						"gMmntDownloadFileName",
						"prm.bin"));
		// ファイル操作内容を設定。
		params.add(new BasicNameValuePair("gMmntDownloadFileOpe", "0"));
		// ファイル操作状態を設定。
		params.add(new BasicNameValuePair("gMmntDownloadFileStatus", "1"));
		// POST送信後の処理ボタンを設定。値：ダウンロード
		params.add(new BasicNameValuePair(
				"execute3",
				"\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9"));
		// CSRFガード対策ID。
		if (httpValCsrfId_ != null) {
			// The CSRF pair is added only when its value is non-null; both its name and its value
			// are inherited fields.
			params.add(new BasicNameValuePair(httpKeyCsrfId_, httpValCsrfId_));
		}
		// POST ワード。
		params.add(new BasicNameValuePair(
				"gMmntDownloadPost",
				"gMmntDownloadPost"));

		// Only requests that can carry a body, such as POST, receive the form; any other request
		// is returned unchanged.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			HttpEntity entity = null;

			try {
				// Shift_JIS sets how the non-ASCII button value is percent-encoded in the body.
				entity = new UrlEncodedFormEntity(params,
						"Shift_JIS");
			} catch (UnsupportedEncodingException ee) {
				// An unsupported charset name is reported as a fatal execution error.
				hasError_ = true;
				continuable_ = false;

				StringBuffer errorMessage = new StringBuffer(errMsgDef_
						.getProperty("errmsg.execution"));
				errorMessage.append(" (").append(ee.getMessage()).append(")");

				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
			}

			entityEnclosingRequest.setEntity(entity);
		}

		// The single request is wrapped in a one-element array, the shape this overridden method
		// returns.
		HttpUriRequest[] requests = { request };
		return requests;
	}

	/**
	 * リクエストの日本語名を返す。<br>
	 * 
	 * @return リクエストの日本語名。
	 */
	@Override
	protected String getJapaneseName() {
		return "\u8a2d\u5b9a\u30d1\u30e9\u30e1\u30fc\u30bf\u306e\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9";
	}
}
