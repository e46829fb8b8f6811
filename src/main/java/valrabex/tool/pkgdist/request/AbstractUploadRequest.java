/*
 * Builds a multipart file-upload body for an HTTP request, and checks beforehand that the upload
 * file is usable. Subclasses supply the file path for a given telNumber and decide whether a
 * file's content is acceptable. validate runs four checks in order: a null or empty path, then a
 * missing file, then a directory, then the subclass check, logging the first failure it finds.
 * setRequestParameter resolves the path again from the inherited telNumber_ and packs the form
 * fields and the file into a Shift_JIS multipart entity. It reports failures by setting hasError_
 * and clearing continuable_ instead of throwing.
 */
package valrabex.tool.pkgdist.request;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.log4j.Level;

/**
 * アップロードリクエストの抽象ハンドラ
 */
public abstract class AbstractUploadRequest extends Request {
	/** ファイル名 */
	protected String targetFileName_;
	/** ファイル操作 */
	protected String targetFileOpe_;
	/** ファイル状態 */
	protected String targetFileStatus_;
	/** ファイル選択インデックス */
	protected String selectionIndex_;
	
	/**
	 * @see Request#Request(String)
	 */
	public AbstractUploadRequest(String name) {
		super(name);
	}

	/**
	 * パラメータの設定
	 * @param request	HTTPリクエスト
	 * @return	HTTPリクエスト（複数）
	 */
	@Override
	protected HttpUriRequest[] setRequestParameter(HttpUriRequest request) {
		// The result always holds exactly the incoming request, even on failure, so callers must
		// read hasError_ and continuable_ to know whether a body was attached.
		HttpUriRequest[] requests = new HttpUriRequest[1];
		requests[0] = request;
		
		// アップロードファイルパス
		String uploadFilePath = this.getUploadFilePath(this.telNumber_);
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("uploadFilePath = "+ uploadFilePath);
		}
		// An empty path stops here with both error flags set, and the request goes back with no
		// entity.
		if (uploadFilePath== null || uploadFilePath.isEmpty()) {
			hasError_ = true;
			continuable_ = false;
			String errorMessage = errMsgDef_.getProperty("errmsg.property.file");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return requests;
		}
		
		// マルチパートエンティティ
		File file = new File(uploadFilePath);
		// Shift_JIS is passed only to the entity, the file-name part and the "execute" value; the
		// other string parts are built without a charset argument.
		Charset charset = Charset.forName("Shift_JIS");
		// Passing null as the boundary lets the library generate one.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		try {
			// Only the bare file name is sent in this field, not its directory path; the file
			// content itself goes in the "files" part.
			entity.addPart("gMmntUploadFileNameRfc1867", new StringBody(file.getName(), charset));
			entity.addPart("gMmntUploadFileName", new StringBody(this.targetFileName_));
			entity.addPart("gMmntUploadFileOpe", new StringBody(this.targetFileOpe_));
			entity.addPart("gMmntUploadFileStatus", new StringBody(this.targetFileStatus_));
			entity.addPart("gMcomFileSelIndex", new StringBody(this.selectionIndex_));
			entity.addPart("files", new FileBody(file));
			entity.addPart("execute", new StringBody("更新", charset));
			// CSRF対策
			if(httpValCsrfId_ != null) {
				// The token part is added only when a value exists, under whatever key
				// httpKeyCsrfId_ holds.
				entity.addPart(httpKeyCsrfId_, new StringBody(httpValCsrfId_));
			}
			entity.addPart("gMmntUploadPost", new StringBody("gMmntUploadPost"));
		} catch (UnsupportedEncodingException ex) {
			// エンティティ生成例外
			// 重大なエラーが発生した場合は、スレッド内の処理を中断する
			hasError_ = true;
			continuable_ = false;
			
			// 重大なエラーログを出力する
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
			errorMessage.append(" (").append(ex.getMessage()).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				logger__.info(elements[i].toString());
			}
			return requests;
		} catch (Exception ex) {
			// その他例外
			// 重大なエラーが発生した場合は、スレッド内の処理を中断する
			hasError_ = true;
			// Any other failure while building the parts is handled like the encoding failure: it
			// aborts further processing and logs the stack trace at info level.
			continuable_ = false;
			
			// 重大なエラーログを出力する
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
			errorMessage.append(" (").append(ex.getMessage()).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				logger__.info(elements[i].toString());
			}
			return requests;
		}
		
		// A request type that cannot carry a body leaves the finished entity unused, and no error
		// flag is set.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			// エンティティに値を設定
			entityEnclosingRequest.setEntity(entity);
		}
		
		return requests;
	}
	
	/**
	 * アップロードするファイルパスを取得する
	 * @param telNumber	設定画面電話番号
	 * @return	アップロードファイルパス
	 */
	protected abstract String getUploadFilePath(String telNumber);
	
	/**
	 * プロパティ定義の正当性を判定する。
	 * @param telNumber	設定画面電話番号
	 * @retrun	正当性判定
	 */
	@Override
	public boolean validate(String telNumber) {
		// アップロードファイルパス
		String uploadFilePath = this.getUploadFilePath(telNumber);
		if (logger__.isEnabledFor(Level.DEBUG)) {
			logger__.debug("uploadFilePath = "+ uploadFilePath);
		}
		// Unlike setRequestParameter, validate touches no error flags and reports only through its
		// return value.
		if (uploadFilePath== null || uploadFilePath.isEmpty()) {
			String errorMessage = errMsgDef_.getProperty("errmsg.property.file");
			publicLog_.error(errorMessage);
			logger__.warn(errorMessage);
			return false;
		}
		
		File file = new File(uploadFilePath);
		if (!file.exists()) {
			// ファイル存在なし
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.exist"));
			errorMessage.append(" (").append(uploadFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}
		if (file.isDirectory()) {
			// ファイルパス存在ディレクトリ
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.dir"));
			errorMessage.append(" (").append(uploadFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}
		
		// アップロード可能ファイルチェック
		CheckBin checkBin = new CheckBin();
		// A new CheckBin is created on each call and handed to the subclass together with the
		// path.
		if (!this.isValidUploadFile(checkBin, uploadFilePath)) {
			StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.file.invalid"));
			errorMessage.append(" (").append(uploadFilePath).append(")");
			publicLog_.error(errorMessage.toString());
			logger__.warn(errorMessage.toString());
			return false;
		}
		
		// Reached only when the path is non-empty, names an existing non-directory file and passes
		// the subclass check.
		return true;
	}
	
	/**
	 * 正当なファイルか判定
	 * @param checkBin	バイナリベリファイヤ
	 * @param uploadFilePath	アップロードファイルパス
	 * @return	正当性判定
	 */
	protected abstract boolean isValidUploadFile(CheckBin checkBin, String uploadFilePath);
}
