/*
 * Uploads firmware as sw.bin through the inherited upload flow. It takes the per-number firmware
 * path from MyProperties, accepts only files that CheckBin recognizes as sw.bin, and has an empty
 * postSend, so no step runs after sending.
 */
package valrabex.tool.pkgdist.request;

import org.apache.http.client.HttpClient;

import valrabex.tool.pkgdist.MyProperties;

/**
 * 
 * ファームウェアとしてファイルのアップロードを処理するクラスです。
 * 
 */
public class FirmwareRequest extends AbstractUploadRequest {

	
	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public FirmwareRequest(String name) {
		super(name);
		
		// 他クラスの値を上書き
		targetFileName_ = "sw.bin";
		// Set after super(name), so these override the inherited upload fields.
		targetFileOpe_ = "255";
		targetFileStatus_ = "0";
		selectionIndex_ = "2";
	}

	/* アップロード設定ファイルのパスを返す */
	@Override
	protected String getUploadFilePath(String telNumber) {

		MyProperties myProperties = MyProperties.getInstance();

		return myProperties.getFirmwareFilePath(telNumber);
	}

	@Override
	protected String getJapaneseName() {
		return "ファームウェアのアップロード";
	}


	/* 送信後の処理は行わない */
	@Override
	protected void postSend(HttpClient httpClient) {
	}

	@Override
	protected boolean isValidUploadFile(CheckBin checkBin, String filepath) {
		return checkBin.isSwBin(filepath);
	}

}
