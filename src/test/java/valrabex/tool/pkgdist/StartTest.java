/*
 * Runs the tool with command lines it must refuse and expects status 1 each time; no stub is
 * started.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * 起動（PackageDistributionTool）が動作を始めずに理由を告げて終わる場合。
 */
public class StartTest extends ToolTestSupport {

	@Test
	public void refusesMissingOrUnknownOptionsAndMissingPropertyFile() throws Exception {
		// 引数なし：-k がないので動作を選べない
		assertEquals(1, run());
		assertTrue(publicLog().contains("[ERROR] コマンドラインオプションが不正です。"));

		// 値のないオプション
		assertEquals(1, run("-k"));

		// 動作が受け付けないオプション
		assertEquals(1, run("-k", "11", "-i", LAN, "-d", DEST, "-t", "0311111111", "-z", "1"));
		assertTrue(publicLog().contains("コマンドラインオプションが不正です。 [z]"));

		// 同じオプションを2回（プロパティファイルを読む前なので標準エラー出力だけ）
		assertEquals(1, run("-k", "11", "-k", "11"));

		// -prop のファイルがない
		String missing = new File(tmp.getRoot(), "missing.properties").getPath();
		// Calls execute directly, because run would write a properties file and add its own -prop.
		// The singletons are not reset here.
		assertEquals(1, PackageDistributionTool.execute(new String[] { "-prop", missing, "-k", "11" }));
	}
}
