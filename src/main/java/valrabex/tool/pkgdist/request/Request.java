/*
 * Sends one configured HTTP step to a device at the configured address and port, adding Basic
 * authorization, retrying on failures and scanning the response body for marker text. execute
 * drives each step in this order: preSend, which in phase 2 can fetch a page and pull a CSRF value
 * out of an input field, then createHttpUriRequest, which builds the request from MyProperties,
 * then the send-and-retry loop, then postSend, which polls the paired GET URI.
 * printHttpInformation hands each body to parseHttpResponseBody and postParse, which set the
 * per-instance flags hasError_, continuable_, needsRetry_ and retryNumber_ that every other method
 * reads. checkPhase probes the server once and stores the detected phase, and the IPv6 and mail
 * helpers validate input values.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import valrabex.tool.pkgdist.MyProperties;
import valrabex.tool.pkgdist.PackageDistributionTool;
import valrabex.tool.pkgdist.PublicLog;

/**
 * Base step whose hooks are kept minimal here so a subclass can replace them: preConvert does
 * nothing, validate accepts every number, and setRequestParameter wraps the single request in an
 * array.
 */
public class Request {

  /**
   * Results of execute: 0 on success or on a skipped step, -1 when preSend fails or the status is
   * 5xx, -2 for a null client, exhausted I/O retries or any other non-200 status. A failure while
   * building the request also returns 0 with hasError_ set, so callers must read hasError() as
   * well as the code.
   */
  public static final int EXECUTE_OK = 0;
  public static final int EXECUTE_NG_SERVER_ERROR = -1;
  public static final int EXECUTE_NG_CLIENT_ERROR = -2;
  
  /**
   * The first six names are looked up in MyProperties by their lower-cased form by
   * addHttpRequestHeader; Authorization and Content-Type are handled separately.
   */
  public static final String HEADER_FIELD_ACCEPT = "Accept";
  public static final String HEADER_FIELD_ACCEPT_LANGUAGE = "Accept-Language";
  public static final String HEADER_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
  public static final String HEADER_FIELD_ACCEPT_CHARSET = "Accept-Charset";
  public static final String HEADER_FIELD_KEEP_ALIVE = "Keep-Alive";
  public static final String HEADER_FIELD_AUTHORIZATION = "Authorization";
  public static final String HEADER_FIELD_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_FIELD_CACHE_CONTROL = "Cache-Control";

  /**
   * Ten digits with no year: month, day, hour, minute and second, two digits each.
   */
  public static final String BACKUP_SUFFIX_FORMAT = "MMddHHmmss";
  
  /**
   * name_ is the key for every per-step setting in MyProperties (method, URIs, delay, retry
   * counts, CSRF field name), and telNumber_ is only passed on to preConvert.
   */
  protected String name_;
  protected String telNumber_;

  /**
   * Used for the Authorization header unless it is null or empty or name_ is "entry"; in those
   * cases the configured "passwd" property is used instead.
   */
  protected String password_;
  /**
   * hasError_ marks a failed step, and continuable_ tells execute to keep going with the remaining
   * requests after postSend reports an error. When skips_ is true after the request is built,
   * execute clears both skips_ and hasError_ and returns EXECUTE_OK.
   */
  protected boolean hasError_;
  protected boolean continuable_;
  protected boolean skips_;

  /**
   * Set by postParse when the processing marker appears in a response. retryNumber_ counts
   * consecutive responses that carry the marker and bounds the polling loop in sendGetMethod.
   */
  protected boolean needsRetry_;
  protected int retryNumber_;
  
  /**
   * Name of the form input configured for this step, and the value TagCallBack reads from it.
   * preSend resets both to null at the start of each call.
   */
  protected String httpKeyCsrfId_;
  protected String httpValCsrfId_;
  
  private static final String PROPERTY_KEY_USERNAME = "userid";
  private static final String PROPERTY_KEY_PASSWORD = "passwd";

  protected PublicLog publicLog_;
  /**
   * Static, so every instance shares one logger; each constructor reassigns it from
   * PackageDistributionTool.
   */
  protected static Logger logger__;
  protected Properties errMsgDef_;

  /**
   * Marker texts looked for in each response line. postParse compares targetWord4Parse_ with this
   * same literal, so if the field holds any other text, needsRetry_ is never set.
   */
  protected String targetWord4Error_ = "エラー内容：";
  protected String targetWord4Parse_ = "処理中です";


  protected final DateFormat df_ = new SimpleDateFormat(BACKUP_SUFFIX_FORMAT);

  /**
   * Only checkPhase uses this port; it ignores the configured destination port.
   */
  private static final String DEFAULT_PORT_NUMBER = "80";

  /**
   * Stands in as the detail text when an IOException carries no message after execute has used up
   * its resends.
   */
  protected static final String ERR_MSG_AUTH_ERROR = "通信環境もしくは，ID／パスワードを確認してください";


//IPV6アドレスについて
  protected static final int NUM_IPV6FIELD    = 8;     //フィールド数
  /**
   * 39 is eight 4-digit fields plus seven colons, the longest form complementIpv6Addr accepts
   * before normalizing.
   */
  protected static final int LEN_IPV6ADDR     = 39;    //正規化前アドレスの最大長さ
  protected static final int LEN_IPV6FIELD    = 4;     //IPv6のフィールド長さ
  /**
   * REG_IPV6 only matches the full eight-field form with no "::"; compressed input goes through
   * the split path instead.
   */
  protected static final String REG_IPV6      = "([0-9A-Fa-f]{1,4}:){7}[0-9a-fA-F]{1,4}";     //アドレスバリデーション用正規表現
  protected static final String REG_IPV6FIELD = "[0-9A-Fa-f]{1,4}";                          //フィールドバリデーション用正規表現
  protected static final String ZEROFILL      = "0000";   //ゼロフィルパターン
  protected static final String SPLIT_PATTERN = "::";     //圧縮部分のセパレータ

//IPv6の範囲外アドレス
  private static final int PREFIX_MULTICAST = 0xFF00;     //マルチキャスト指定
  private static final int PREFIX_LINKLOCAL = 0xFE80;     //リンクローカル(上位10ビット)
  private static final int BITMASK_MULTICAST  = 0xFF00;     //ビットマスク/マルチキャストアドレス
  private static final int BITMASK_LINKLOCAL  = 0xFFC0;     //ビットマスク/リンクローカルアドレス
  private static final String LOOPBACK_ADDR    = "0000:0000:0000:0000:0000:0000:0000:0001";     //ループバックアドレス
  protected static final String UNSPECIFIED_ADDR = "0000:0000:0000:0000:0000:0000:0000:0000";

  
  /**
   * execute gives up once its counter exceeds this, so one request is sent at most four times. I/O
   * failures and flagged responses share the same counter.
   */
  protected static final int RETRY_MAX = 3;
  
  /**
   * Resets every per-step flag and picks up the shared logger, the public log singleton and the
   * error-message table. All three must be set before any other method runs, because they are used
   * without null checks.
   */
  public Request(String name) {
    name_ = name;
    telNumber_ = null;
    password_ = null;
    hasError_ = false;
    continuable_ = false;
    skips_ = false;
    needsRetry_ = false;
    retryNumber_ = 0;
    
    logger__ = PackageDistributionTool.getLogger();
    publicLog_ = PublicLog.getInstance();
    errMsgDef_ = PackageDistributionTool.getErrorMessageDefinition();
  }
  
  /**
   * Runs one step: preSend, build requests, send each one in array order with resends, log and
   * parse the response, wait the configured delay, then postSend. telNumber_ and password_ are
   * stored first because request building and the Authorization header read them.
   */
  public int execute(HttpClient client, String telNumber, String password) {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Request(" + name_ + ")#execute() START!");
    }
    
    telNumber_ = telNumber;
    password_ = password;
    
    preSend(client);
    // A preSend failure (missing CSRF field, bad status, parse error) stops before any request is
    // built.
    if (hasError_) {
      return EXECUTE_NG_SERVER_ERROR;
    }
    
    HttpUriRequest[] requests = createHttpUriRequest();
    if (requests == null) {
      hasError_ = true;
      continuable_ = false;
    }
    // skips_ is checked before hasError_, so a step marked as skipped returns EXECUTE_OK with its
    // error cleared, even when building the request failed.
    if ( skips_ ) {
      hasError_ = false;
      skips_ = false;
      return EXECUTE_OK;
    }
    else if ( hasError_ ) {
      return EXECUTE_OK;
    }

    printExecutingMessage();
    HttpResponse response = null;
    
    int retryCounter = 0;
    // With several requests, one dot is printed per attempt and a newline is printed before each
    // return, so the console line is always closed.
    for (int i = 0; i < requests.length; i++) {
      if (requests.length > 1) {
        System.out.print(".");
      }
      
      // The client is checked inside the loop, so a null client fails on the first iteration,
      // before anything is sent.
      if (client == null) {
        hasError_ = true;
        continuable_ = false;
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.creation.instance"));
        errorMessage.append(" (HttpClient)");
        publicLog_.error(errorMessage.toString());
        logger__.error(errorMessage.toString());
        if (requests.length > 1) {
          System.out.println();
        }
        return EXECUTE_NG_CLIENT_ERROR;
      }
      
      try {
        response = client.execute(requests[i]);
      }
      catch (IOException ex) {
        // Each I/O failure uses one resend. After the fourth failure (counter 4 > 3) the step ends
        // with EXECUTE_NG_CLIENT_ERROR.
        retryCounter++;
        if (retryCounter > RETRY_MAX) {
          hasError_ = true;
          continuable_ = false;
          StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
          errorMessage.append(" (").append( (ex.getMessage() == null ? ERR_MSG_AUTH_ERROR : ex.getMessage())).append(")");
          publicLog_.error(errorMessage.toString());
          logger__.warn(errorMessage.toString());
          logger__.info(ex.toString());
          StackTraceElement st[] = ex.getStackTrace();
          for(int j=0; j<st.length; j++){
            logger__.info(st[j].toString());
          }
          if (requests.length > 1) {
            System.out.println();
          }
          return EXECUTE_NG_CLIENT_ERROR;
        }
        
        // Stepping i back makes the continue resend the same request after the three-second pause.
        i--;

        StringBuffer errorMessage = new StringBuffer("再送処理を行います");
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());
        logger__.info(ex.toString());

        delay(3000);
        continue;
      }
      
      // Besides logging, this parses the body, so hasError_ may now be set by an error marker or a
      // read failure.
      int statusCode = printHttpInformation(client, requests[i], response);

      // Because of short-circuit evaluation, the counter only advances when hasError_ is set. A
      // flagged response is resent with continuable_ true until the budget runs out; after that,
      // processing falls through with hasError_ still set.
      if (hasError_ && (++retryCounter <= RETRY_MAX)) {
        i--;
        hasError_ = false;
        continuable_ = true;

        StringBuffer errorMessage = new StringBuffer("再送処理を行います");
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());

        delay(3000);
        continue;
      }
      
      // Status classes come from integer division: 503 / 100 = 5 returns the server-error code and
      // leaves hasError_ untouched, while 404 / 100 = 4 sets hasError_ and returns the
      // client-error code. A 401 is also logged as an authentication failure.
      if (statusCode != HttpStatus.SC_OK) {
        int kind = statusCode / 100;
        if (kind == 5) {
          if (requests.length > 1) {
            System.out.println();
          }
          return EXECUTE_NG_SERVER_ERROR;
        }
        
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
          publicLog_.error("認証に失敗しました。");
          logger__.info("認証に失敗しました。");
        }
        
        hasError_ = true;
        continuable_ = false;
        return EXECUTE_NG_CLIENT_ERROR;
      }

      // The counter is reset after each 200 so every request in the array gets its own resend
      // budget.
      retryCounter = 0;
      delay(getDelay());
      postSend(client);
      // A continuable error is cleared once and the loop moves on. A non-continuable one stops the
      // remaining requests, yet execute still returns EXECUTE_OK.
      if (hasError_) {
        if (continuable_) {
          continuable_ = false;
        }
        else {
          break;
        }
      }
    }
    if (requests.length > 1) {
      System.out.println();
    }
    
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Request(" + name_ + ")#execute() END!");
    }
    return EXECUTE_OK;
  }
  
  protected String getDestinationIpAddress() {
    MyProperties myProperties = MyProperties.getInstance();
    return myProperties.getDestinationIpAddress();
  }

  protected String getDestinationPortNumber() {
    MyProperties myProperties = MyProperties.getInstance();
    return myProperties.getDestinationPortNumber();
  }

  protected String getHttpMethodStr() {
    MyProperties myProperties = MyProperties.getInstance();
    return myProperties.getHttpMethod(name_);
  }

  /**
   * The phase picks the first or second URI set. Any other phase, such as not yet checked or
   * illegal, yields null, which createHttpUriRequest and preSend report as a URI error.
   */
  protected String getUriStr() {
    MyProperties myProperties = MyProperties.getInstance();
    int version = myProperties.getPhase();
    switch(version){
      case MyProperties.PHASE1:
        return myProperties.getUri(name_);
      case MyProperties.PHASE2:
        return myProperties.getUri2(name_);
      default:
        return null;
    }
  }

  /**
   * Reads the per-step post-request delay in milliseconds, for example "1500" for 1.5 seconds. A
   * missing or empty value gives 0; a non-numeric one is logged and also gives 0.
   */
  public int getDelay() {
    MyProperties myProperties = MyProperties.getInstance();
    String targetStr = myProperties.getDelayAfterRequest(name_);
    
    int delay = 0;
    if (targetStr != null && !targetStr.isEmpty()) {
      try {
        delay = Integer.parseInt(targetStr);
      }
      catch (NumberFormatException ex) {
        StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
        message.append(" (").append(ex.getMessage()).append(")");
        publicLog_.error(message.toString());
        logger__.warn(message.toString());
        logger__.info(ex.toString());
      }
    }
    
    return delay;
  }

  /**
   * Adds each of the six headers whose configured value is non-empty, looking it up by lower-cased
   * name (for example "accept-language"), then adds Authorization last.
   */
  protected HttpUriRequest addHttpRequestHeader(HttpUriRequest request) {
    MyProperties myProperties = MyProperties.getInstance();
    String keywords[] = {
        HEADER_FIELD_ACCEPT,
        HEADER_FIELD_ACCEPT_LANGUAGE,
        HEADER_FIELD_ACCEPT_ENCODING,
        HEADER_FIELD_ACCEPT_CHARSET,
        HEADER_FIELD_KEEP_ALIVE,
        HEADER_FIELD_CACHE_CONTROL,
    };
    
    String headerField;
    for (int i = 0; i < keywords.length; i++) {
      headerField = myProperties.getHeaderField(keywords[i].toLowerCase());
      if (logger__.isEnabledFor(Level.DEBUG)) {
        logger__.debug("[" + i + "] " + keywords[i] + ": " + headerField);
      }
      if (headerField != null && !headerField.isEmpty()) {
        request.addHeader(keywords[i], headerField);
      }
    }
    
    request = setAuthorizationHeaderField(request);
    
    return request;
  }

  /**
   * Returns early when Authorization is already present, so calling this twice on one request
   * never adds a second header.
   */
  protected HttpUriRequest setAuthorizationHeaderField(HttpUriRequest request) {
    if (request.containsHeader(HEADER_FIELD_AUTHORIZATION)) {
      return request;
    }
    
    MyProperties myProperties = MyProperties.getInstance();
    String normalStr;
    String username = myProperties.getProperty(PROPERTY_KEY_USERNAME);
    String password = null;
    
    if (password_ != null 
          && !password_.isEmpty()
          && !name_.equals("entry")) {
      password = password_;
    }
    else {
      password = myProperties.getProperty(PROPERTY_KEY_PASSWORD);
    }
    // The header value is Base64 of "user:password"; for example "user:pw" encodes to
    // "dXNlcjpwdw==", giving "Basic dXNlcjpwdw==".
    normalStr = new StringBuffer(username).append(":").append(password).toString();
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("UserId&Password ---> " + username + ":****");
    }
    
    Base64 base64 = new Base64();
    byte[] encoded = base64.encode(normalStr.getBytes());
    String tmpStr = new String (encoded);
    String returnCode = System.getProperty("line.separator");
    String encodeStr = tmpStr;
    // Removes a trailing platform line separator from the encoded text if one is there, so the
    // header value is a single token.
    if(tmpStr.endsWith(returnCode)){
      encodeStr = tmpStr.substring(0,encoded.length - returnCode.length());
    }
    StringBuffer value = new StringBuffer("Basic");
    value.append(" ").append(encodeStr);
    request.addHeader(HEADER_FIELD_AUTHORIZATION, value.toString());
    
    return request;
  }

  /**
   * Returns a one-element array; the array length drives execute's loop and whether progress dots
   * are printed.
   */
  protected HttpUriRequest[] setRequestParameter(HttpUriRequest request) {
    HttpUriRequest[] requests = new HttpUriRequest[1];
    requests[0] = request;
    return requests;
  }
  
  /**
   * The method must match "GET", "POST" or "PUT" exactly, case included; anything else, such as
   * "get", returns null with hasError_ set.
   */
  protected HttpUriRequest createHttpUriRequestExactly(
      String method, String uri) {
    HttpUriRequest request = null;
    if (method.equals("GET")) {
      request = new HttpGet(uri);
    }
    else if (method.equals("POST")) {
      request = new HttpPost(uri);
    }
    else if (method.equals("PUT")) {
      request = new HttpPut(uri);
    }
    else {
      hasError_ = true;
      continuable_ = false;
      
      String errorMessage = errMsgDef_.getProperty("errmsg.request.method");
      publicLog_.error(errorMessage);
      logger__.warn(errorMessage);
    }
    return request;
  }
  
  /**
   * Validates the method first, then host, port and URI, and only then builds the request. Each
   * failure logs a message and returns null with hasError_ set.
   */
  protected HttpUriRequest[] createHttpUriRequest() {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Request("+name_+")#createHttpUriRequest() START!");
    }
    
    String httpMethodStr = getHttpMethodStr();
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("method = " + httpMethodStr);
    }
    if (httpMethodStr == null || httpMethodStr.isEmpty()) {
      hasError_ = true;
      continuable_ = false;
      
      String errorMessage = errMsgDef_.getProperty("errmsg.request.method");
      publicLog_.error(errorMessage);
      logger__.warn(errorMessage);
      
      return null;
    }
    HttpUriRequest request = null;
    
    String ipAddressStr = getDestinationIpAddress();
    String portNumberStr = getDestinationPortNumber();
    String uriStr = getUriStr();
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("ip-addres=" + ipAddressStr
          + ", portno=" + portNumberStr + ", uri=" + uriStr);
    }
    if (ipAddressStr == null || ipAddressStr.isEmpty()
        || portNumberStr == null || portNumberStr.isEmpty()
        || uriStr == null || uriStr.isEmpty()) {
      hasError_ = true;
      continuable_ = false;
      
      String errorMessage = errMsgDef_.getProperty("errmsg.request.uri");
      publicLog_.error(errorMessage);
      logger__.warn(errorMessage);
      
      return null;
    }

    StringBuffer completeUri = new StringBuffer("http://");
    completeUri.append(ipAddressStr).append(":").append(portNumberStr);
    completeUri.append(uriStr);
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("completeUri = " + completeUri.toString());
    }
    
    request = createHttpUriRequestExactly(httpMethodStr, completeUri.toString());
    if (request == null) {
      return null;
    }
    request = addHttpRequestHeader(request);
    
    // preConvert runs after the headers are set and before parameters are attached, and a failure
    // there abandons the request.
    preConvert(telNumber_);
    if (hasError_) {
      return null;
    }

    HttpUriRequest[] requests = setRequestParameter(request);
    
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Request(" + name_ + ")#createHttpUriRequest() END!");
    }
    
    return requests;
  }
  
  /**
   * Logs a summary of the request and response, parses the body, and returns the status code.
   * needsRetry_ still holds the previous response's result here, so while polling, the repeated
   * summaries are suppressed.
   */
  protected int printHttpInformation(HttpClient client, HttpUriRequest request, HttpResponse response) {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Request(" + name_ + ")#printHttpInformation() START!");
    }
    
    if (!needsRetry_) {
      publicLog_.log("[HTTP-Request]");
      logger__.info("[HTTP-Request]");
    }
  
    HttpParams params = client.getParams();
  
    String httpMethodStr = request.getMethod();
    String uriStr = request.getURI().getPath();
    String protocolVersion = params.getParameter("http.protocol.version").toString();
    StringBuffer requestLine = new StringBuffer(httpMethodStr);
    requestLine.append(" ").append(uriStr);
    requestLine.append(" ").append(protocolVersion);
    if (!needsRetry_) {
      publicLog_.log2(requestLine.toString());
      logger__.info(requestLine.toString());
    }
    
    String ipAddressStr = getDestinationIpAddress();
    String portNumberStr = getDestinationPortNumber();
    StringBuffer host = new StringBuffer(ipAddressStr);
    host.append(":").append(portNumberStr);
    if (!needsRetry_) {
      publicLog_.log2("Host: " + host.toString());
      logger__.info("Host: " + host.toString());
    }
    
    String userAgent = (String) params.getParameter(CoreProtocolPNames.USER_AGENT);
    if (!needsRetry_) {
      publicLog_.log2("User-Agent: " + userAgent);
      logger__.info("User-Agent: " + userAgent);
    }
    
    String authorization = request.getFirstHeader(HEADER_FIELD_AUTHORIZATION).getValue();
    // 資格情報はログに残さず認証方式のみ出力する
    String maskedAuthorization = authorization;
    // Keeps only the scheme and the space after it: "Basic dXNl..." is logged as "Basic ****", and
    // a value with no space becomes "****".
    if (authorization != null) {
      int schemeEnd = authorization.indexOf(' ');
      maskedAuthorization = (schemeEnd == -1 ? "" : authorization.substring(0, schemeEnd + 1)) + "****";
    }
    if (!needsRetry_) {
      publicLog_.log2("Authorization: " + maskedAuthorization);
      logger__.info("Authorization: " + maskedAuthorization);
    }
    
    String contentType = getContentType(request);
    // Content lines are logged only for a non-zero length; a GET gives 0 from getContentLength,
    // while an entity of unknown length reports -1 and is still logged.
    String contentLength = Long.toString(getContentLength(request));
    if (!contentLength.equals("0") && !needsRetry_) {
       publicLog_.log2("Content-Type: " + contentType);
       logger__.info("Content-Type: " + contentType);

       publicLog_.log2("Content-Length: " + contentLength);
       logger__.info("Content-Length: " + contentLength);
    }
    
    if (!needsRetry_) {
      publicLog_.log("[HTTP-Response]");
      logger__.info("[HTTP-Response]");
    }

    if (!needsRetry_) {
      publicLog_.log2(response.getStatusLine().toString());
      logger__.info(response.getStatusLine().toString());
    }

    InputStream in = null;
    HttpEntity entity = response.getEntity();
    try {
      // With no entity, the body is not parsed, so needsRetry_ and the error marker state keep
      // their previous values.
      if (entity != null) {
        in = entity.getContent();
        parseHttpResponseBody(in);
      }
    }
    catch (IOException ex) {
      hasError_ = true;
      continuable_ = false;
      
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
    }
    catch (IllegalStateException ex) {
      hasError_ = true;
      continuable_ = false;
      
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      
      for(StackTraceElement st: ex.getStackTrace()){
          logger__.info(st.toString());
      }
    }
    finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ex) {
        hasError_ = true;
        continuable_ = false;
        
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
        errorMessage.append(" (").append(ex.getMessage()).append(")");
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());
      }
    }

    if (!needsRetry_) {
      publicLog_.log("");
      logger__.info("");
    }

    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Request(" + name_ + ")#printHttpInformation() END!");
    }

    // The status code is returned even when parsing set hasError_; execute checks the flag and the
    // code separately.
    return response.getStatusLine().getStatusCode(); 
  }
  
  /**
   * Runs for each start-less tag while the HTML is parsed. When an input's name equals
   * httpKeyCsrfId_, its value is stored, so with several matches the last one wins. While
   * httpKeyCsrfId_ is null, no input matches.
   */
  private class TagCallBack extends HTMLEditorKit.ParserCallback{

    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos){
      if(tag.equals(HTML.Tag.INPUT)){
        String name = (String)attr.getAttribute(HTML.Attribute.NAME);
        logger__.debug("handleSimpleTag : key=" + name);
        if((name != null) && name.equals(httpKeyCsrfId_)){
          httpValCsrfId_ = (String)attr.getAttribute(HTML.Attribute.VALUE);
          logger__.debug("handleSimpleTag : val=" + httpValCsrfId_);
        }
      }
    }
  }
  
  /**
   * Reads the whole body line by line with the platform default charset and remembers the first
   * line that contains each marker, along with the marker's index, then lets postParse decide. A
   * read failure returns before postParse, so the retry state is left unchanged.
   */
  protected void parseHttpResponseBody(InputStream in) {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Request(" + name_ + ")#parseHttpResponseBody() START!");
    }
    
    String lineStr = null;
    
    String errorLineStr = null;
    String targetLineStr = null;
    int errorPosition = -1;
    int targetPosition = -1;
    
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      lineStr = reader.readLine();
      while  (lineStr != null) {
        if (logger__.isEnabledFor(Level.TRACE)) {
          logger__.trace(lineStr);
        }
        // Once a marker is found, its index is no longer -1 and later lines are not searched for
        // it again.
        if (errorPosition == -1) {
          errorPosition = lineStr.indexOf(targetWord4Error_);
          if (errorPosition != -1) {
            errorLineStr = lineStr;
          }
        }
        if (targetPosition == -1) {
          targetPosition = lineStr.indexOf(targetWord4Parse_);
          if (targetPosition != -1) {
            targetLineStr = lineStr;
          }
        }
        
        lineStr = reader.readLine();
      }
      if (logger__.isEnabledFor(Level.TRACE)) {
        logger__.trace(lineStr);
      }
    } catch (IOException ex) {
      hasError_ = true;
      continuable_ = false;
      
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      return;
    }
    catch (Exception ex) {
      hasError_ = true;
      continuable_ = false;

      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());

      for(StackTraceElement st: ex.getStackTrace()){
          logger__.info(st.toString());
      }

      return;
    }
    finally {
      try {
        reader.close();
      } catch (IOException ex) {
        hasError_ = true;
        continuable_ = false;
        
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
        errorMessage.append(" (").append(ex.getMessage()).append(")");
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());
      }
    }
    
    postParse(errorLineStr, errorPosition, targetLineStr, targetPosition);
    
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Request(" + name_ + ")#parseHttpResponseBody() END!");
    }
  }
  
  /**
   * An error marker fails the step and logs the text before the first '<': "Err: x<br>" logs "Err:
   * x". The processing marker sets needsRetry_ and increments retryNumber_; any other response
   * resets both.
   */
  protected void postParse(String errorLineStr,
          int errorPosition,
          String targetLineStr,
          int targetPosition) {
    if (errorPosition != -1) {
      hasError_ = true;
      continuable_ = false;
      
      String errorMessage = errMsgDef_.getProperty("errmsg.execution");
      publicLog_.error(errorMessage);
      logger__.warn(errorMessage);

      int tagPosition = errorLineStr.indexOf("<");
      if(tagPosition == -1){
        publicLog_.error(errorLineStr);
        logger__.warn(errorLineStr);
      }
      else{
        publicLog_.error(errorLineStr.substring(0,tagPosition));
        logger__.warn(errorLineStr.substring(0,tagPosition));
      }
    }
    
    if (targetWord4Parse_.equals("処理中です")
        && targetPosition != -1) {
      needsRetry_ = true;
      retryNumber_++;
    }
    else {
      needsRetry_ = false;
      retryNumber_ = 0;
    }
  }
  /**
   * Only POST and PUT requests can carry an entity, so a GET gives a null type here and a length
   * of 0 in getContentLength.
   */
  protected String getContentType(HttpUriRequest request) {
    String contentType = null;
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      if (entity != null) {
        Header header = entity.getContentType();
        if (header != null) {
          contentType = header.getValue();
        }
      }
    }
    return contentType;
  }
  
  protected long getContentLength(HttpUriRequest request) {
    long length = 0L;
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      if (entity != null) {
        length = entity.getContentLength();
      }
    }
    return length;
  }
  
  public String getName() {
    return name_;
  }
  
  public boolean hasError() {
    return hasError_;
  }
  
  public boolean continuable() {
    return continuable_;
  }
  
  /**
   * Pauses for the given milliseconds; if interrupted, the interruption is logged and the method
   * returns early.
   */
  public void delay(int time){
    try {
      Thread.sleep(time);
    }
    catch (InterruptedException ex) {
      StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      message.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(message.toString());
      logger__.warn(message.toString());
      for(StackTraceElement st: ex.getStackTrace()){
        logger__.info(st.toString());
      }
    }
  }
  
  public boolean needsRetry() {
    return needsRetry_;
  }
  
  public int getRetryNumber() {
    return retryNumber_;
  }
  
  /**
   * Same phase rule as getUriStr, but for the paired URI that postSend and finalize poll.
   */
  protected String getPairUriStr() {
    MyProperties myProperties = MyProperties.getInstance();
    int version = myProperties.getPhase();
    switch(version){
      case MyProperties.PHASE1:
      return myProperties.getPairUri(name_);
      case MyProperties.PHASE2:
      return myProperties.getPairUri2(name_);
      default:
      return null;
    }
  }
  
  protected void postSend(HttpClient client) {
    sendGetMethod(client);
  }
  /**
   * Only in phase 2, and only when a CSRF field name is configured for the step, this fetches the
   * step URI with GET, requires status 200 and reads the field's value from the HTML. Failures
   * here set hasError_ but leave continuable_ as it was.
   */
  protected void preSend(HttpClient client) {
    httpKeyCsrfId_ = null;
    httpValCsrfId_ = null;
    MyProperties myProperties = MyProperties.getInstance();
    int version = myProperties.getPhase();
    // Phase 1 and the unchecked phase skip the token step with both CSRF fields still null.
    if(version == MyProperties.PHASE_NOT_CHECK || version == MyProperties.PHASE1){
      logger__.debug("preSend : version = " + Integer.toString(version));
      return;
    }

    httpKeyCsrfId_ = myProperties.getHttpCsrfid(name_);
    if(httpKeyCsrfId_ == null){
      logger__.debug("preSend : httpKeyCsrfId_ = null.");
      return;
    }
    // An empty field name is a configuration error, whereas a null one means the step needs no
    // token.
    if(httpKeyCsrfId_.isEmpty()){
      hasError_ = true;
      String errorMessage = errMsgDef_.getProperty("errmsg.request.csrfid");
      logger__.info(errorMessage);
      publicLog_.error(errorMessage);
      return;
    }

    String uriStr = getUriStr();
    logger__.debug("preSend : getUriStr = " + uriStr);

    if(uriStr == null || uriStr.isEmpty()){
      hasError_ = true;
      String errorMessage = errMsgDef_.getProperty("errmsg.request.uri");
      logger__.info(errorMessage);
      publicLog_.error(errorMessage);
      return;
    }

    HttpResponse response = sendGetMethod(client, uriStr);
    if(response == null){
      hasError_ = true;
      String errorMessage = errMsgDef_.getProperty("errmsg.io.net");
      logger__.warn(errorMessage);
      publicLog_.error(errorMessage);
      return;
    }

    HttpEntity entity = null;
    int statusCode = response.getStatusLine().getStatusCode();
    if (statusCode != HttpStatus.SC_OK){
      hasError_ = true;
      String errorMessage = errMsgDef_.getProperty("errmsg.request.http.status");
      logger__.warn(errorMessage);
      publicLog_.error(errorMessage);
      return;
    }

    entity = response.getEntity();
    try{
      if(entity != null){
        logger__.debug("preSend : parser start.");
        ParserDelegator parser = new ParserDelegator();
        HTMLEditorKit.ParserCallback callback = new TagCallBack();
        InputStream instream = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        // The last argument tells the parser to ignore charset declarations in the page; the value
        // is collected by TagCallBack through httpValCsrfId_.
        parser.parse(reader, callback, true);
        logger__.debug("preSend : httpKeyCsrfId_: " + httpKeyCsrfId_ + " httpValCsrfId_ : " + httpValCsrfId_);
      }
      else{
        hasError_ = true;
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());
      }
    }
    catch (Exception ex) {
      hasError_ = true;
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      logger__.info(ex.toString());
      for(StackTraceElement st: ex.getStackTrace()){
        logger__.info(st.toString());
      }
    }
  }
  
  /**
   * An overload that takes arguments, not Object.finalize(). It stores the password for the
   * Authorization header and sends the paired GET.
   */
  public void finalize(HttpClient client, String password){
    password_ = password;
    sendGetMethod(client);
  }

  protected void preConvert(String telNumber) {
    /* Do Nothing */
  }
  
  /**
   * Builds "<getJapaneseName()> + suffix" and writes it to the public log, the logger and the
   * console.
   */
  protected void printExecutingMessage() {
    StringBuffer buf = new StringBuffer(getJapaneseName());
    buf.append("を実行中です。");
    publicLog_.log(buf.toString());
    logger__.info(buf.toString());
    System.out.println(buf.toString());
  }
  protected String getJapaneseName() {
    return name_;
  }
  /**
   * Resets the per-run flags but keeps password_ and the CSRF fields; preSend resets the CSRF
   * fields on its next call.
   */
  public void clear() {
    telNumber_ = null;
    hasError_ = false;
    skips_ = false;
    continuable_ = false;
    needsRetry_ = false;
    retryNumber_ = 0;
  }
  public boolean validate(String telNumber) {
    return true;
  }
  
  /**
   * Polls the paired URI with GET. A missing pair URI is only logged at info level and is not
   * treated as an error. Both retry settings must parse, and a missing one also fails, since
   * Integer.parseInt throws NumberFormatException on null.
   */
  protected void sendGetMethod(HttpClient client) {
    String ipAddressStr = getDestinationIpAddress();
    String portNumberStr = getDestinationPortNumber();
    String pairUriStr = getPairUriStr();
    if (pairUriStr == null || pairUriStr.isEmpty()) {
      String errorMessage = errMsgDef_.getProperty("errmsg.request.uri");
      logger__.info(errorMessage);
      return;
    }

    StringBuffer completeUri = new StringBuffer("http://");
    completeUri.append(ipAddressStr).append(":").append(portNumberStr);
    completeUri.append(pairUriStr);
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("completeUri = " + completeUri.toString());
    }
    
    MyProperties myProperties = MyProperties.getInstance();
    String maxRetryCountStr = myProperties.getMaxRetryCount(name_);
    String retryCyclicTimesStr = myProperties.getRetryCyclicTimes(name_);
    int maxRetryCount = 0;
    int retryCyclicTimes = 0;
    try {
      maxRetryCount = Integer.parseInt(maxRetryCountStr);
      retryCyclicTimes = Integer.parseInt(retryCyclicTimesStr);
     }
    catch (NumberFormatException ex) {
      hasError_ = true;
      continuable_ = false;
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      return;
    }
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("[" + name_ + "] MaxCount:" + maxRetryCount + ", CyclicTimes:" + retryCyclicTimes);
    }
    
    HttpUriRequest request = createHttpUriRequestExactly("GET", completeUri.toString());
    if (request == null) {
      return;
    }
    request = addHttpRequestHeader(request);
    
    HttpResponse response = null;
    // Cleared so the first pass sends without sleeping and the count starts fresh for this poll.
    needsRetry_ = false;
    retryNumber_ = 0;
    try {
      boolean hasWritten = false;
      do {
        if (needsRetry_) {
          System.out.print(".");
          hasWritten = true;
          Thread.sleep(retryCyclicTimes);
        }
        
        response = client.execute(request);
        // printHttpInformation reaches postParse, which updates needsRetry_ and retryNumber_ and
        // so controls the loop. With a max of 3 and the marker in every response, the counts go 1,
        // 2, 3, 4 and the loop stops after four sends.
        printHttpInformation(client, request, response);
        
        if (request.getMethod().equals("POST")) {
          break;
        }
        if (logger__.isEnabledFor(Level.DEBUG)) {
          logger__.debug("needsRetry: " + needsRetry_ + " (" + retryNumber_ + ")");
        }
      } while (needsRetry_ && retryNumber_ <= maxRetryCount);
      
      if (hasWritten) {
        System.out.println();
      }
    }
    catch (InterruptedException ex) {
      hasError_ = true;
      continuable_ = false;

      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      logger__.info(ex.toString());
      for(StackTraceElement st: ex.getStackTrace()){
        logger__.info(st.toString());
      }
    }
    catch (IOException ex) {
      hasError_ = true;
      continuable_ = false;

      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      logger__.info(ex.toString());
      for(StackTraceElement st: ex.getStackTrace()){
        logger__.info(st.toString());
      }
    }
  }

  /*
   * バージョンチェック処理
   * 機能：サーバー側のバージョンを判断する
   * 引数：なし
   * 返値：判定バージョン(1,2)、判定できない場合は255
   * 仕様：ステータスコード404を検出した場合は旧バージョン(version1)を返す
   *       ステータスコード200を検出した場合は最新バージョン(version2)を返す
   */
   public int checkPhase(){
    // Returns the stored phase unless it is still unchecked. Otherwise it stores ILLEGAL_PHASE
    // before probing, so any early return or failure leaves the phase illegal.
    MyProperties myProperties = MyProperties.getInstance();
    int version = myProperties.getPhase();

    if(version != MyProperties.PHASE_NOT_CHECK){
      return version;
    }

    HttpResponse res;

    String lanIp;
    String destUri;
    String uriStr = null;

    lanIp = myProperties.getLanSideIpAddress();
    destUri = myProperties.getPhaseCheckUri();
    version = MyProperties.ILLEGAL_PHASE;
    myProperties.setPhase(version);
    if (lanIp == null || destUri == null){
      return version;
    }else{
      if (lanIp.length() == 0 || destUri.length() == 0){
        return version;
      }
    }

    // The probe goes to the LAN-side address on port 80, with a slash between the port and the
    // configured path.
    uriStr = "http://"
              + lanIp
              + ":"
              + DEFAULT_PORT_NUMBER
              + "/"
              + destUri;

    HttpClient client = new DefaultHttpClient();

    //リクエスト生成
    HttpUriRequest get = new HttpGet(uriStr);
    // The probe carries the same Basic credentials as the normal requests, so a 401 shows up as an
    // authentication failure rather than a phase result.
    HttpUriRequest tmp = setAuthorizationHeaderField(get);

    if (client == null) {
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.creation.instance"));
      errorMessage.append(" (HttpClient)");
      publicLog_.error(errorMessage.toString());
      logger__.error(errorMessage.toString());
      version = MyProperties.ILLEGAL_PHASE;
      myProperties.setPhase(version);
      return version;
    }
    
      try {

        //GETメソッドでリクエストを送る
        res = client.execute(tmp);  
        
        //ステータスコード取得
        switch(res.getStatusLine().getStatusCode()){
          // 200 means the probe path exists, giving PHASE2; 404 means it does not, giving PHASE1.
          // Any other status fails the check and leaves the phase illegal.
          case HttpStatus.SC_OK:
            version = MyProperties.PHASE2;
            myProperties.setPhase(version);
            break;
          case HttpStatus.SC_NOT_FOUND:
            version = MyProperties.PHASE1;
            myProperties.setPhase(version);
            break;
          case HttpStatus.SC_UNAUTHORIZED:
            hasError_ = true;
            continuable_ = false;
            publicLog_.error("認証に失敗しました。");
            logger__.info("認証に失敗しました。");
            version = MyProperties.ILLEGAL_PHASE;
            myProperties.setPhase(version);
            break;
          default:
            hasError_ = true;
            continuable_ = false;
            StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.request.phasecheck"));
            errorMessage.append("StatusCode:" + res.getStatusLine().getStatusCode() + " (PhaseCheck)");
            logger__.error(errorMessage.toString());
            version = MyProperties.ILLEGAL_PHASE;
            myProperties.setPhase(version);
            break;
        }

      } catch (ClientProtocolException e) {
        hasError_ = true;
        continuable_ = false;
 
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.request.phasecheck"));
        errorMessage.append(" (PhaseCheck)");
        logger__.error(errorMessage.toString());
        version = MyProperties.ILLEGAL_PHASE;
        myProperties.setPhase(version);

      } catch (IOException e) {
        hasError_ = true;
        continuable_ = false;
 
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
        errorMessage.append(" (PhaseCheck)");
        publicLog_.error(errorMessage.toString());
        logger__.error(errorMessage.toString());
        version = MyProperties.ILLEGAL_PHASE;
        myProperties.setPhase(version);

      }finally{
        //接続ソケットのクリーンアップ
        ClientConnectionManager connManager = client.getConnectionManager();
        // The client is created here only for the probe, so its connection manager is shut down
        // after every outcome.
        if (connManager != null) {
          connManager.closeExpiredConnections();
          connManager.shutdown();
          connManager = null;
          client = null;
        }
      }

    return version;
    
  }

  /*
   * IPV6フィールド補完
   * 機能：IPv6アドレスを正規化する(圧縮部分の展開とゼロフィル)
   * 引数：IPv6アドレス
   * 返値：文字列補完されたアドレス、不正なアドレスの場合はnull
   */
  protected String complementIpv6Addr(String ipv6addr){

    // Normalizes an IPv6 text address to eight 4-digit fields, or returns null. The input is
    // trimmed, limited to 39 characters and may contain at most one "::".
    String ipv6field[];
    String tmpString = "";
    Integer result;
    StringBuffer tmpBuffer = new StringBuffer(LEN_IPV6ADDR + 1);
    
    //IPアドレスがヌルチェック
    if((ipv6addr == null) || (ipv6addr.isEmpty())){
     // Null or empty input is rejected before trimming.
     return null;
    }

    String ipv6TrimAddr = ipv6addr.trim();

    //IPv6アドレスの長さチェック
    if(ipv6TrimAddr.length() > LEN_IPV6ADDR){
      return null;
    }

    //アドレス中の圧縮部分の検出
    result = 0;     //圧縮カウント初期化
    // indexOf restarts one character after each hit, so ":::" is counted as two "::" and rejected
    // by the default case.
    Integer posPattern = 0;          //サーチ開始位置設定
    Integer tmp = 0;

    while(posPattern != -1){
      tmp = ipv6TrimAddr.indexOf(SPLIT_PATTERN,posPattern);
      posPattern = tmp;
      if(posPattern != -1){
        result++;
        posPattern++;
      }
    }

    //アドレスの正規化(圧縮部分の展開)
    switch(result){
      //圧縮部分なしの場合      
      case 0:
        //バリデーションチェック
        if(!(ipv6TrimAddr.matches(REG_IPV6))){
          // Without "::", the address must already have eight fields of one to four hex digits
          // each; only zero-padding remains to be done.
          return null;
        }
        //各フィールドを":"で分割
        ipv6field = ipv6TrimAddr.split(":",-1);

        if((ipv6field.length) != NUM_IPV6FIELD){
          return null;
        }   

        //各フィールドのゼロフィル処理
        tmpString = completeIpv6Field(ipv6field);
        if(tmpString != null){
          return tmpString;
        }else{
          return null;
        }
        
        
      //圧縮部分が存在した場合
      case 1:
        //IPアドレスの分割
        String[] ipaddrArray = ipv6TrimAddr.split(SPLIT_PATTERN,-1);

        //ローカル変数定義
        int tmpLength = 0;
        // Splitting "fe80::1" on "::" gives "fe80" and "1". The two sides hold two fields, so six
        // zero fields are filled in, giving fe80:0000:0000:0000:0000:0000:0000:0001.
        String[] ipv6field1 = new String[0];
        String[] ipv6field2 = new String[0];

        //圧縮フィールドの検出
        if(ipaddrArray[1].length() != 0){
          // A leading "::" leaves no left part: "::1" gives seven zero fields followed by 0001. A
          // trailing "::" leaves no right part: "1::" gives 0001 followed by seven zero fields.
          if(ipv6TrimAddr.indexOf(SPLIT_PATTERN) != 0){ //"::"を含んでも先頭部分以外に存在する
            ipv6field1 = ipaddrArray[0].split(":",-1);
            ipv6field2 = ipaddrArray[1].split(":",-1);
            tmpLength = ipv6field1.length
                      + ipv6field2.length;
          }else{                                        //"::"が先頭部分に存在する
            ipv6field1 = null;
            ipv6field2 = ipaddrArray[1].split(":",-1);
            tmpLength = ipv6field2.length;
          }
        }else{
          ipv6field1 = ipaddrArray[0].split(":",-1);
          ipv6field2 = null;
          tmpLength = ipv6field1.length;
        }

        //正規化したアドレスの長さをチェック
        if(tmpLength > NUM_IPV6FIELD-1){
          // At least one field must be compressed, so seven explicit fields is the most allowed.
          return null;
        }

        //直結アドレスの有無をチェック
        if(ipv6field1 != null){
          tmpString = completeIpv6Field(ipv6field1);
          if(tmpString != null){
            tmpBuffer.append(tmpString + ":");
          }else{
            return null;
          }
        }
        //圧縮されたフィールドをゼロフィル
        for(int i=0; i< (NUM_IPV6FIELD - tmpLength) ; i++){
          // Writes the missing zero fields with colons only between them; the colons joining them
          // to the explicit parts are added with those parts.
          tmpBuffer.append(ZEROFILL);
          if(i != (NUM_IPV6FIELD - tmpLength - 1)){
            tmpBuffer.append(":");
          }
        }

        //直結アドレスの有無をチェック
        if(ipv6field2 != null){
          tmpString = completeIpv6Field(ipv6field2);
          if(tmpString != null){
            tmpBuffer.append(":"+tmpString);
          }else{
            return null;
          }
        }

        return tmpBuffer.toString();

      //圧縮部分が二箇所以上の場合
      default:        
        return null;
    }

  }

  /*
   * IPV6フィールドゼロフィル
   * 機能：各フィールドをゼロフィルして":"で連結する
   * 引数：IPv6アドレスのフィールド配列
   * 返値：ゼロフィルされたアドレス文字列、不正なフィールドを含む場合はnull
   */
  private static String completeIpv6Field(String[] str){
    // Zero-pads every token to four hex digits and joins the tokens with colons, so "a" becomes
    // "000a". An empty or non-hex token makes the whole result null, which is why a bare "::" is
    // rejected.
    StringBuffer tmpBuffer = new StringBuffer();    //補完処理用のバッファ
    Integer tmp;                    //ゼロフィル用カウンタ
    int i;                          //アドレスフィールドカウンタ
    int j;                          //ゼロフィル用カウンタ

    //フィールド定義内の個数チェック
    if(str.length > NUM_IPV6FIELD){
      return null;
    }

    //各フィールドに対してゼロフィル処理
    for(i=0; i<str.length; i++){
      //アドレストークン検証
      if(!(str[i].matches(REG_IPV6FIELD))){
        // Empty tokens, such as those from ":1" or "1:", fail this 1-to-4-hex-digit pattern.
        return null;
      }
     
      //ゼロフィル
      if(str[i].length() < LEN_IPV6FIELD){
        tmp = (LEN_IPV6FIELD - str[i].length());   //ゼロフィル数算出
        for(j=0; j<tmp; j++){
          tmpBuffer.append("0");
        }
      }
      tmpBuffer.append(str[i]); 
     
      //フィールド繋ぎ目にセパレータを付加
      if(i < (str.length - 1)){
        tmpBuffer.append(":");
      }
    }

    return tmpBuffer.toString();
  }
   
  /*
   * IPv6アドレス検証
   * 機能：IPv6アドレスを検証する
   * 引数：IPv6アドレス
   * 返値：ture:正規なIPv6アドレス/false:不正なIPv6アドレス
   * 仕様：正規化されたIPv6アドレスを検証する
   */
  protected boolean checkValidIpv6Addr(String str){

    // Accepts a normalizable IPv6 address unless its first field is multicast or link-local, or
    // the whole address is the loopback.
    String ipv6Split[]; //分割したアドレスフィールド
    String ipv6addr;

    //正規化されたIPv6アドレスの取得
    ipv6addr = complementIpv6Addr(str);

    if(ipv6addr != null){
      //セパレータによる分割
      ipv6Split = ipv6addr.split(":",NUM_IPV6FIELD);

      //第一フィールドの取得(マルチキャスト・リンクローカルの検出に使用)
      int tmp = Integer.parseInt(ipv6Split[0],16);

      //各検出用のビットマスク
      int s1 = tmp & BITMASK_MULTICAST;
      // For "fe80::1", the first field parses to 0xFE80, and 0xFE80 & 0xFFC0 = 0xFE80, so the
      // address is rejected as link-local.
      int s2 = tmp & BITMASK_LINKLOCAL;
      boolean s3 = ipv6addr.equals(LOOPBACK_ADDR);

      //マルチキャスト・リンクローカル・ループバックアドレス以外で妥当性判定
      if((s1 != PREFIX_MULTICAST) && (s2 != PREFIX_LINKLOCAL) && !s3){
        return true;
      }
    }
    return false;
  }

    /*
       * メールアドレス検証
       * 機能：メールアドレスを検証する
       * 引数：メールアドレス
       * 返値：ture:正規メールアドレス/false:不正なメールアドレス
       */

      protected boolean checkValidMailAddr(String str){
        // The trimmed text needs a local part of 1 to 65 characters that does not end in a dot, an
        // "@", and a domain of 1 to 65 characters ending in a letter or digit. "a@b" passes,
        // "a.@b" fails, and no dot is required in the domain.
        String regMailAddr ="^[a-zA-Z0-9._\\-]{0,64}[a-zA-Z0-9_\\-]@[a-zA-Z0-9._\\-]{0,64}[a-zA-Z0-9]$";
        Pattern pattern = Pattern.compile(regMailAddr);
        Matcher matchMailAddr = pattern.matcher(str.trim());
        
        if(!matchMailAddr.matches()){
            return false;
        }
        else{
          return true;
        }
      }
   
  /**
   * Sends the step URI with GET and returns the raw response with its body unread, for preSend to
   * parse. On a settings, build or I/O failure it sets hasError_ and returns null.
   */
  protected HttpResponse sendGetMethod(HttpClient client, String uriStr) {
    String ipAddressStr = getDestinationIpAddress();
    String portNumberStr = getDestinationPortNumber();
   
    StringBuffer completeUri = new StringBuffer("http://");
    completeUri.append(ipAddressStr).append(":").append(portNumberStr);
    completeUri.append(uriStr);
    logger__.debug("completeUri = " + completeUri.toString());
    
    MyProperties myProperties = MyProperties.getInstance();
    String maxRetryCountStr = myProperties.getMaxRetryCount(name_);
    String retryCyclicTimesStr = myProperties.getRetryCyclicTimes(name_);
    int maxRetryCount = 0;
    int retryCyclicTimes = 0;
    
    try {
      maxRetryCount = Integer.parseInt(maxRetryCountStr);
      retryCyclicTimes = Integer.parseInt(retryCyclicTimesStr);
    } catch (NumberFormatException ex) {
      hasError_ = true;
      continuable_ = false;
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      return null;
    }
    logger__.debug("[" + name_ + "] MaxCount:" + maxRetryCount + ", CyclicTimes:" + retryCyclicTimes);
    
    HttpUriRequest request = createHttpUriRequestExactly("GET", completeUri.toString());
    if (request == null) {
      hasError_ = true;
      continuable_ = false;
      
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      return null;
    }
    request = addHttpRequestHeader(request);
    
    HttpResponse response = null;
    // Nothing in the loop below calls printHttpInformation, so needsRetry_ stays false and the GET
    // is sent exactly once.
    needsRetry_ = false;
    retryNumber_ = 0;
    try {
      boolean hasWritten = false;
      do {
        if (needsRetry_) {
          System.out.print(".");
          hasWritten = true;
          Thread.sleep(retryCyclicTimes);
        }
        
        response = client.execute(request);
        if (request.getMethod().equals("POST")) {
          break;
        }
        logger__.debug("needsRetry: " + needsRetry_ + " (" + retryNumber_ + ")");
      } while (needsRetry_ && retryNumber_ <= maxRetryCount);
      
      if (hasWritten) {
        System.out.println();
      }
    }
    catch (InterruptedException ex) {
      hasError_ = true;
      continuable_ = false;
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      logger__.info(ex.toString());
      for(StackTraceElement st: ex.getStackTrace()){
          logger__.info(st.toString());
      }
      return null;
    }  
    
    catch (IOException ex) {
      hasError_ = true;
      continuable_ = false;
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.net"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
  	  logger__.info(ex.toString());
      for(StackTraceElement st: ex.getStackTrace()){
          logger__.info(st.toString());
      }
      return null;
    }
    
    return response;
  }
}
