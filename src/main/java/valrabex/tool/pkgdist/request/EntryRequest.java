/*
 * Sets up an outgoing call entry on the device nearest the operator terminal, without reading any
 * CSV. setRequestParameter fills values for the "call" parameter names in a fixed order, taken
 * from properties, the base destination address and port, and the phone number. It then
 * form-encodes them in Shift_JIS onto the request. Both it and preSend compare the base
 * destination address with the LAN-side address that this class returns from
 * getDestinationIpAddress, and skip the entry when the two are equal.
 */
package valrabex.tool.pkgdist.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * 
 * 宛先機器の設定を処理するクラスです。
 * 
 * 特徴的な処理としては、以下だけです。
 * 
 * ・登録、転送
 * ・宛先機器のIPアドレス(の設定)
 * 
 */
public class EntryRequest extends AbstractSettingRequest {

	/* オペレータ端末直近の装置のポート向け発信エントリの設定画面でのポート番号 */
	private static final String DEFAULT_PORT_NUMBER = "80";

	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public EntryRequest(String name) {
		super(name);
		
		// CSVファイルから設定値を読み出さない。
	}

	/*
	 * EntryRequestだけ独自の処理を行う。 <p>
	 * つまり、設定内容の読み込み・表示の処理は不要なため、とりあえずRequestクラスの処理のみを行い、EntryRequestでの独自処理は、むしろパラメータ設定だけ。
	 */
	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest httpUriRequest) {

		// This array is returned unchanged on every error path, so the request then carries no
		// form body; hasError_ and continuable_ report the failure.
		HttpUriRequest[] httpUriRequests = new HttpUriRequest[1];
		httpUriRequests[0] = httpUriRequest;

		MyProperties myProperties = MyProperties.getInstance();

		String[] entityNames = myProperties
				.getRequestParameterNames("call");

		if (entityNames == null || entityNames.length == 0) {
			this.hasError_ = true;
			this.continuable_ = false;
			String errorMessage = errMsgDef_.getProperty("errmsg.request.entity");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return httpUriRequests;
		}

		// Values are written by position, so entry i pairs with entityNames[i].
		String[] entityValues = new String[entityNames.length];

		int index = 0;

		/* エントリ番号 */
		String entryNumberStr = myProperties.getEntryNumber();
		// A missing or empty entry number aborts before any value is stored.
		if (entryNumberStr == null || entryNumberStr.isEmpty()) {
			this.hasError_ = true;
			this.continuable_ = false;
			String errorMessage = errMsgDef_.getProperty("errmsg.property.entry");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return httpUriRequests;
		}
		entityValues[index++] = entryNumberStr;

		/* プロファイル */
		entityValues[index++] = "1";

		/* 任意文字列 */
		entityValues[index++] = "0.0.0.0";

		/* 接続状態 */
		entityValues[index++] = "0";

		// Calls through super to get the base class destination, bypassing this class's overrides,
		// which return the LAN-side address and port 80 instead.
		String ipAddressStr = super.getDestinationIpAddress();
		String portNumberStr = super.getDestinationPortNumber();

		if (ipAddressStr == null || ipAddressStr.isEmpty() 
				|| portNumberStr == null || portNumberStr.isEmpty()) {
			this.hasError_ = true;
			this.continuable_ = false;
			String errorMessage = errMsgDef_.getProperty("errmsg.property.dest");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return httpUriRequests;
		}

		/* IPアドレス */
		entityValues[index++] = ipAddressStr;

		/* ポート番号 */
		entityValues[index++] = portNumberStr;

		/* 宛先がLAN側IPアドレスと同じ場合は設定しない */
		if (ipAddressStr.equals(getDestinationIpAddress())) {
			this.skips_ = true;
			logger__.info("Entry IpAddress is same. (=" + ipAddressStr + ")");
			return null;
		}

		/* 電話番号 */
		entityValues[index++] = this.telNumber_;

		/* 空を入れておく */
		entityValues[index++] = "";
		
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("[entry] Target TelNumber is " + this.telNumber_);
		}

		/* TOSビット */
		entityValues[index++] = "0";

		/* 帯域値 */
		String bandwidthStr = myProperties.getBandwidth();
		if (bandwidthStr == null || bandwidthStr.isEmpty()) {
			this.hasError_ = true;
			this.continuable_ = false;
			String errorMessage = errMsgDef_.getProperty("errmsg.property.band");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return httpUriRequests;
		}
		entityValues[index++] = bandwidthStr;

		entityValues[index++] = "1";

		entityValues[index++] = "0";

		entityValues[index++] = "0";

		entityValues[index++] = "0";

		entityValues[index++] = "";

		// Fifteen values are filled above, so the "call" list must hold exactly 15 names. A longer
		// list leaves index short and terminates the JVM with status -1.
		if (index != entityNames.length) {
			// カウントが合わなければ、異常終了する。
			logger__.warn("Setting-Count is invalid. (index:" + index + ")");
			System.exit(-1);
		}

		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(
				index + 2);

		for (int i = 0; i < index; i++) {
			nameValuePairList
					.add(new BasicNameValuePair(entityNames[i], entityValues[i]));
		}

		/* execute=設定(PostParameter) */
		nameValuePairList
				.add(new BasicNameValuePair("execute", "設定"));

		/* csrfid=...(CSRFトークン) */
		if (httpValCsrfId_ != null) {
			// The token pair is added only when a token value is held.
			nameValuePairList.add(new BasicNameValuePair(httpKeyCsrfId_, httpValCsrfId_));
		}

		/* gMsettSipQoSTableBtmPost=gMsettSipQoSTableBtmPost(PostParameter) */
		nameValuePairList.add(new BasicNameValuePair(
				"gMsettSipQoSTableBtmPost", "gMsettSipQoSTableBtmPost"));

		// Only entity-enclosing requests such as POST get the body; other request types are
		// returned without parameters.
		if (httpUriRequest instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest) httpUriRequest;

			HttpEntity httpEntity = null;
			try {
				httpEntity = new UrlEncodedFormEntity(nameValuePairList,
						"Shift_JIS");
			} catch (UnsupportedEncodingException e) {
				// An encoding failure stops later requests and returns without a body.
				this.hasError_ = true;
				this.continuable_ = false;
				StringBuffer errorMessage = new StringBuffer(
						errMsgDef_.getProperty("errmsg.execution"));
				errorMessage.append(" (").append(e.getMessage()).append(")");
				publicLog_.error(errorMessage.toString());
				logger__.warn(errorMessage.toString());
				return httpUriRequests;
			}

			httpEntityEnclosingRequest.setEntity(httpEntity);
		}

		return httpUriRequests;
	}

	/**
	 * (ベース)宛先機器のIPアドレスを返す。
	 */
	@Override
	protected String getDestinationIpAddress() {
		MyProperties myProperties = MyProperties.getInstance();
		return myProperties.getLanSideIpAddress();
	}

	/**
	 * (ベース)宛先機器のポート番号を返す。
	 */
	@Override
	protected String getDestinationPortNumber() {
		return DEFAULT_PORT_NUMBER;
	}

	/**
	 * CSVファイルの設定値を読み込み、利用する場合に、そのパスを指定することができる。
	 */
	@Override
	protected String getCsvFilePath(String telNumber) {
		return null;	// CSVファイルは読み込まない。
	}

	/**
	 * 構成定義情報ファイルからの設定パラメータ数とビヘイブ設定ファイルからの設定パラメータ数が同じかの検証
	 */
	@Override
	public boolean validate(String telNumber) {

		/* 設定パラメータのデータ列数の検証は行わない */

		return true;
	}

	@Override
	protected String getJapaneseName() {
		return "オペレータ端末直近の装置に対してTCPストリーム用発信エントリの設定";
	}

	@Override
	protected void preSend(HttpClient httpClient) {

		// 宛先がLAN側IPアドレスと同じ場合は送信しない。
		String ipAddressStr = super.getDestinationIpAddress();
		// A missing base destination flags an error but leaves continuable_ unchanged, and
		// super.preSend is not called.
		if (ipAddressStr == null || ipAddressStr.isEmpty() ) {
			this.hasError_ = true;
			String errorMessage = errMsgDef_.getProperty("errmsg.property.dest");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
		} else if (ipAddressStr.equals(getDestinationIpAddress())) {
			// When the addresses match, only a log line is written and the base preSend step is
			// skipped, matching setRequestParameter returning null.
			logger__.info("Entry IpAddress is same. (=" + ipAddressStr + ")");
		} else {
			super.preSend(httpClient);
		}
	}
}
