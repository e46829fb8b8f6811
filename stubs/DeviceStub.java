/*
 * 機器のスタンドイン（本物の機器ではない）。
 *
 * pkgdist が HTTP で操作する 2 種類の機器、オペレータ端末直近の装置（-i、ポート80）と
 * 発信エントリで結ばれる電話番号ごとの宛先機器（-d:-p）の代わりに、ループバックアドレスで応答する。
 * 受け取ったフォームやファイルを機器ごとのフォルダ（<data>/<電話番号>/、エントリ前は <data>/local/）に
 * 記録・保存するだけで、Flashへの書き込みや再起動は行わない。JDK だけで動く。
 *
 * 起動: java stubs/DeviceStub.java <-iのアドレス:ポート> <-dのアドレス:ポート> <ユーザーID> <共通パスワード>
 *                                   <パスワードファイル|-> <フェーズ 1|2> <データフォルダ>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DeviceStub {

	/** CSRFトークンの hidden input 名（プロパティ request.*.csrfid と同じ） */
	private static final String CSRF_NAME = "csrfid";
	/** 発信エントリのフォームで電話番号を運ぶパラメータ名 */
	private static final String ENTRY_TEL_NAME = "gMsettSipQoSTelNum1";
	/** 電話番号が決まる前の機器フォルダ名 */
	private static final String LOCAL = "local";

	/** ページ名と、そのページのフォームが運ぶ POST ワード */
	private static final Map<String, String> POST_WORDS = new HashMap<String, String>();
	static {
		POST_WORDS.put("sip_qos_table", "gMsettSipQoSTableBtmPost");
		POST_WORDS.put("sip_incoming", "gMsettSipIncomingBtmPost");
		POST_WORDS.put("sip_auth", "gMsettSipAuthPost");
		POST_WORDS.put("sip_auth_table", "gMsettSipAuthTableBtmPost");
		POST_WORDS.put("sip_tunnel_qos_table", "gMsettSipTunnelQoSTableBtmPost");
		POST_WORDS.put("sip_tunnel_incoming", "gMsettSipTunnelIncomingPost");
		POST_WORDS.put("addrpool", "gMsettAddrpoolTopPost");
		POST_WORDS.put("upload_auto", "gMmntUploadAutoPost");
		POST_WORDS.put("save", "gMmntSavePost");
		POST_WORDS.put("restart", "gMmntRestartPost");
		POST_WORDS.put("download", "gMmntDownloadPost");
		POST_WORDS.put("upload", "gMmntUploadPost");
	}

	private final String userid_;
	private final String passwd_;
	private final Map<String, String> telPasswords_ = new HashMap<String, String>();
	private final int phase_;
	private final File dataDir_;
	/** -d 側が演じている機器の電話番号（エントリ前は null） */
	private String currentTel_;
	/** ページごとに最後に発行したトークン */
	private final Map<String, String> tokens_ = new HashMap<String, String>();
	/** 機器ごとに、状態ページが「処理中です」と答える残り回数 */
	private final Map<String, Integer> busy_ = new HashMap<String, Integer>();

	private DeviceStub(String[] args) throws IOException {
		userid_ = args[2];
		passwd_ = args[3];
		if (!args[4].equals("-")) {
			for (String line : Files.readAllLines(new File(args[4]).toPath())) {
				String[] values = line.split(",", 2);
				if (!line.startsWith("#") && values.length == 2) {
					telPasswords_.put(values[0], values[1]);
				}
			}
		}
		phase_ = Integer.parseInt(args[5]);
		dataDir_ = new File(args[6]);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 7) {
			System.err.println("usage: java stubs/DeviceStub.java <i-addr:port> <d-addr:port> <userid> <passwd> <passwd-file|-> <1|2> <data-dir>");
			System.exit(2);
		}
		start(args);
	}

	/** 引数どおりに待ち受けを始め、そのサーバーを返す（-i と -d が同じなら1つ）。 */
	public static HttpServer[] start(String[] args) throws IOException {
		final DeviceStub stub = new DeviceStub(args);
		boolean same = args[0].equals(args[1]);
		HttpServer[] servers = new HttpServer[same ? 1 : 2];
		for (int i = 0; i < servers.length; i++) {
			String[] hostPort = args[i == 0 && !same ? 0 : 1].split(":");
			final boolean local = (i == 0 && !same);
			servers[i] = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
			servers[i].createContext("/", exchange -> {
				try {
					stub.handle(exchange, local);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					throw ex;
				} finally {
					exchange.close();
				}
			});
			servers[i].start();
		}
		return servers;
	}

	private synchronized void handle(HttpExchange exchange, boolean local) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.cgi$", "");
		String device = (local || currentTel_ == null) ? LOCAL : currentTel_;
		File dir = new File(dataDir_, device);
		dir.mkdirs();
		System.out.println(exchange.getRequestMethod() + " " + path + " (" + device + ")");

		// Basic 認証：-d 側はその電話番号のパスワード（パスワードファイルにあれば）
		String password = (!local && telPasswords_.containsKey(device)) ? telPasswords_.get(device) : passwd_;
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(userid_ + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"pkgdist\"");
			send(exchange, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}

		// フェーズ判定：フェーズ2の装置だけにあるページ
		if (path.equals("/cgi-bin/v2/index.cgi") && phase_ != 2) {
			send(exchange, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}

		if (exchange.getRequestMethod().equals("POST")) {
			post(exchange, path, page, dir, local);
			return;
		}

		if (page.equals("sip_session")) {
			File sessions = new File(dir, "sessions");
			String number = sessions.exists() ? new String(Files.readAllBytes(sessions.toPath())).trim() : "1";
			page(exchange, path, "<!--" + number + " get total sip session num-->");
		} else if (page.equals("prm_download")) {
			File prm = new File(dir, "prm.bin");
			send(exchange, 200, "application/octet-stream", prm.exists()
					? Files.readAllBytes(prm.toPath()) : "prm.bin is not found".getBytes(StandardCharsets.UTF_8));
		} else if (page.endsWith("_status")) {
			Integer count = busy_.get(device);
			if (count != null && count > 0) {
				busy_.put(device, count - 1);
				page(exchange, path, "処理中です");
			} else {
				page(exchange, path, "完了しました");
			}
		} else {
			page(exchange, path, page);
		}
	}

	private void post(HttpExchange exchange, String path, String page, File dir, boolean local) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fields = (contentType != null && contentType.startsWith("multipart/form-data"))
				? parseMultipart(body, contentType, files) : parseForm(new String(body, StandardCharsets.ISO_8859_1));

		if (phase_ == 2 && (fields.get(CSRF_NAME) == null || !fields.get(CSRF_NAME).equals(tokens_.get(path)))) {
			page(exchange, path, "エラー内容：トークンが不正です");
			return;
		}
		String postWord = POST_WORDS.get(page);
		if (postWord == null || !postWord.equals(fields.get(postWord))) {
			page(exchange, path, "エラー内容：POSTワードがありません");
			return;
		}

		if (page.equals("upload")) {
			// アップロードしたファイルを gMmntUploadFileName の名前（prm.bin / sw.bin）で保存する
			File file = new File(dir, new File(fields.get("gMmntUploadFileName")).getName());
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(files.get("files"));
			}
		}
		if (!page.equals("download")) {
			// 設定フォーム・アップロード・保存・再起動：URI と受け取った全フィールド（ファイルは除く）を1行で記録する
			StringBuffer line = new StringBuffer(path);
			for (Map.Entry<String, String> field : fields.entrySet()) {
				line.append("\t").append(field.getKey()).append("=").append(field.getValue());
			}
			line.append(System.lineSeparator());
			try (OutputStream out = new FileOutputStream(new File(dir, "record.txt"), true)) {
				out.write(line.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (local && page.equals("sip_qos_table")) {
				// 発信エントリ：以後 -d 側はこの電話番号の機器として振る舞う
				currentTel_ = fields.get(ENTRY_TEL_NAME);
			}
		}
		if (!local && !page.equals("restart")) {
			busy_.put(dir.getName(), 1);
		}
		page(exchange, path, "設定しました");
	}

	/** Shift_JIS の application/x-www-form-urlencoded を読む */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(decode(nameValue[0]), decode(nameValue[1]));
			}
		}
		return fields;
	}

	/** %xx と + をバイトに戻し、Shift_JIS として読む（%xx の間に素の文字が入る2バイト文字もある） */
	private static String decode(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%') {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c == '+' ? ' ' : c);
			}
		}
		return new String(bytes.toByteArray(), java.nio.charset.Charset.forName("Shift_JIS"));
	}

	/** multipart/form-data を読む（値は Shift_JIS）。ファイルのパートは files へ */
	private static Map<String, String> parseMultipart(byte[] body, String contentType, Map<String, byte[]> files) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String data = part.substring(headerEnd + 4, part.length() - 2);
			if (part.substring(0, headerEnd).contains("filename=\"")) {
				files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				fields.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), java.nio.charset.Charset.forName("Shift_JIS")));
			}
		}
		return fields;
	}

	/** HTML ページを返す。フェーズ2の GET には新しいトークンを hidden input で渡す */
	private void page(HttpExchange exchange, String path, String message) throws IOException {
		StringBuffer html = new StringBuffer("<html><body>\n");
		if (phase_ == 2 && exchange.getRequestMethod().equals("GET")) {
			String token = UUID.randomUUID().toString();
			tokens_.put(path, token);
			html.append("<input type=\"hidden\" name=\"").append(CSRF_NAME).append("\" value=\"").append(token).append("\">\n");
		}
		html.append(message).append("\n</body></html>\n");
		send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
