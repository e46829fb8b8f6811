/*
 * Checks that CheckBin tells firmware from parameter files by the kind byte at offset 1 and the
 * mark at offsets 32 to 39. The arrays come from ParameterFileFunctionTest.bin and are written to
 * temporary files, because CheckBin takes paths.
 */
package valrabex.tool.pkgdist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valrabex.tool.pkgdist.request.CheckBin;

public class CheckBinTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(byte[] bytes) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), bytes);
		return file.getPath();
	}

	@Test
	public void tellsFirmwareFromParameterFilesByKindByteAndMark() throws Exception {
		CheckBin checkBin = new CheckBin();
		String sw = file(ParameterFileFunctionTest.bin(1, "sw"));
		String prm = file(ParameterFileFunctionTest.bin(2, "prm"));
		assertTrue(checkBin.isSwBin(sw));
		assertFalse(checkBin.isPrmBin(sw));
		assertTrue(checkBin.isPrmBin(prm));
		assertFalse(checkBin.isSwBin(prm));

		byte[] wrongMark = ParameterFileFunctionTest.bin(2, "prm");
		// Offset 39 is the mark's last byte, so changing that one byte is enough for a refusal.
		wrongMark[39] = 'X';
		assertFalse(checkBin.isPrmBin(file(wrongMark)));
		// Kind 2 is set at offset 1, but three bytes cannot hold the mark.
		assertFalse(checkBin.isPrmBin(file(new byte[] { 0, 2, 0 })));
	}
}
