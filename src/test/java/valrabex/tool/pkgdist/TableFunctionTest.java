/*
 * Drives kinds 4 to 6 against DeviceStub. Each test writes a CSV table and runs the tool with -t
 * and the table option (-q, -r or -a). It then reads record(TEL), where the stub writes one line
 * per POST: the path, then each field as name=value in the order received.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * 動作4（TCPストリーム用発信テーブル）、5（着信テーブル）、6（発信者番号の認証）。
 * テーブルの1行が1回の設定になり、最後に設定を保存する。
 */
public class TableFunctionTest extends ToolTestSupport {

	private static final String TEL = "0311111111";

	/** 発信テーブルの1行（15列） */
	private static String call(String entry, String dst, String tel1, String tel2, String group) {
		// Column positions match the 1-based numbers in the messages: entry 1st, destination
		// address 3rd, port 5004 6th, the two numbers 7th and 8th, group 9th.
		return entry + ",1," + dst + ",1,192.0.2.10,5004," + tel1 + "," + tel2 + "," + group + ",64,1,0,0,0,memo\n";
	}

	/** 不正なテーブルは機器に何も送らずに拒まれる */
	private void assertRefused(String option, String kind, String table, String message) throws Exception {
		// Each call overwrites table.csv, so each refusal in a test reads only its own table.
		String path = write("table.csv", table).getPath();
		assertEquals(1, runOnStub("-k", kind, "-t", TEL, option, path));
		assertTrue(message, publicLog().contains(message));
		// No POST may reach either side of the stub.
		assertTrue(record("local").isEmpty());
		assertTrue(record(TEL).isEmpty());
	}

	@Test
	public void setsTheCallTableLineByLineThenSaves() throws Exception {
		startStub(1);
		// The # line yields no POST, so the two data lines give two table POSTs.
		String table = write("call.csv", "# 発信テーブル\n"
				+ call("1", "0.0.0.0", "0311110001", "0311110002", "1")
				+ call("2", "0.0.0.0", "0311110001", "0311110002", "1")).getPath();

		assertEquals(0, runOnStub("-k", "4", "-t", TEL, "-q", table));

		List<String> lines = record(TEL);
		// Two table lines plus the save.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("/cgi-bin/sip_qos_table.cgi\tgMsettSipQoSEntry=1\tgMsettSipQoSProfile=1\t"));
		assertTrue(lines.get(0).contains("\tgMsettSipQoSTelNum1=0311110001\tgMsettSipQoSTelNum2=0311110002\tgMsettSipQoSGroup=1\t"));
		// Each form ends with the comment column, execute and the page's post word; the stub
		// requires the post word before it records anything.
		assertTrue(lines.get(0).endsWith("\tgMsettSipQoSComment=memo\texecute=設定\tgMsettSipQoSTableBtmPost=gMsettSipQoSTableBtmPost"));
		assertTrue(lines.get(1).contains("\tgMsettSipQoSEntry=2\t"));
		assertTrue(lines.get(2).startsWith("/cgi-bin/save.cgi\texecute=実行\tgMmntSavePost=gMmntSavePost"));
	}

	@Test
	public void setsTheAcceptTableWithTheDevicesTokenThenSaves() throws Exception {
		// In phase 2 the paths lie under /cgi-bin/v2/, and each POST carries csrfid, the UUID from
		// the stub's last GET of the same page.
		startStub(2);
		String table = write("accept.csv", "1,1,0399990001,192.0.2.20,5004\n2,0,0399990002,192.0.2.21,5060\n").getPath();

		assertEquals(0, runOnStub("-k", "5", "-t", TEL, "-r", table));

		List<String> lines = record(TEL);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).matches("/cgi-bin/v2/sip_incoming.cgi\tgMsettSipInEntry=1\tgMsettSipInValid=1\tgMsettSipInTelNum=0399990001"
				+ "\tgMsettSipInAddr=192.0.2.20\tgMsettSipInPort=5004\texecute=設定\tcsrfid=[0-9a-f-]{36}\tgMsettSipIncomingBtmPost=gMsettSipIncomingBtmPost"));
		assertTrue(lines.get(1).contains("\tgMsettSipInEntry=2\tgMsettSipInValid=0\tgMsettSipInTelNum=0399990002\t"));
		assertTrue(lines.get(2).startsWith("/cgi-bin/v2/save.cgi\t"));
	}

	@Test
	public void setsTheAuthenticationModeAndTableThenSaves() throws Exception {
		startStub(1);
		// The first line carries only the mode, so it becomes its own POST to sip_auth. With the
		// two rows and the save, that makes four lines.
		String table = write("certify.csv", "2,,,,\n1,1,0,0312340001,\n2,1,1,,0312340003\n").getPath();

		assertEquals(0, runOnStub("-k", "6", "-t", TEL, "-a", table));

		List<String> lines = record(TEL);
		assertEquals(4, lines.size());
		assertEquals("/cgi-bin/sip_auth.cgi\tgMsettSipAuthMode=2\texecute=設定\tgMsettSipAuthPost=gMsettSipAuthPost", lines.get(0));
		assertTrue(lines.get(1).startsWith("/cgi-bin/sip_auth_table.cgi\tgMsettSipAuthEntry=1\tgMsettSipAuthValid=1\tgMsettSipAuthType=0\tgMsettSipAuthTelNum=0312340001\t"));
		// Type 1 sends TelNum empty and takes AddNum from the 5th column.
		assertTrue(lines.get(2).contains("\tgMsettSipAuthType=1\tgMsettSipAuthTelNum=\tgMsettSipAuthAddNum=0312340003\t"));
		assertTrue(lines.get(3).startsWith("/cgi-bin/save.cgi\t"));
	}

	@Test
	public void refusesBadCallTables() throws Exception {
		startStub(1);
		String good = call("1", "0.0.0.0", "0311110001", "0311110002", "1");
		// Three columns instead of fifteen.
		assertRefused("-q", "4", "1,1,0.0.0.0\n", "1行目の有効行の，項目数が不正です。");
		assertRefused("-q", "4", call("1", "255.255.255.255", "0311110001", "0311110002", "0"), "1行目の有効行の，3番目の値が不正です。 (=255.255.255.255)");
		assertRefused("-q", "4", call("1", "0.0.0.0", "0311110001", "0311110001", "0"), "1行目の有効行の，発信先と予備の電話番号が同じです。");
		assertRefused("-q", "4", call("1", "0.0.0.0", "110", "0311110002", "0"), "1行目の有効行の，7番目の電話番号は設定できない番号です。 (=110)");
		assertRefused("-q", "4", call("1", "0.0.0.0", "0311110001", "184119", "0"), "1行目の有効行の，8番目の電話番号は設定できない番号です。 (=184119)");
		// Group 1 already holds the pair 0311110001/0311110002, so a different pair in that group
		// is refused; the next line shows the same pair cannot go to group 2 either.
		assertRefused("-q", "4", good + call("2", "0.0.0.0", "0311110001", "0311110003", "1"), "2行目の有効行の，同じグループに異なる電話番号の組が設定されています。");
		assertRefused("-q", "4", good + call("2", "0.0.0.0", "0311110001", "0311110002", "2"), "2行目の有効行の，同じ電話番号の組が別のグループに設定されています。");
		assertRefused("-q", "4", good + call("1", "0.0.0.0", "0311110003", "0311110004", "0"), "2行目の有効行の，エントリ番号は既に登録されています。 (=1)");
		// The duplicate is found even though " 1" carries a space, and the message echoes the
		// value as written.
		assertRefused("-q", "4", good + call(" 1", "0.0.0.0", "0311110003", "0311110004", "0"), "2行目の有効行の，エントリ番号は既に登録されています。 (= 1)");
		assertRefused("-q", "4", good.replace("5004", "port"), "1行目の有効行の，6番目の値が不正です。 (=port)");
		// 空のエントリ番号でも残りの行まで確かめて拒む
		assertRefused("-q", "4", call("", "0.0.0.0", "0311110001", "0311110002", "1") + good.replace("5004", "port"), "1行目の有効行の，1番目の値が不正です。 (=)");
		// The second line's error is logged too, so checking went on past the first error.
		assertTrue(publicLog().contains("2行目の有効行の，6番目の値が不正です。 (=port)"));
	}

	@Test
	public void refusesBadAcceptTables() throws Exception {
		startStub(1);
		// 119 is a number that cannot be set.
		assertRefused("-r", "5", "1,1,119,192.0.2.20,5004\n", "1行目の有効行の，3番目の電話番号は設定できない番号です。 (=119)");
		assertRefused("-r", "5", "1,1,0399990001,223.255.255.255,5004\n", "1行目の有効行の，4番目の値が不正です。 (=223.255.255.255)");
		// Two lines with the same number; the message names that number.
		assertRefused("-r", "5", "1,1,0399990001,192.0.2.20,5004\n2,1,0399990001,192.0.2.21,5004\n", "2行目の有効行のデータは既に登録されています。 (=0399990001)");
		// The empty second line is not skipped like a # line: it counts as a line with the wrong
		// number of items.
		assertRefused("-r", "5", "1,1,0399990001,192.0.2.20,5004\n\n", "2行目の有効行の，項目数が不正です。");
	}

	@Test
	public void refusesBadAuthenticationTables() throws Exception {
		startStub(1);
		// On the mode line, the third column must be empty.
		assertRefused("-a", "6", "2,,1,,\n", "1行目の有効行の，3番目の値が不正です。 (=1)");
		assertRefused("-a", "6", "2\n1,1,0,186110,\n", "2行目の有効行の，4番目の電話番号は設定できない番号です。 (=186110)");
		assertRefused("-a", "6", "2\n1,1,1,,118\n", "2行目の有効行の，5番目の電話番号は設定できない番号です。 (=118)");
		// Type 1 takes its number from the 5th column, so a number in the 4th column is refused.
		assertRefused("-a", "6", "2\n1,1,1,0312340001,\n", "2行目の有効行の，4番目の値が不正です。 (=0312340001)");
		// The mode line may be a single column, but a table row with only three columns is
		// refused.
		assertRefused("-a", "6", "2\n1,1,0\n", "2行目の有効行の，項目数が不正です。");
	}
}
