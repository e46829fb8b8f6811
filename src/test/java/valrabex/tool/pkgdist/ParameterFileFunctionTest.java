/*
 * Drives kinds 1 to 3 against DeviceStub. put places files built by bin under a <number>/ folder,
 * either in the stub's data folder (what a device holds) or in the -m folder (what the tool reads
 * or writes). After each run the tests compare the bytes on both sides and read the stub's
 * per-device record of POSTs and the public log. Two numbers, given through an -l list file, check
 * that each device is handled on its own.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import valrabex.tool.pkgdist.request.Request;

/**
 * 動作1（設定パラメータのダウンロード）、2（アップロード）、3（ファームウェアの更新）。
 */
public class ParameterFileFunctionTest extends ToolTestSupport {

	private static final String TEL1 = "0311111111";
	private static final String TEL2 = "0322222222";

	/** CheckBin が認めるファイル（1バイト目が種類 1:sw.bin 2:prm.bin、32〜39バイト目が M-HGW01F） */
	static byte[] bin(int kind, String tag) {
		// 64 bytes hold the kind byte at offset 1, the mark at 32 to 39 and a tag from 48 on. The
		// tag makes files of the same kind differ. Tags here are ASCII, so tag.length() is their
		// byte count; a tag longer than 16 bytes would run past the array and make arraycopy
		// throw.
		byte[] bytes = new byte[64];
		bytes[1] = (byte) kind;
		System.arraycopy("M-HGW01F".getBytes(), 0, bytes, 32, 8);
		System.arraycopy(tag.getBytes(), 0, bytes, 48, tag.length());
		return bytes;
	}

	private Path put(File dir, String path, byte[] bytes) throws Exception {
		Path file = dir.toPath().resolve(path);
		// The path carries a <number>/ folder that may not exist yet.
		Files.createDirectories(file.getParent());
		return Files.write(file, bytes);
	}

	@Test
	public void downloadsEachNumbersParameterFileIntoItsOwnFolder() throws Exception {
		// Phase 1: the stub checks no token on POST.
		startStub(1);
		put(data, TEL1 + "/prm.bin", bin(2, "one"));
		put(data, TEL2 + "/prm.bin", bin(2, "two"));
		String tels = write("tels.txt", TEL1 + "\n" + TEL2 + "\n").getPath();
		File out = tmp.newFolder("out");

		// -l names the list of numbers, and -m names the folder that receives <number>/prm.bin for
		// each of them.
		assertEquals(0, runOnStub("-k", "1", "-l", tels, "-m", out.getPath()));

		assertArrayEquals(bin(2, "one"), Files.readAllBytes(out.toPath().resolve(TEL1 + "/prm.bin")));
		assertArrayEquals(bin(2, "two"), Files.readAllBytes(out.toPath().resolve(TEL2 + "/prm.bin")));
		// 64 is the length of every array that bin builds.
		assertTrue(publicLog().contains("File-Size: 64"));
	}

	@Test
	public void uploadsTheParameterFileToEachDeviceAndReboots() throws Exception {
		// Phase 2, so each POST must carry the token the stub issued for that page.
		startStub(2);
		File m = tmp.newFolder("m");
		put(m, TEL1 + "/prm.bin", bin(2, "one"));
		put(m, TEL2 + "/prm.bin", bin(2, "two"));
		String tels = write("tels.txt", TEL1 + "\n" + TEL2 + "\n").getPath();

		assertEquals(0, runOnStub("-k", "2", "-l", tels, "-m", m.getPath()));

		assertArrayEquals(bin(2, "one"), Files.readAllBytes(data.toPath().resolve(TEL1 + "/prm.bin")));
		assertArrayEquals(bin(2, "two"), Files.readAllBytes(data.toPath().resolve(TEL2 + "/prm.bin")));
		// The stub appends each device's POSTs to data/<number>/record.txt in the order they
		// arrive: the upload form first, then the restart.
		assertTrue(record(TEL2).get(0).contains("\texecute=更新\t"));
		assertTrue(record(TEL2).get(1).startsWith("/cgi-bin/v2/restart.cgi\t"));

		// アップロードしたものをダウンロードすると同じバイト列
		File out = tmp.newFolder("out");
		// Downloading TEL1's file again must give back exactly the uploaded bytes.
		assertEquals(0, runOnStub("-k", "1", "-t", TEL1, "-m", out.getPath()));
		assertArrayEquals(bin(2, "one"), Files.readAllBytes(out.toPath().resolve(TEL1 + "/prm.bin")));
	}

	@Test
	public void uploadsFirmwareAndWaitsForTheFlashWrite() throws Exception {
		// The password file gives TEL1 its own password, while TEL2 is checked against the common
		// password admin.
		startStub(1, "admin", TEL1 + ",pw-one\n");
		File m = tmp.newFolder("m");
		put(m, TEL1 + "/sw.bin", bin(1, "firmware"));
		put(m, TEL2 + "/sw.bin", bin(1, "firmware2"));
		String tels = write("tels.txt", TEL1 + "\n" + TEL2 + "\n").getPath();

		assertEquals(0, runOnStub("-k", "3", "-l", tels, "-m", m.getPath()));

		assertArrayEquals(bin(1, "firmware"), Files.readAllBytes(data.toPath().resolve(TEL1 + "/sw.bin")));
		assertArrayEquals(bin(1, "firmware2"), Files.readAllBytes(data.toPath().resolve(TEL2 + "/sw.bin")));
		String log = publicLog();
		int check = log.indexOf("Flashへの書き込み状況を確認します。");
		// A value above 0 means the message was found and something was logged before it.
		assertTrue(check > 0);
		int first = log.indexOf("GET /cgi-bin/upload_status.cgi", check);
		// The stub answers 処理中です once after each non-restart POST on the -d side, so the tool must
		// ask for the status page at least twice after the check message.
		assertTrue(log.indexOf("GET /cgi-bin/upload_status.cgi", first + 1) > first);
		// 番号ごとのパスワードで状況を確認する
		assertFalse(log.contains("401 Unauthorized"));
	}

	@Test
	public void refusesAMissingFileAFolderOrTheWrongKindOfFileBeforeUploading() throws Exception {
		startStub(1);
		File m = tmp.newFolder("m");
		// The same arguments are reused for three runs, and the -m folder is changed between them.
		String[] args = { "-k", "2", "-t", TEL1, "-m", m.getPath() };

		// Nothing exists yet at m/<TEL1>/prm.bin.
		assertEquals(1, runOnStub(args));
		assertTrue(publicLog().contains("ファイルが存在しません。"));

		// Creates a folder under the file's name.
		Files.createDirectories(m.toPath().resolve(TEL1 + "/prm.bin"));
		assertEquals(1, runOnStub(args));
		assertTrue(publicLog().contains("指定されたファイルはディレクトリです。"));

		Files.delete(m.toPath().resolve(TEL1 + "/prm.bin"));
		// Kind byte 1 marks firmware, so a prm.bin of that kind is refused.
		put(m, TEL1 + "/prm.bin", bin(1, "firmware"));
		assertEquals(1, runOnStub(args));
		assertTrue(publicLog().contains("ファイルの種類が不正です。"));

		// None of the refused runs got as far as storing a file for TEL1 on the stub.
		assertFalse(new File(data, TEL1 + "/prm.bin").exists());
	}

	@Test
	public void keepsAnEarlierDownloadUnderATimeStampedName() throws Exception {
		startStub(1);
		put(data, TEL1 + "/prm.bin", bin(2, "new"));
		File out = tmp.newFolder("out");
		put(out, TEL1 + "/prm.bin", bin(2, "old"));

		// A prm.bin already in out/<TEL1> is kept under a backup name before the new one is
		// written.
		assertEquals(0, runOnStub("-k", "1", "-t", TEL1, "-m", out.getPath()));

		File dir = new File(out, TEL1);
		assertArrayEquals(bin(2, "new"), Files.readAllBytes(new File(dir, "prm.bin").toPath()));
		// Backup names are prm.bin. followed by ten digits from Request.BACKUP_SUFFIX_FORMAT.
		String[] backups = dir.list((d, name) -> name.matches("prm\\.bin\\.[0-9]{10}"));
		assertEquals(1, backups.length);
		assertArrayEquals(bin(2, "old"), Files.readAllBytes(new File(dir, backups[0]).toPath()));

		// 退避できないとき（その名前のフォルダがある）も、古い内容に書き足さない
		File out2 = tmp.newFolder("out2");
		File dir2 = put(out2, TEL1 + "/prm.bin", bin(2, "old")).toFile().getParentFile();
		// Creates a folder for the name that this format gives for each second from now over the
		// next 120 seconds. A name formed from the current time during a run that ends within that
		// span is therefore already taken.
		for (int s = 0; s < 120; s++) {
			new File(dir2, "prm.bin." + new SimpleDateFormat(Request.BACKUP_SUFFIX_FORMAT).format(new Date(System.currentTimeMillis() + s * 1000L))).mkdir();
		}
		assertEquals(1, runOnStub("-k", "1", "-t", TEL1, "-m", out2.getPath()));
		assertTrue(publicLog().contains("既存のファイルを退避できません。"));
		assertArrayEquals(bin(2, "new"), Files.readAllBytes(new File(dir2, "prm.bin").toPath()));
	}

	@Test
	public void reportsNoFileWhenTheDeviceHasNoParameterFile() throws Exception {
		// No prm.bin is placed in the stub's data folder, so the stub answers the download with
		// plain text instead of a file.
		startStub(1);
		File out = tmp.newFolder("out");

		assertEquals(0, runOnStub("-k", "1", "-t", TEL1, "-m", out.getPath()));

		// The run still ends with status 0, and no File-Name line is logged.
		assertFalse(publicLog().contains("File-Name"));
	}
}
