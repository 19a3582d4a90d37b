/*
 * Checks the static counters that Statistics.analyzeMethod fills from a pc-indexed instruction
 * array, and that reset clears them. It also checks the order and filtering of the HTML report
 * that printStatistics writes from those counters and from class entries.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

public class StatisticsTest {

	/**
	 * The counters are static, so clearing them after each test keeps counts from leaking into the
	 * next.
	 */
	@After
	public void reset() {
		Statistics.reset();
	}

	@Test
	public void analyzeMethodCountsOpcodesFollowersAndArguments() {
		byte[] code = OpCodeTest.code(
			0x15, 0x00,                             // 0: iload 0
			0x3a, 0x03,                             // 2: astore 3
			0x10, 0x00,                             // 4: bipush 0
			0x15, 0x02,                             // 6: iload 2
			0xb1);                                  // 8: return
		// Argument slots stay null, and each instruction is paired with the next one present:
		// iload at 0 with astore, and iload at 6 with return.
		OpCode[] byPc = new OpCode[code.length];
		byPc[0] = new OpCode1(code, 0);
		byPc[2] = new OpCode1(code, 2);
		byPc[4] = new OpCode1(code, 4);
		byPc[6] = new OpCode1(code, 6);
		byPc[8] = new SingleOpCode(code, 8);
		Statistics.analyzeMethod(byPc);

		assertEquals(2, Statistics.opcode_counts[0x15]);
		assertEquals(1, Statistics.opcode_counts[0xb1]);
		assertEquals(1, Statistics.opcode_follow_counts[0x15][0x3a]);
		assertEquals(1, Statistics.opcode_follow_counts[0x15][0xb1]);
		assertEquals(1, Statistics.opcode_follow_counts[0x10][0x15]);
		// Return is last, so nothing is counted as following it.
		assertEquals(0, Statistics.opcode_follow_counts[0xb1][0x15]);
		assertEquals(1, Statistics.iload_index[0]);
		assertEquals(1, Statistics.iload_index[2]);
		assertEquals(1, Statistics.astore_index[3]);
		// Only one-byte arguments of zero are counted, by opcode: iload 0 and bipush 0 count,
		// while astore 3 and iload 2 do not.
		assertEquals(1, Statistics.zero_byte_waste[0x15]);
		assertEquals(1, Statistics.zero_byte_waste[0x10]);
		assertEquals(0, Statistics.zero_byte_waste[0x3a]);

		Statistics.reset();
		assertEquals(0, Statistics.opcode_counts[0x15]);
		assertEquals(0, Statistics.iload_index[0]);
	}

	@Test
	public void reportListsClassesFromLargestToSmallest() {
		byte[] code = OpCodeTest.code(0x04, 0x60);   // iconst_1, iadd
		OpCode[] byPc = { new SingleOpCode(code, 0), new SingleOpCode(code, 1) };
		// After 101 runs iconst_1 has a count of 101. iadd is last in every run and follows
		// nothing, so the report gives it no "Followed by" section.
		for (int i = 0; i < 101; i++) {
			Statistics.analyzeMethod(byPc);
		}
		Statistics.addClassEntry("SmallClass", 10, 3, 1, 1);
		Statistics.addClassEntry("LargeClass", 900, 1, 1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Statistics.printStatistics(out);
		String report = out.toString();

		// Class sizes list LargeClass (900) before SmallClass (10), but the static variable
		// section puts SmallClass first, so the two sections are not ordered by the same figure.
		String sizes = report.substring(report.indexOf("<h1>Class Sizes</h1>"), report.indexOf("<h1>Static Variable Counts</h1>"));
		assertTrue(sizes.indexOf("LargeClass") < sizes.indexOf("SmallClass"));
		String statics = report.substring(report.indexOf("<h1>Static Variable Counts</h1>"));
		assertTrue(statics.indexOf("SmallClass") < statics.indexOf("LargeClass"));
		assertTrue(report.contains("<td><b>101</b></td>"));
		assertTrue(report.contains("<h1>ByteCode 0x4 Followed by...</h1>"));
		assertFalse(report.contains("<h1>ByteCode 0x60 Followed by...</h1>"));
	}
}
