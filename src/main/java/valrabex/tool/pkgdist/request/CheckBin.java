/*
 * Recognizes the two upload binaries by sampling bytes at fixed offsets. Each table pairs an
 * offset with an expected byte value, and isMatch scans the file once, checking each entry in
 * turn.
 */
package valrabex.tool.pkgdist.request;

import java.io.FileInputStream;
import java.io.IOException;

public class CheckBin {
	
	/**
	 * Each row is {offset, expected byte}, in ascending offset order; it differs from prm_bin only
	 * in the first row's value.
	 */
	static private int[][] sw_bin = {
		{1,1},
		{32,77},
		{33,45},
		{34,72},
		{35,71},
		{36,87},
		{37,48},
		{38,49},
		{39,70}
		};

	static private int[][] prm_bin = {
		{1,2},
		{32,77},
		{33,45},
		{34,72},
		{35,71},
		{36,87},
		{37,48},
		{38,49},
		{39,70}
		};

	public static void main(String[] args) throws IOException {
		CheckBin cb = new CheckBin();
		if (cb.isSwBin("src/valrabex/tool/pkgdist/labo/sw.bin") == true ) {
			System.out.println("sw.binです！");
		}
		if (cb.isPrmBin("src/valrabex/tool/pkgdist/labo/prm.bin") == true ) {
			System.out.println("prm.binです！");
		}
	}
	
	public boolean isSwBin(String filePath) {
		return isMatch(filePath, sw_bin);
	}

	public boolean isPrmBin(String filePath) {
		return isMatch(filePath, prm_bin);
	}

	/* 指定オフセットのバイト値が全てパターンと一致するか */
	private boolean isMatch(String filePath, int[][] pattern) {
		boolean rc = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			int c;
			int cnt = 0;
			int idx = 0;
			// idx advances only when the byte count reaches the current row's offset, so rows must
			// be sorted. A mismatch stops with false, a file that ends before the last row also
			// yields false, and any IOException, including a missing file, gives false.
			while((c=fis.read())!=-1) {
				if (cnt == pattern[idx][0]) {
					if (c == pattern[idx][1]) {
						idx++;
					} else {
						break;
					}
				}
				if (pattern.length <= idx) {
					rc = true;
					break;
				}
				cnt++;
			}
			fis.close();
		} catch (IOException e) {
			rc= false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					rc= false;
				}
			}
		}
		return rc;
	}
}
