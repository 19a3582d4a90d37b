/*
 * Checks the text that LineNumberTable writes: each file name on its own line, files in name
 * order, and under each name a pc:line entry per mapping with the pc as four upper-case hex
 * digits, sorted by pc.
 */
package com.fenlavan.system.classloader.disassembly;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LineNumberTableTest {

	static String written(LineNumberTable table) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.write(out);
		// Lets the expected strings use \n on any platform.
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	public void writeSortsFilesByNameAndLinesByPc() {
		LineNumberTable table = new LineNumberTable();
		table.addLineMap("Main.java", 0x40, 20);
		table.addLineMap("Main.java", 0, 10);
		table.addLineMap("Zeta.java", 5, 3);
		table.addLineMap("Main.java", 0x1ab, 30);
		table.addLineMap("Alpha.java", 0x12, 7);
		assertEquals("Alpha.java\n0012:7\nMain.java\n0000:10\n0040:20\n01AB:30\nZeta.java\n0005:3\n", written(table));
	}

	@Test
	public void reOffsetMovesOnlyLaterPcsOfThatFile() {
		LineNumberTable table = new LineNumberTable();
		table.addLineMap("A.java", 4, 1);
		table.addLineMap("A.java", 8, 2);
		table.addLineMap("A.java", 12, 3);
		table.addLineMap("B.java", 12, 9);
		table.reOffset("A.java", 4, -1);
		table.reOffset("None.java", 0, 5);
		// Only A.java pcs greater than 4 move back one, so 8 becomes 7 and 12 becomes 000B.
		// B.java's 12 and the reOffset call for a file with no entries change nothing.
		assertEquals("A.java\n0004:1\n0007:2\n000B:3\nB.java\n000C:9\n", written(table));
	}

	@Test
	public void emptyTableWritesNothing() {
		assertEquals("", written(new LineNumberTable()));
	}
}
