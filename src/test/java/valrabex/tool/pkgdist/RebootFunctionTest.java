package valrabex.tool.pkgdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * 動作11（再起動）と、全動作に共通する手順（エントリ、フェーズ、セッション数、認証）。
 */
public class RebootFunctionTest extends ToolTestSupport {

	@Test
	public void rebootsTheDeviceOfEachNumberThroughTheCallEntry() throws Exception {
		// 2番目の番号の機器は、パスワードファイルにあるその番号のパスワードを求める
		startStub(1, "admin", "# tel,password\n0322222222,pw2\n");
		String tels = write("tels.txt", "0311111111\n0322222222\n").getPath();

		// Each number is first entered on the LAN device, so local records two entries and each
		// number's device one restart.
		assertEquals(0, runOnStub("-k", "11", "-l", tels));

		List<String> entries = record("local");
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).startsWith("/cgi-bin/sip_qos_table.cgi\t"));
		// The entry carries -d and -p as the destination address and port.
		assertTrue(entries.get(0).contains("\tgMsettSipQoSDstAddr=" + DEST + "\tgMsettSipQoSDstPort=" + PORT));
		assertTrue(entries.get(0).contains("\tgMsettSipQoSTelNum1=0311111111\t"));
		assertTrue(entries.get(1).contains("\tgMsettSipQoSTelNum1=0322222222\t"));
		for (String tel : new String[] { "0311111111", "0322222222" }) {
			List<String> lines = record(tel);
			assertEquals(1, lines.size());
			assertTrue(lines.get(0).startsWith("/cgi-bin/restart.cgi\t"));
			assertTrue(lines.get(0).contains("\tgMmntRestartPost=gMmntRestartPost"));
		}
	}

	@Test
	public void sendsNoEntryWhenTheDestinationIsTheLanSideDevice() throws Exception {
		// With -i and -d equal, one stub listener plays both devices, so the restart is recorded
		// under local.
		destination = LAN + ":80";
		startStub(1);

		assertEquals(0, run("-k", "11", "-i", LAN, "-d", LAN, "-p", "80", "-t", "0311111111"));

		List<String> lines = record("local");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("/cgi-bin/restart.cgi\t"));
	}

	@Test
	public void phase1DeviceRefusesAPhase2OnlyFunction() throws Exception {
		startStub(1);

		// Function 8 needs a phase 2 device; the phase 1 stub answers 404 for
		// /cgi-bin/v2/index.cgi.
		assertEquals(1, runOnStub("-k", "8", "-t", "0311111111"));

		assertTrue(publicLog().contains("この装置では指定された動作を実行できません。"));
		assertTrue(record("local").isEmpty());
	}

	@Test
	public void stopsAfterTheSessionCheckWhenTheDeviceHasTwoSessions() throws Exception {
		startStub(1);
		Files.createDirectories(data.toPath().resolve("0311111111"));
		// The stub reports the session count from this file; it reports 1 when the file is absent.
		Files.write(data.toPath().resolve("0311111111/sessions"), "2".getBytes());

		assertEquals(1, runOnStub("-k", "11", "-t", "0311111111"));

		assertTrue(publicLog().contains("複数のSIPセッションがあるため、処理を中止します。"));
		assertTrue(record("0311111111").isEmpty());
	}

	@Test
	public void stopsOnWrongCredentials() throws Exception {
		// The stub expects "another" as the password, so authentication fails before any entry is
		// sent.
		startStub(1, "another", null);

		assertEquals(1, runOnStub("-k", "11", "-t", "0311111111"));

		assertTrue(publicLog().contains("認証に失敗しました。"));
		assertTrue(record("local").isEmpty());
	}

	@Test
	public void refusesAMalformedPasswordInThePasswordFile() throws Exception {
		startStub(1);
		// The colon in the password is refused before anything is posted to the device.
		write("passwd.txt", "0311111111,bad:password\n");

		assertEquals(1, runOnStub("-k", "11", "-t", "0311111111"));

		assertTrue(publicLog().contains("パスワードが不正です。"));
		assertTrue(record("0311111111").isEmpty());
	}
}
