/*
 * Shared base of the tool tests. startStub starts DeviceStub in the same JVM with a new data
 * folder. runWith resets the tool's singletons, writes the properties to a file, prepends -prop
 * and calls PackageDistributionTool.execute for its exit status. publicLog and record then read
 * what the tool and the stub left behind, and stopStub closes the listeners after every test.
 */
package valrabex.tool.pkgdist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import valrabex.tool.pkgdist.option.CommandOptionManager;

/**
 * テストの共通部分：機器のスタンドイン（stubs/DeviceStub）を 127.0.0.1:80（-i）と
 * 127.0.0.2:18080（-d）で起動し、ツールを起動クラスから実行する。
 */
public abstract class ToolTestSupport {

	protected static final String LAN = "127.0.0.1";
	protected static final String DEST = "127.0.0.2";
	/**
	 * Used both for the stub's -d listener and as the tool's -p.
	 */
	protected static final String PORT = "18080";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** スタンドインのデータフォルダ（機器ごとに <電話番号>/、エントリ前は local/） */
	protected File data;

	/** スタンドインの -d 側の待ち受け（-i 側と同じにすると1つの待ち受けが両方を演じる） */
	protected String destination = DEST + ":" + PORT;

	/**
	 * Stays null until startStub runs, so stopStub does nothing in tests without a stub.
	 */
	private HttpServer[] servers_;

	/** パスワードファイル（tel,password）があれば書いてから起動する */
	protected void startStub(int phase, String password, String passwdFileContent) throws Exception {
		data = tmp.newFolder("data");
		// "-" tells the stub there is no password file.
		String passwdFile = "-";
		if (passwdFileContent != null) {
			passwdFile = write("passwd.txt", passwdFileContent).getPath();
		}
		// The order in which DeviceStub.start reads its arguments: -i listener, -d listener, user
		// ID, common password, password file, phase, data folder.
		String[] args = { LAN + ":80", destination, "admin", password, passwdFile, String.valueOf(phase), data.getPath() };
		// The class is found by name at run time. The cast to Object makes invoke pass the array
		// as the one String[] argument instead of spreading it into several arguments.
		servers_ = (HttpServer[]) Class.forName("DeviceStub").getMethod("start", String[].class).invoke(null, (Object) args);
	}

	protected void startStub(int phase) throws Exception {
		startStub(phase, "admin", null);
	}

	@After
	public void stopStub() {
		if (servers_ != null) {
			for (HttpServer server : servers_) {
				// Stops at once, without waiting for open exchanges.
				server.stop(0);
			}
		}
	}

	/** 同梱のプロパティファイルに、テスト用の短い待ち時間とログの出力先を加えたもの */
	protected String properties() throws IOException {
		InputStream in = PackageDistributionTool.class.getResourceAsStream("pkgdist.properties");
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		String base = "valrabex.tool.pkgdist.";
		// retry.cycle is shortened only where the bundled file contains exactly retry.cycle=1000.
		// The added log and password paths point into the temporary root, where publicLog reads
		// the log and startStub writes passwd.txt.
		return text.replace("retry.cycle=1000", "retry.cycle=20")
				+ "\n" + base + "log.main.path=" + new File(tmp.getRoot(), "public.log").getPath()
				+ "\n" + base + "passwd.path=" + new File(tmp.getRoot(), "passwd.txt").getPath()
				+ "\n" + base + "request.entry.delay=0"
				+ "\n" + base + "func.delay=0"
				+ "\n" + base + "func.firmwarewaitvalue=100\n";
	}

	/** 起動クラスからツールを実行し、終了ステータスを返す */
	protected int runWith(String properties, String... args) throws IOException {
		// The option map and the properties are singletons, so without this reset they would carry
		// over from an earlier run in the same JVM.
		CommandOptionManager.getInstance().clearCommandOptionMap();
		MyProperties.getInstance().clear();
		MyProperties.getInstance().setPhase(MyProperties.PHASE_NOT_CHECK);

		// -prop comes first, followed by the test's own arguments.
		List<String> allArgs = new ArrayList<String>(Arrays.asList("-prop", write("test.properties", properties).getPath()));
		allArgs.addAll(Arrays.asList(args));
		return PackageDistributionTool.execute(allArgs.toArray(new String[0]));
	}

	protected int run(String... args) throws IOException {
		return runWith(properties(), args);
	}

	/** -i と -d（ポート込み）を付けて実行する */
	protected int runOnStub(String... args) throws IOException {
		List<String> allArgs = new ArrayList<String>(Arrays.asList("-i", LAN, "-d", DEST, "-p", PORT));
		allArgs.addAll(Arrays.asList(args));
		return run(allArgs.toArray(new String[0]));
	}

	protected String publicLog() throws IOException {
		File file = new File(tmp.getRoot(), "public.log");
		// Returns an empty string when the tool wrote no log.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** スタンドインが機器ごとに記録したフォーム（1行1回の POST） */
	protected List<String> record(String device) throws IOException {
		File file = new File(data, device + "/record.txt");
		// Returns an empty list when no POST reached that device.
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	protected File write(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		// Overwrites any earlier file of the same name.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
