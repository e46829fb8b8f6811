/*
 * Drives kinds 7 to 10, which read an -x settings file, against a phase 2 stub. runFunction starts
 * the stub, runs one kind and checks that the last recorded POST is the save with a token.
 * tunnelCall indexes are 0-based, while messages count columns from 1, so index 6 is reported as
 * 7番目. assertRefused starts no stub itself and checks only the local record.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * フェーズ2の装置だけの動作7〜10（トンネル用発信・着信テーブル、アドレスプール、自動ファームウェア更新）。
 * POST はどれも、同じページを GET して得たトークンを運ぶ。
 */
public class TunnelFunctionTest extends ToolTestSupport {

	private static final String TEL = "0311111111";
	/**
	 * Matches the csrfid field between tabs: a 36-character UUID issued by the stub.
	 */
	private static final String TOKEN = "\tcsrfid=[0-9a-f-]{36}\t";

	/** トンネル用発信テーブルの1行（38列）：TCP と UDP、検索条件1だけ */
	private static String[] tunnelCall() {
		// Limit -1 keeps the trailing empty strings, so all 38 columns stay. Search condition 1
		// fills indexes 5 to 11: valid flag, destination address, destination TCP port,
		// destination UDP port, source address, source TCP port, source UDP port. Conditions 2 and
		// 3 begin at 12 and 19 and are off; the numbers sit at 26 and 27.
		return ("1,1,1,1,0,1,192.0.2.0/24,80,any,198.51.100.0/24,any,1000-2000,0,,,,,,,0,,,,,,,"
				+ "0312345001,0312345002,64,4,1,300,0,,secretkey,1,user@example.com,pw123").split(",", -1);
	}

	private static String line(String[] columns) {
		return String.join(",", columns) + "\n";
	}

	private static String tunnelCall(int column, String value) {
		String[] columns = tunnelCall();
		// Replaces one column, by 0-based index, in a fresh copy.
		columns[column] = value;
		return line(columns);
	}

	/** 不正な設定ファイルは機器に何も送らずに拒まれる */
	private void assertRefused(String kind, String content, String message) throws Exception {
		String path = write("setting.csv", content).getPath();
		assertEquals(1, runOnStub("-k", kind, "-t", TEL, "-x", path));
		assertTrue(message, publicLog().contains(message));
		assertTrue(record("local").isEmpty());
	}

	private List<String> runFunction(String kind, String content) throws Exception {
		startStub(2);
		String path = write("setting.csv", content).getPath();
		assertEquals(0, runOnStub("-k", kind, "-t", TEL, "-x", path));
		List<String> lines = record(TEL);
		// After its post word, the save also carries gMcomPostResult=0.
		assertTrue(lines.get(lines.size() - 1).matches("/cgi-bin/v2/save.cgi\texecute=実行" + TOKEN + "gMmntSavePost=gMmntSavePost\tgMcomPostResult=0"));
		return lines;
	}

	@Test
	public void setsTheTunnelCallTable() throws Exception {
		String[] second = tunnelCall();
		second[0] = " 2";	// 前後の空白は除いて送る
		second[6] = "2001:db8::/32";
		second[9] = "2001:db8:1::/48";
		List<String> lines = runFunction("7", line(tunnelCall()) + line(second));

		assertEquals(3, lines.size());
		String first = lines.get(0);
		// TCP and UDP columns set to 1 arrive as 2, and ICMP 0 arrives as 0.
		assertTrue(first.startsWith("/cgi-bin/v2/sip_tunnel_qos_table.cgi\tgMsettTnlEntry=1\tgMsettTnlValid=1\tgMsettTnlTcp=2\tgMsettTnlUdp=2\tgMsettTnlIcmp=0\t"));
		assertTrue(first.contains("\tgMsettTnlS1DstAddr=192.0.2.0\tgMsettTnlS1DstMask=24\tgMsettTnlS1DstTcpMode=1\tgMsettTnlS1DstTcpStart=80\tgMsettTnlS1DstTcpEnd=80"
				+ "\tgMsettTnlS1DstUdpMode=0\tgMsettTnlS1DstUdpStart=\tgMsettTnlS1DstUdpEnd=\tgMsettTnlS1SrcAddr=198.51.100.0\tgMsettTnlS1SrcMask=24"));
		// 1000-2000 gives mode 1 with start 1000 and end 2000. Condition 2, which is switched off,
		// sends valid 0 and empty fields.
		assertTrue(first.contains("\tgMsettTnlS1SrcUdpMode=1\tgMsettTnlS1SrcUdpStart=1000\tgMsettTnlS1SrcUdpEnd=2000\tgMsettTnlS2Valid=0\tgMsettTnlS2DstAddr=\t"));
		assertTrue(first.contains("\tgMsettTnlDstTel=0312345001\tgMsettTnlSecDstTel=0312345002\tgMsettTnlBand=64\tgMsettTnlMaxSession=4"));
		assertTrue(first.matches(".*\tgMsettTnlUserId=user@example.com\tgMsettTnlPasswd=pw123\texecute=設定" + TOKEN + "gMsettSipTunnelQoSTableBtmPost=gMsettSipTunnelQoSTableBtmPost"));
		assertTrue(lines.get(1).startsWith("/cgi-bin/v2/sip_tunnel_qos_table.cgi\tgMsettTnlEntry=2\t"));
		// IPv6 prefixes are split the same way: 2001:db8::/32 becomes 2001:db8:: and 32.
		assertTrue(lines.get(1).contains("\tgMsettTnlS1DstAddr=2001:db8::\tgMsettTnlS1DstMask=32\t"));
	}

	@Test
	public void setsTheTunnelAcceptTable() throws Exception {
		// One entry with three prefix columns; the empty third column sends empty Addr3 and Mask3.
		// The two lines are the form and the save.
		List<String> lines = runFunction("8", "1,192.0.2.0/24,2001:db8::/32,\n");

		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("/cgi-bin/v2/sip_tunnel_incoming.cgi\tgMsettTnlInEntry=1\tgMsettTnlInAddr1=192.0.2.0\tgMsettTnlInMask1=24"
				+ "\tgMsettTnlInAddr2=2001:db8::\tgMsettTnlInMask2=32\tgMsettTnlInAddr3=\tgMsettTnlInMask3=\texecute=設定" + TOKEN
				+ "gMsettSipTunnelIncomingPost=gMsettSipTunnelIncomingPost"));
	}

	@Test
	public void setsTheTunnelAddressPool() throws Exception {
		// An IPv4 address with its mask, then an IPv6 address with its prefix length.
		List<String> lines = runFunction("9", "192.0.2.1/24,2001:db8:ff::1/64\n");

		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("/cgi-bin/v2/addrpool.cgi\tgMsettAddrpoolV4Addr=192.0.2.1\tgMsettAddrpoolV4Mask=24"
				+ "\tgMsettAddrpoolV6Addr=2001:db8:ff::1\tgMsettAddrpoolV6Prefix=64\texecute=設定" + TOKEN + "gMsettAddrpoolTopPost=gMsettAddrpoolTopPost"));
	}

	@Test
	public void setsTheAutoUpdate() throws Exception {
		// The time 0330 is split into hour 03 and minute 30.
		List<String> lines = runFunction("10", "1,http://update.example.com/fw/,0330\n");

		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("/cgi-bin/v2/upload_auto.cgi\tgMmntAutoValid=1\tgMmntAutoUrl=http://update.example.com/fw/"
				+ "\tgMmntAutoHour=03\tgMmntAutoMinute=30\texecute=設定" + TOKEN + "gMmntUploadAutoPost=gMmntUploadAutoPost"));
	}

	@Test
	public void refusesBadTunnelCallTables() throws Exception {
		startStub(2);
		// Two identical rows, so the second repeats entry 1.
		assertRefused("7", line(tunnelCall()) + line(tunnelCall()), "2行目の有効行の，エントリ番号は既に登録されています。 (=1)");
		String[] noProtocol = tunnelCall();
		// With TCP and UDP off and ICMP already 0, no protocol is left.
		noProtocol[2] = noProtocol[3] = "0";
		assertRefused("7", line(noProtocol), "1行目の有効行に，有効なプロトコルがありません。");
		String[] noSearch = tunnelCall();
		// Turns condition 1 off and empties its fields; conditions 2 and 3 are already off.
		for (int i = 5; i < 12; i++) {
			noSearch[i] = (i == 5) ? "0" : "";
		}
		assertRefused("7", line(noSearch), "1行目の有効行に，有効な検索条件がありません。");
		// 33 is above the 32 bits of an IPv4 address.
		assertRefused("7", tunnelCall(6, "192.0.2.0/33"), "1行目の有効行の，7番目の値が不正です。 (=192.0.2.0/33)");
		// An IPv4 destination paired with an IPv6 source.
		assertRefused("7", tunnelCall(9, "2001:db8::/32"), "1行目の有効行の，宛先と送信元のアドレスの種類が異なります。");
		// A port range whose start is above its end.
		assertRefused("7", tunnelCall(7, "2000-1000"), "1行目の有効行の，8番目の値が不正です。 (=2000-1000)");
		assertRefused("7", tunnelCall(27, "0312345001"), "1行目の有効行の，発信先と予備の電話番号が同じです。");
		assertRefused("7", tunnelCall(26, "110"), "1行目の有効行の，27番目の電話番号は設定できない番号です。 (=110)");
		assertRefused("7", tunnelCall(31, ""), "1行目の有効行の，32番目の値が不正です。 (=)");
		assertRefused("7", tunnelCall(36, ""), "1行目の有効行の，37番目の値が不正です。 (=)");
		assertRefused("7", tunnelCall(36, "user"), "1行目の有効行の，37番目の値が不正です。 (=user)");
		// 同じ検索条件（IPv6 は正規化して比べる）
		String[] v6 = tunnelCall();
		v6[6] = "2001:db8::/32";
		v6[9] = "2001:db8:1::/48";
		String[] sameV6 = v6.clone();
		sameV6[0] = "2";
		// The entry number differs, yet this full, upper-case address equals 2001:db8::/32, so
		// condition 1 counts as already registered. Only the start of the message is checked.
		sameV6[6] = "2001:0DB8:0:0:0:0:0:0/32";
		assertRefused("7", line(v6) + line(sameV6), "2行目の有効行のデータは既に登録されています。 (= 検索条件1：");
	}

	@Test
	public void refusesBadTunnelAcceptTablesAndAddressPools() throws Exception {
		startStub(2);
		assertRefused("8", "1,192.0.2.0/33,,\n", "1行目の有効行の，2番目の値が不正です。 (=192.0.2.0/33)");
		assertRefused("8", "1,255.255.255.255/32,,\n", "1行目の有効行の，2番目の値が不正です。 (=255.255.255.255/32)");
		// 129 is above the 128 bits of an IPv6 address.
		assertRefused("8", "1,2001:db8::/129,,\n", "1行目の有効行の，2番目の値が不正です。 (=2001:db8::/129)");
		// The third column repeats the second column's address written out in full, and it is that
		// third column that is refused.
		assertRefused("8", "1,2001:db8::1/64,2001:0db8:0:0:0:0:0:1/64,\n", "1行目の有効行の，3番目の値が不正です。 (=2001:0db8:0:0:0:0:0:1/64)");
		// A second line is refused even with another entry number; kinds 9 and 10 below are
		// refused the same way.
		assertRefused("8", "1,192.0.2.0/24,,\n2,192.0.2.0/25,,\n", "2行目の有効行の，値が不正です。");

		assertRefused("9", "224.0.0.1/8,2001:db8::1/64\n", "1行目の有効行の，1番目の値が不正です。 (=224.0.0.1/8)");
		// Multicast, link-local and loopback IPv6 addresses.
		for (String v6 : new String[] { "ff02::1/64", "fe80::1/64", "::1/128" }) {
			assertRefused("9", "192.0.2.1/24," + v6 + "\n", "1行目の有効行の，2番目の値が不正です。 (=" + v6 + ")");
		}
		assertRefused("9", "192.0.2.1/24,2001:db8::1/64\n192.0.2.2/24,2001:db8::2/64\n", "2行目の有効行の，値が不正です。");
	}

	@Test
	public void refusesBadAutoUpdates() throws Exception {
		startStub(2);
		StringBuffer longUrl = new StringBuffer("http://update.example.com/");
		// Starts at 26 characters and adds 3 until the length is above 128, so the URL ends up 131
		// characters long (26 + 35 × 3).
		while (longUrl.length() <= 128) {
			longUrl.append("fw/");
		}
		assertRefused("10", "1," + longUrl + ",0330\n", "1行目の有効行の，2番目の値が許容範囲外です。");
		// Hour 24 does not exist.
		assertRefused("10", "1,http://update.example.com/,2460\n", "1行目の有効行の，3番目の値が不正です。 (=2460)");
		// A port that is not a number.
		assertRefused("10", "1,http://update.example.com:port/,0330\n", "1行目の有効行の，2番目の値が不正です。 (=http://update.example.com:port/)");
		assertRefused("10", "1,http://update.example.com/,0330\n0,http://update.example.com/,0400\n", "2行目の有効行の，値が不正です。");
	}

	@Test
	public void stopsAndReportsWhenTheDeviceRefusesAPostWithoutToken() throws Exception {
		startStub(2);
		String path = write("setting.csv", "192.0.2.1/24,2001:db8:ff::1/64\n").getPath();
		// Removes the save request's csrfid property, so runWith is used with -i, -d and -p given
		// explicitly.
		String properties = properties().replace("valrabex.tool.pkgdist.request.save.csrfid=csrfid\n", "");

		assertEquals(1, runWith(properties, "-i", LAN, "-d", DEST, "-p", PORT, "-k", "9", "-t", TEL, "-x", path));

		assertTrue(publicLog().contains("[ERROR] エラー内容：トークンが不正です"));
		List<String> lines = record(TEL);
		// The address pool POST is the only one recorded. The stub records a POST only after its
		// token check passes, and otherwise answers with the token error page that the tool then
		// logs.
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("/cgi-bin/v2/addrpool.cgi\t"));
	}
}
