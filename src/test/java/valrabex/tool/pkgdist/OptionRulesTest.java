/*
 * Runs the tool through ToolTestSupport.run without starting the device stub. Each broken command
 * line must end with status 1 and leave a given message in the public log.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * コマンドラインオプションの規則（プロパティファイルの型・範囲・選択肢と CommandOptionManager）。
 * どれも機器に問い合わせる前に終わる。
 */
public class OptionRulesTest extends ToolTestSupport {

	/**
	 * run returns the exit status. The message is searched for anywhere in the public log, so a
	 * prefix of the full text is enough.
	 */
	private void assertRefused(String message, String... args) throws Exception {
		assertEquals(1, run(args));
		assertTrue(publicLog().contains(message));
	}

	@Test
	public void refusesValuesOutsideTheirTypeRangeOrList() throws Exception {
		String tel = "0311111111";
		// 70000 is above 65535, the largest TCP port, so -p fails its range check; the message
		// echoes the option letter and the value.
		assertRefused("許容範囲外です。 (p:70000)", "-k", "11", "-i", LAN, "-d", DEST, "-p", "70000", "-t", tel);
		assertRefused("許容範囲外です。", "-k", "11", "-i", "0.0.0.5", "-d", DEST, "-t", tel);
		assertRefused("許容範囲外です。", "-k", "11", "-i", LAN, "-d", "127.0.0.255", "-t", tel);
		assertRefused("オプションの値が選択肢にありません。 (b:100)", "-k", "11", "-i", LAN, "-d", DEST, "-b", "100", "-t", tel);
		// -o is not accepted with kind 11, so the refusal names the letter in brackets.
		assertRefused("コマンドラインオプションが不正です。 [o]", "-k", "11", "-i", LAN, "-d", DEST, "-o", "prm.bin", "-t", tel);
		assertRefused("コマンドラインオプションが不正です。", "-k", "12", "-i", LAN, "-d", DEST, "-t", tel);
	}

	@Test
	public void refusesBadTelephoneNumbersAndUploadWithoutParentDirectory() throws Exception {
		assertRefused("電話番号が不正です。 (110)", "-k", "11", "-i", LAN, "-d", DEST, "-t", "110");
		assertRefused("電話番号が不正です。 (03-1111-1111)", "-k", "11", "-i", LAN, "-d", DEST, "-t", "03-1111-1111");
		// After the two bad numbers, the log must also hold the message that no number was given.
		assertTrue(publicLog().contains("電話番号が指定されていません。"));
		// Kind 2 reads its files from the -m folder, so leaving -m out is refused.
		assertRefused("-m オプションを指定してください。", "-k", "2", "-i", LAN, "-d", DEST, "-t", "0311111111");
	}
}
