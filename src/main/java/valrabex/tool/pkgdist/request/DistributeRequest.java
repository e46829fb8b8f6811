/*
 * Uploads the parameter file named prm.bin through the inherited upload flow. The constructor
 * overrides the target file fields, getUploadFilePath picks the file to send, validate adds file
 * checks after the base checks, and isValidUploadFile accepts only content that CheckBin
 * recognizes as prm.bin.
 */
package valrabex.tool.pkgdist.request;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * 
 * 設定ファイルのアップロードを処理するクラスです。
 * 
 */
public class DistributeRequest extends AbstractUploadRequest {
	public static final String BINARY_FILE_NAME = "prm.bin";
	public static final int CONVERT_OK = 0;
	public static final int CONVERT_NG = 1;
	
	private File outputFile_ = null;

	/**
	 * コンストラクター
	 * 
	 * @param name 名称
	 */
	public DistributeRequest(String name) {
		super(name);
		
		// 他クラスの値を上書き
		targetFileName_ = BINARY_FILE_NAME;
		// These run after super(name), so they take precedence over anything the base constructor
		// assigns to the same fields.
		targetFileOpe_ = "255";
		targetFileStatus_ = "0";
		selectionIndex_ = "3";
	}

	/* アップロード設定ファイルのパスを返す */
	@Override
	protected String getUploadFilePath(String telNumber) {
		
		String filePath = null;
		
		// When outputFile_ holds a file, its path is used instead of the per-number distribution
		// path from MyProperties.
		if (outputFile_ == null) {
			MyProperties myProperties = MyProperties.getInstance();
			filePath = myProperties.getDistributionParameterFilePath(telNumber);
		} else {	// パラメータ設定ファイル(prm.bin)のバイナリー変換済
			filePath = outputFile_.getPath();
		}

		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("[" + name_ + "] UploadFile: " + filePath);
		}

		return filePath;
	}

	@Override
	protected void postSend(HttpClient client) {

		// Only delegates to the base post-send step, unlike FirmwareRequest, which skips it.
		super.postSend(client);
	}

	@Override
	protected String getJapaneseName() {
		return "設定パラメータのアップロード";
	}
	
	@Override
	public boolean validate(String telNumber) {

		//自クラスにおける追加チェックを行う前に、まず、親クラスにおけるチェック処理を行う。
		if (super.validate(telNumber) == false) {
			return false;
		}
		
		MyProperties myProperties = MyProperties.getInstance();

		// Checks the same per-number path that getUploadFilePath reads when outputFile_ is null.
		// It must be non-empty, must exist and must not be a directory; each failure writes to
		// both logs and returns false.
		String filePath = myProperties.getDistributionParameterFilePath(telNumber);
		
		if (filePath == null || filePath.isEmpty()) {
			String errorMessage = errMsgDef_.getProperty("errmsg.property.file");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return false;
		}
		
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("inputPath = " + filePath);
		}
		
		/* 入力ファイルが存在するか */
		File file = new File(filePath);
		if (file.exists() == false) {
			StringBuffer errorMessage = new StringBuffer(
					errMsgDef_.getProperty("errmsg.property.file.exist"));
			errorMessage.append(" (").append(filePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}

		/* 入力ファイル名が ディレクトリではないか */
		if (file.isDirectory()) {
			StringBuffer errorMessage = new StringBuffer(
					errMsgDef_.getProperty("errmsg.property.file.dir"));
			errorMessage.append(" (").append(filePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}

		return true;
	}

	@Override
	protected boolean isValidUploadFile(CheckBin checkBin, String filepath) {
		return checkBin.isPrmBin(filepath);
	}

}
