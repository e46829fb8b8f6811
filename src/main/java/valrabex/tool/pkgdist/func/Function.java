/*
 * Runs one command kind end to end. execute() checks, in order, the options, the common password,
 * the phone list, the request list, the phase and the command allow-list, and each failure is
 * logged and ends the run. createRequests() builds Request objects by reflection.
 * executeRequests() validates every request against every number, runs the requests per number
 * over HttpClient instances that share a connection manager, then waits on each firmware timer and
 * finalizes. Errors collect in hasError_, which callers read through hasError().
 */
package valrabex.tool.pkgdist.func;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import valrabex.tool.pkgdist.MyProperties;
import valrabex.tool.pkgdist.PackageDistributionTool;
import valrabex.tool.pkgdist.PublicLog;
import valrabex.tool.pkgdist.option.CommandOptionManager;
import valrabex.tool.pkgdist.request.Request;

public class Function {
  /**
   * Kind number used to validate options, pick the request list, look up the description and match
   * the allow-list entry.
   */
  private final int kindNumber_;
  private final String name_;
  /**
   * Starts false and is only ever set to true here, so one failure anywhere marks the whole run as
   * failed.
   */
  private boolean hasError_;
  /**
   * Per-number flag set by getPasswordByTelNumber when an entry exists but is malformed;
   * executeRequests clears it after reporting.
   */
  private boolean passwordError_;
  private final Properties errMsgDef_;
  private final PublicLog publicLog_;
  /**
   * Static, so it is shared by all instances and reassigned by every constructor.
   */
  private static Logger logger__;


  /**
   * コンストラクタ
   */
  public Function() {
    this(-1);
  }


  /**
   * コンストラクタ
   *
   * @param kindNumber 種別を表す一意な番号
   */
  public Function(int kindNumber) {
    // Default name is derived from the number, e.g. kind 3 gives "Function-Number: 3".
    this(kindNumber, "Function-Number: " + kindNumber);
  }


  /**
   * コンストラクタ
   *
   * @param kindNumber  種別を表す一意な番号
   * @param name 種別の名称
   */
  public Function(int kindNumber, String name) {
    this.kindNumber_ = kindNumber;
    this.name_ = name;
    this.hasError_ = false;
    this.passwordError_ = false;
    this.errMsgDef_ = PackageDistributionTool.getErrorMessageDefinition();

    logger__ = PackageDistributionTool.getLogger();
    publicLog_ = PublicLog.getInstance();
  }


  /**
   * コマンドラインオプションで指定された種別を処理する。<br />
   */
  public void execute() {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Function#execute() START!");
    }

    /*** コマンドラインオプション関連チェック ***/
    // コマンドオプションを取得
    CommandOptionManager optionManager = CommandOptionManager.getInstance();
    int kindNumber = this.getKindNumber();

    // コマンドラインオプションのチェック
    boolean result = optionManager.validate(kindNumber);
    // Usage text is printed before the error message; in this class printUsageMessage() does
    // nothing.
    if (!result) {
      this.printUsageMessage();
      String message = errMsgDef_.getProperty("errmsg.args.invalid");
      publicLog_.error(message);
      logger__.error(message);

      this.recordError();
      return;
    }


    /*** プロパティファイル関連チェック ***/
    // プロパティ(共通パスワード)を取得
    MyProperties myProperties = MyProperties.getInstance();
    String password = myProperties.getProperty("passwd");

    // The common password must pass the same two-pattern check that per-number passwords pass.
    if (!this.validatePassword(password)) { 
      String message = errMsgDef_.getProperty("errmsg.property.passwd");
      publicLog_.error(message);
      logger__.error(message);

      if (logger__.isEnabledFor(Level.DEBUG)) {
        logger__.debug("Common-password is invalid.");
      }

      this.recordError();
      return;
    }

    // プロパティ(電話番号)を取得
    List<String> telList = myProperties.getTelList();

    // A null or empty list stops the run, because there would be no target to send requests to.
    if (telList == null || telList.isEmpty()) {
      String message = errMsgDef_.getProperty("errmsg.property.tel");
      publicLog_.error(message);
      logger__.error(message);

      this.recordError();
      return;
    }


    // プロキシサーバを使用しない。
    ProxySelector.setDefault(null);


    // プロパティからrequestリスト取得と各requestインスタンス生成
    Request[] requests = this.createRequests(kindNumber);
    // createRequests may already have logged and recorded this error, and it can also end the
    // process itself.
    if (requests == null || requests.length == 0) {
      String message = errMsgDef_.getProperty("errmsg.request.exist");
      publicLog_.error(message);
      logger__.error(message);

      this.recordError();
      return;
    }

    // フェーズを確認する。
    int phase = requests[0].checkPhase();
    // The phase comes from the first request only, and any value other than PHASE1 or PHASE2 stops
    // the run before any network work.
    if (phase != MyProperties.PHASE1 && phase != MyProperties.PHASE2) {
      this.hasError_ = true;

      // フェーズが不正な場合。
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.request.phasecheck"));
      publicLog_.error(errorMessage.toString());
      logger__.error(errorMessage.toString());
      return;
    }

    // Given the check above, the allow-list check applies only to PHASE1, and a PHASE2 run skips
    // it.
    if (phase < MyProperties.PHASE2) {
      // コマンドが許可されているか確認する。
      String enableCommands = myProperties.getEnableCommand(MyProperties.PHASE1);
      List<String> enableCommandList = null;
      // An empty property means no command is permitted, so it is treated as a property error.
      if (enableCommands.length() == 0) {
        this.hasError_ = true;
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.property.get"));
        publicLog_.error(errorMessage.toString());
        logger__.error(errorMessage.toString());
        return;
      } else {
        // For example "1,3,5" with kind 3 passes. Entries are compared exactly, so "1, 3" yields "
        // 3" and kind 3 would be denied.
        String[] tmp = enableCommands.split(",");
        enableCommandList = Arrays.asList(tmp);

        if (!enableCommandList.contains(Integer.toString(kindNumber))) {
          this.hasError_ = true;
          StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution.denied"));
          publicLog_.error(errorMessage.toString());
          logger__.error(errorMessage.toString());
          return;
        }
      }
    }

    // Reached only after every check above has passed.
    this.executeRequests(telList, requests);

    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Function#execute() END!");
    }
  }


  /**
   * プロパティファイルから指定されたコマンドの処理(request)を実行するインスタンスを生成して返す。
   * <br />
   * 指定された種別のリクエストリストを取得する。
   * リクエストリストには処理(request)が列挙されている。
   * <br />
   * リストの1番目から順に処理名を取得し、その処理名から実際の処理(request)を実施するクラスの
   * インスタンスを生成する。
   *
   * @param kindNumber 種別を表す一意な番号
   * @return 処理(request)を実行するインスタンスの配列。リクエストリストがない場合、nullが返る。
   */
  private Request[] createRequests(int kindNumber) {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Function#createRequests() START!");
    }

    // プロパティファイルから指定されたコマンドに対する実行処理(request)のリストを取得する。
    MyProperties myProperties = MyProperties.getInstance();
    String[] requestStrs = myProperties.getRequests(kindNumber);

    if (requestStrs == null || requestStrs.length == 0) {
      String message = errMsgDef_.getProperty("errmsg.request.exist");
      publicLog_.error(message);
      logger__.error(message);

      this.recordError();
      return null;
    }

    Request[] requests = new Request[requestStrs.length];

    // Array order follows the property order, and later code relies on index 0 being the first
    // configured request.
    for (int i = 0; i < requestStrs.length; i++) {
      if (logger__.isEnabledFor(Level.DEBUG)) {
        logger__.debug("requestStr[" + i + "] = " + requestStrs[i]);
      }
      // Reflection APIを使い、クラス名からインスタンスを生成する。
      StringBuffer fqcn = new StringBuffer("valrabex.tool.pkgdist");
      fqcn.append(".").append("request").append(".");
      // For example "fIRMware" becomes valrabex.tool.pkgdist.request.FirmwareRequest.
      fqcn.append(capitalize(requestStrs[i])).append("Request");

      try {
        Class<?> clazz = Class.forName(fqcn.toString());
        Class<?>[] types = {String.class};
        // The class must expose a public constructor taking a single String, which receives the
        // raw request name.
        Constructor<?> constructor = clazz.getConstructor(types);

        requests[i] = (Request) constructor.newInstance(requestStrs[i]);
      } catch (ClassNotFoundException ex) {
        // クラスがない場合は、Requestクラスのインスタンスを生成する。
        if (logger__.isEnabledFor(Level.DEBUG)) {
          logger__.debug(requestStrs[i] + "-Class not found.");
        }
        // Names without a dedicated class fall back to the base Request, built with the same name.
        requests[i] = new Request(requestStrs[i]);
      } catch (Exception ex) {
        // インスタンス生成に失敗した場合は終了する。
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.creation.instance"));
        errorMessage.append(" (Request-" + requestStrs[i] + ")");
        publicLog_.error(errorMessage.toString());
        logger__.fatal(errorMessage.toString());

        StackTraceElement[] elements = ex.getStackTrace();
        for (int j = 0; j < elements.length; j++) {
          logger__.info(elements[j].toString());
        }

        // Any other reflection failure, for example a missing constructor or a failed cast to
        // Request, terminates the JVM with status -1.
        System.exit(-1);
      }
    } // END for()

    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Function#createRequests() END!");
    }

    return requests;
  }


  /**
   * 指定された電話番号に対して処理(request)を実行する。
   *
   * @param telList 処理を実行する電話番号のリスト
   * @param requests 処理(request)を実行するインスタンスの配列
   */
  private void executeRequests(List<String> telList, Request[] requests) {
    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace(">>> Function#executeRequests() START!");
    }

    // Numbers that finished all requests without error. Only these enter the flash-confirmation
    // phase below.
    ArrayList<String> okTelNumberList = new ArrayList<String>(telList.size());
    // Keyed by phone number. A timer is stored only when that number ran a firmware request
    // without error.
    HashMap<String, FirmwareTimer> firmwareTimerMap = new HashMap<String, FirmwareTimer>(telList.size());
    MyProperties myProperties = MyProperties.getInstance();
    int delay1 = myProperties.getDelay1();
    int delay2 = myProperties.getDelay2();
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("delay1 = " + delay1 + ", delay2 = " + delay2);
    }
    String password;

    int size = telList.size();

    // タイムアウトをプロパティファイルから取得
    int timeout = myProperties.getTimeout();
    if (logger__.isEnabledFor(Level.DEBUG)) {
      logger__.debug("timeout = " + timeout);
    }

    // A full validation pass runs before any request is executed, so one invalid number/request
    // pair aborts the whole batch with nothing sent.
    for (int i = 0; i < size; i++) {
      String telNumber = telList.get(i);
      if (logger__.isEnabledFor(Level.DEBUG)) {
        logger__.debug("[" + i + "] telNumber = " + telNumber);
      }

      // 各requestのリクエスト情報に関するチェックを実施。
      for (int j = 0; j < requests.length; j++) {
        if (!requests[j].validate(telNumber)) {
          this.hasError_ = true;
          return;
        }
      }
    }

    for (int i = 0; i < size; i++) {
      boolean isErrorByOneTelNumber = false;  // 1つの電話番号に対する処理の処理中エラー有無フラグ
      boolean hasFirmwareRequestByOneTelNumber = false; // 1つの電話番号に対して、firmwareリクエストがあるか否かフラグ。

      String telNumber = telList.get(i);
      if (logger__.isEnabledFor(Level.DEBUG)) {
        logger__.debug("[" + i + "] telNumber = " + telNumber);
      }

      StringBuffer startMessage = new StringBuffer();
      startMessage.append("電話番号[").append(telNumber).append("]");
      startMessage.append("に対して処理を実行します。");
      System.out.println(startMessage.toString());
      publicLog_.log(startMessage.toString());
      logger__.info(startMessage.toString());

      // The password is null when no file or entry exists; that is not an error. passwordError_ is
      // set only for a present but malformed entry.
      password = this.getPasswordByTelNumber(telNumber);

      if (!this.passwordError_) {
        ClientConnectionManager connManager = null;
        HttpClient client = null;
        HttpParams params = null;
        String prevRequest = null;  // 1つ前に実行したrequest名

        for (int j = 0; j < requests.length; j++) {
          if (logger__.isEnabledFor(Level.DEBUG)) {
            logger__.debug("[" + i + "][" + j + "] " + requests[j].getName());
          }

          // 初回、または1つ前に実行したrequestがentryの場合、connManagerとparamsを新規作成する。
          // 上記以外の場合、connManagerとparamsを引き継ぐ。
          if (requests[j].getName().equals("firmware")) {
            hasFirmwareRequestByOneTelNumber = true;
          }

          // A fresh client and pool are created for the first request, and again right after an
          // "entry" request. Otherwise the next client reuses the previous connection manager and
          // timeout params.
          if (connManager == null || 
              (prevRequest != null && prevRequest.equals("entry"))) {
            // Releases the previous pool before replacing it.
            if (connManager != null) {
              connManager.shutdown();
              connManager = null;
            }
            client = new DefaultHttpClient();

            params = client.getParams();
            // タイムアウトを設定する。
            params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
          } else {
            client = new DefaultHttpClient(connManager, params);
          }

          prevRequest = requests[j].getName();
          // Clears any state left from the previous number before this request runs again.
          requests[j].clear();

          /*** request#execute() ***/
          int result = requests[j].execute(client, telNumber, password);

          // A non-continuable error ends this number's remaining requests. Otherwise the manager
          // is kept for the next request.
          if (requests[j].hasError() && !requests[j].continuable()) {
            this.recordError();
            isErrorByOneTelNumber = true;
            break;  // and request to next telNumber
          } else {
            connManager = client.getConnectionManager();
          }  // END if() else()

          // SERVER_ERROR skips to the next number, and CLIENT_ERROR marks the number failed but
          // runs its next request.
          if (result != Request.EXECUTE_OK) {
            this.recordError();
            isErrorByOneTelNumber = true;

            if (result == Request.EXECUTE_NG_SERVER_ERROR) {
              break;  // and request to next telNumber
            } else if (result == Request.EXECUTE_NG_CLIENT_ERROR) {
              // 次のrequestへ続行する
            } else {
              logger__.warn("Return-Code is invalid! (" + result + ")");
              // An unknown code leaves the whole method at once, skipping the remaining numbers,
              // the shutdowns below and the flash phase.
              return;
            }
          }
        } // END for(requests)

        // Fixed 2 s pause before the pool of the last client used is closed.
        this.delay(2000);

        connManager = client.getConnectionManager();
        params = client.getParams();

        if (connManager != null) {
          connManager.closeExpiredConnections();
          connManager.shutdown();

          connManager = null;
          client = null;

          // After any failure for this number, a further 10 s pass before the next one.
          if (isErrorByOneTelNumber) {
            // 10秒待つ
            this.delay(10000);
          }
        } // END if()

        if (!isErrorByOneTelNumber) {
          okTelNumberList.add(telNumber);
          if (hasFirmwareRequestByOneTelNumber) {
            // The timer starts right after this number's requests, so its countdown overlaps the
            // processing of the later numbers.
            FirmwareTimer firmwareTimer = new FirmwareTimer(myProperties.getFirmwareTimerValue());
            firmwareTimer.start();
            firmwareTimerMap.put(telNumber, firmwareTimer);
          }
        }

        // SIP-Byeオプションを取得
        CommandOptionManager optionManager = CommandOptionManager.getInstance();
        // SIP-Bye is given in seconds; for example 3 waits 3000 ms, and 0 skips the wait.
        int wait = optionManager.getSipBye();
        if (wait != 0) { this.delay(wait * 1000); }

        // delay1 is the pause in milliseconds between consecutive numbers.
        this.delay(delay1);
      } else {
        // 電話番号ごとのパスワードが不正な場合
        this.hasError_ = true;
        // Reset so the next number's password lookup is judged on its own.
        this.passwordError_ = false;

        String errorMessage = errMsgDef_.getProperty("errmsg.property.passwd");
        publicLog_.error(errorMessage);
        logger__.warn(errorMessage);
      }
    } // END for(i)


    /*** phase2:Flash書き込み状況の確認 ***/
    ClientConnectionManager connManager2 = null;
    // This client and manager are shared across all numbers for the entry re-run, and the manager
    // is shut down once after the loop.
    HttpClient client2 = null;
    HttpParams params2 = null;

    String retryCyclicTimesStr;
    // Makes the flash-check header print once for the whole phase, while hasWritten below limits
    // the start message to once per number.
    boolean hasWritten2 = false;

    for (int i = 0; i < okTelNumberList.size(); i++) {
      String telNumber = okTelNumberList.get(i);

      StringBuffer startMessage = new StringBuffer();
      startMessage.append("電話番号[").append(telNumber).append("]");
      startMessage.append("に対して処理を実行します。");
      ClientConnectionManager connManager = null;
      HttpClient client = null;
      HttpParams params = null;

      boolean hasWritten = false;
      for (int j = 0; j < requests.length; j++) {
        String name = requests[j].getName();

        if (name.equals("firmware")) {
          if (!hasWritten2) {
            String postProcMessage = "Flashへの書き込み状況を確認します。";
            System.out.println(postProcMessage);
            publicLog_.log(postProcMessage);
            logger__.info(postProcMessage);

            hasWritten2 = true;
          }

          if (!hasWritten) {
            System.out.println(startMessage.toString());
            publicLog_.log(startMessage.toString());
            logger__.info(startMessage.toString());

            hasWritten = true;
          }

          retryCyclicTimesStr = myProperties.getRetryCyclicTimes(name);
          // The fallback poll interval is 2000 ms when the configured value does not parse as an
          // int.
          int retryCyclicTimes = 2000;

          try {
            retryCyclicTimes = Integer.parseInt(retryCyclicTimesStr);
          } catch (NumberFormatException ex) {
            logger__.error(ex.getMessage() + " (retryCyclicTimes: " + retryCyclicTimes + ")");
          }

          boolean isPrintDot = false;
          // Polls until the timer thread ends, printing one dot per interval. For example, a 60000
          // ms timer polled every 2000 ms prints about 30 dots.
          while (firmwareTimerMap.get(telNumber).isAlive()) {
            try {
              Thread.sleep(retryCyclicTimes);
            } catch (InterruptedException ex) {
              ;
            }
            System.out.print(".");
            isPrintDot = true;
          }

          if (isPrintDot) {
            System.out.println();
          }

          // 処理が終わったのちにエントリー認証をかける。
          if (requests[0].getName().equals("entry")) {
            // When the first request is "entry", it is run again with a null password before
            // finalizing. Its result is not checked.
            if (connManager2 == null) {
              client2 = new DefaultHttpClient();

              params2 = client2.getParams();
              // タイムアウトを設定する。
              params2.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
              params2.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
            } else {
              client2 = new DefaultHttpClient(connManager2, params2);
            }

            requests[0].clear();
            requests[0].execute(client2, telNumber, null);

            connManager2 = client2.getConnectionManager();
          }

          // Per-number client used for finalize. Within one number, its pool is reused across
          // firmware requests.
          if (connManager == null) {
            client = new DefaultHttpClient();

            params = client.getParams();
            // タイムアウトを設定する。
            params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
          } else {
            client = new DefaultHttpClient(connManager, params);
          }

          requests[j].clear();
          // The password is read from the file again here instead of reusing the one from the
          // first phase.
          requests[j].finalize(client, this.getPasswordByTelNumber(telNumber));
          System.out.println("Flashへの書き込みを完了しました。");

          connManager = client.getConnectionManager();
        }
      }

      // The client stays null when the list has no firmware request. The 2000 ms and delay1 pauses
      // still apply to every error-free number.
      if (client != null) {
        connManager = client.getConnectionManager();
        params = client.getParams();
      }

      // 実処理等で遅延させる
      this.delay(2000);

      // A 10 s pause follows each per-number shutdown.
      if (connManager != null) {
        connManager.shutdown();

        this.delay(10000);
      }

      this.delay(delay1);
    } // END for()

    // 実処理等で遅延させる
    this.delay(2000);

    // Closes the shared entry pool after all numbers have been handled.
    if (connManager2 != null) {
      connManager2.shutdown();
    }

    if (logger__.isEnabledFor(Level.TRACE)) {
      logger__.trace("<<< Function#executeRequests() END!");
    }
  }


  /**
   * 種別を表す一意な番号を返す。
   *
   * @return 種別を表す一意な番号
   */
  public int getKindNumber() {
    return this.kindNumber_;
  }


  /**
   * 種別の名称を返す。
   *
   * @return 種別の名称
   */
  public String getName() {
    return this.name_;
  }


  /**
   * 自分の実行中にエラーが発生したかを返す。
   *
   * @return trueはエラー発生、falseはエラー発生なし
   */
  public boolean hasError() {
    return this.hasError_;
  }


  /**
   * 自分の実行中にエラーが発生したことを記録する。
   */
  protected void recordError() {
    // Error flag setter; subclasses can call it because it is protected.
    this.hasError_ = true;
  }


  /**
   * 使用方法用の文言を出力する。
   */
  public void printUsageMessage() {
    // Has no effect unless a subclass overrides it.
    ; // サブクラスに任せる。
  }


  /**
   * 本種別についての説明を返す。
   *
   * @return 本種別についての説明
   */
  public String getDescription() {
    MyProperties myProperties = MyProperties.getInstance();
    // The description is looked up from properties by kind number on each call.
    return myProperties.getDescription(kindNumber_);
  }


  /**
   * 文字列の1文字目を大文字、残りを小文字にして返す。
   *
   * @param str 変換する文字列
   * @return 1番目の文字のみ大文字にされた文字列
   */
  private static String capitalize(String str) {
    // Null and empty strings are returned unchanged, which also avoids substring(0, 1) failing on
    // "".
    if (str == null || str.isEmpty()) {
      return str;
    }

    StringBuffer newStr = new StringBuffer();
    newStr.append(str.substring(0, 1).toUpperCase());
    // For example "eNTRY" becomes "Entry".
    newStr.append(str.substring(1, str.length()).toLowerCase());
    return newStr.toString();
  }


  /**
   * 指定されたミリ秒だけ待つ。
   * <br />
   * 例外発生時には、recordError()と内容のロギングのみ行う。
   *
   * @param time 待つミリ秒
   */
  private void delay(int time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException ex) {
      // An interrupt ends the wait early and is recorded as a run error rather than rethrown.
      this.hasError_ = true;

      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.execution"));
      errorMessage.append(" (").append(ex.getMessage()).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());

      StackTraceElement[] elements = ex.getStackTrace();
      for (int i = 0; i < elements.length; i++) {
        logger__.info(elements[i].toString());
      }
    }
  }


  /**
   * 電話番号ごとのパスワードをパスワードファイルから取得する。<br />
   *
   * @param telNumber 電話番号
   * @return 指定された電話番号に対するパスワード。
   * 電話番号に対するパスワードがない場合やパスワードファイルが不正な場合、nullが返る。
   */
  private String getPasswordByTelNumber(String telNumber) {
    MyProperties myProperties = MyProperties.getInstance();
    String passwordFilePath = myProperties.getPasswordFilePath();

    // Without a configured password file, every number gets a null password and no error.
    if (passwordFilePath == null || passwordFilePath.isEmpty()) {
      return null;
    }

    File passwordFile = new File(passwordFilePath);

    if (!passwordFile.exists()) {
      return null;
    }

    BufferedReader reader = null;
    String[] values;
    String password = null;
    String lineStr;

    // Requires 1 to 15 characters, all in the printable ASCII range 0x21-0x7E, so spaces are
    // excluded.
    Pattern pattern = Pattern.compile("^[\\x21-\\x7E]{1,15}$");
    // Also excludes the listed punctuation ranges. For example "abc123" passes both patterns and
    // "ab/c" fails this one.
    Pattern pattern2 = Pattern.compile("^[^\\x22\\x25-\\x27\\x2F\\x3A-\\x40\\x5C\\x7e]{1,15}$");
    Matcher matcher;
    Matcher matcher2;

    try {
      reader = new BufferedReader(new FileReader(passwordFile));

      lineStr = reader.readLine();
      while (lineStr != null) {
        // Lines starting with "#" are skipped as comments.
        if (lineStr.startsWith("#")) {
          lineStr = reader.readLine();
          continue;
        }

        // A limit of 2 keeps later commas in the password. For example "0901,ab,c" gives number
        // "0901" and password "ab,c". Lines without a comma are skipped.
        values = lineStr.split(",", 2);
        if (values != null && values.length == 2) {
          // The number must match exactly with no trimming, and the first matching line wins.
          if (values[0].equals(telNumber)) {
            if (logger__.isEnabledFor(Level.DEBUG)) {
              logger__.debug("[" + values[0] + "] password found.");
            }

            matcher = pattern.matcher(values[1]);
            matcher2 = pattern2.matcher(values[1]);

            // A malformed entry sets passwordError_ and returns null at once; later lines for the
            // same number are not read.
            if (matcher.matches() && matcher2.matches()) {
              password = values[1];
              break;
            } else {
              this.passwordError_ = true;
              return null;
            }
          } else {
            lineStr = reader.readLine();
          }
        } else {
          lineStr = reader.readLine();
        }
      }
    } catch (IOException ex) {
      // A read failure returns null without setting passwordError_, so that number proceeds with a
      // null password.
      StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
      errorMessage.append(" (").append(passwordFilePath).append(")");
      publicLog_.error(errorMessage.toString());
      logger__.warn(errorMessage.toString());
      return null;
    } finally {
      try {
        if (reader != null) { reader.close(); }
      } catch (IOException ex) {
        StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
        errorMessage.append(" (").append(passwordFilePath).append(")");
        publicLog_.error(errorMessage.toString());
        logger__.warn(errorMessage.toString());
        // Because this return is inside finally, a failed close replaces any password already
        // found with null.
        return null;
      }
    }

    return password;
  }


  /**
   * パスワードが正規に入力されているかを判断する。<br />
   *
   * @param password パスワード
   *
   * @return 引数で指定された値がパスワードとして有効かどうかを返す。
   */
  private boolean validatePassword(String password) {
    // Null means the property is missing and is rejected.
    if (password == null) { return false; }

    Pattern pattern = Pattern.compile("^[\\x21-\\x7E]{1,15}$");
    Pattern pattern2 = Pattern.compile("^[^\\x22\\x25-\\x27\\x2F\\x3A-\\x40\\x5C\\x7e]{1,15}$");
    Matcher matcher;
    Matcher matcher2;

    matcher = pattern.matcher(password);
    matcher2 = pattern2.matcher(password);

    // Both patterns must match. For example "pass#1" is accepted, while "pass@1" fails the second
    // pattern.
    if (matcher.matches() && matcher2.matches()) { return true; }

    return false;
  }
}
