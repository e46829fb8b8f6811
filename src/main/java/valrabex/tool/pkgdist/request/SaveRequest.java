/*
 * Tells the device to save its settings. The request carries a Shift_JIS form with execute=実行, the
 * inherited CSRF token when present, the save post marker and gMcomPostResult=0, and is returned
 * as a one-element array. No postSend override exists here, so the inherited post-send step runs.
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
 * 
 * 設定保存を処理するクラスです。
 * 
 */
public class SaveRequest extends Request {
	
	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public SaveRequest(String name) {
		super(name);
	}

	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest httpUriRequest) {
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

		/* execute=実行 */
		nameValuePairList
				.add(new BasicNameValuePair("execute", "実行"));

		/* csrfid=... */
		if (httpValCsrfId_ != null) {
			// Omitted when no token value is held, so the form then has three pairs instead of
			// four.
			nameValuePairList.add(new BasicNameValuePair(httpKeyCsrfId_, httpValCsrfId_));
		}

		/* PostInfo=...(実行) */
		nameValuePairList.add(new BasicNameValuePair(
				"gMmntSavePost", "gMmntSavePost"));

		/* 追加 */
		nameValuePairList.add(new BasicNameValuePair("gMcomPostResult", "0"));
	
		// Requests that cannot carry an entity are returned without a body.
		if (httpUriRequest instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest) httpUriRequest;

			HttpEntity httpEntity = null;
			try {
				httpEntity = new UrlEncodedFormEntity(nameValuePairList,
						"Shift_JIS");
			} catch (UnsupportedEncodingException e) {
				// On encoding failure the error flags are set and later requests stop, yet
				// execution still reaches setEntity below with a null entity.
				hasError_ = true;
				continuable_ = false;
				StringBuffer errorMessage = new StringBuffer(
						errMsgDef_.getProperty("errmsg.execution"));
				errorMessage.append(" (").append(e.getMessage()).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());	
			}

			httpEntityEnclosingRequest.setEntity(httpEntity);
		}
		
		HttpUriRequest[] httpUriRequests = new HttpUriRequest[1];
		httpUriRequests[0] = httpUriRequest;
		
		return httpUriRequests;
	}
	
	@Override
	protected String getJapaneseName() {
		return "設定保存の指示";
	}

}
