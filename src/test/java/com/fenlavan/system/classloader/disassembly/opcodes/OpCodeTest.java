/*
 * Builds instructions over hand-written code arrays and checks two things. Each instruction must
 * report the length it occupies and write back exactly the bytes it was read from. Switch
 * instructions must recompute their alignment padding from their current index after slideByOne,
 * while original_index keeps the pc they were read at.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class OpCodeTest {

	/**
	 * Narrows int literals to bytes so that values such as 0xff can be written unsigned;
	 * StatisticsTest reuses this helper.
	 */
	static byte[] code(int... bytes) {
		byte[] code = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			code[i] = (byte) bytes[i];
		}
		return code;
	}

	static byte[] written(OpCode op) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every write is also checked to return the same count that getLength reports.
		assertEquals(op.getLength(), op.writeBytes(out));
		return out.toByteArray();
	}

	@Test
	public void instructionsReadAndReEmitTheirBytes() {
		byte[] code = code(
			0x03,                                   //  0: iconst_0
			0x10, 0x05,                             //  1: bipush 5
			0x11, 0x01, 0x00,                       //  3: sipush 256
			0xc5, 0x00, 0x07, 0x02,                 //  6: multianewarray #7 2
			0xb9, 0x00, 0x09, 0x02, 0x00,           // 10: invokeinterface #9 2
			0xc4, 0x84, 0x00, 0x01, 0xff, 0xfe,     // 15: wide iinc 1 -2
			0xc4, 0x15, 0x01, 0x00);                // 21: wide iload 256
		OpCode[] ops = { new SingleOpCode(code, 0), new OpCode1(code, 1), new OpCode2(code, 3),
			new OpCode3(code, 6), new OpCode4(code, 10), new WideOpCode(code, 15), new WideOpCode(code, 21) };
		// Each entry is the pc where the next instruction starts, so the expected length is end
		// minus start, for example 10 - 6 = 4 for multianewarray.
		int[] ends = { 1, 3, 6, 10, 15, 21, 25 };
		for (int i = 0; i < ops.length; i++) {
			int start = ops[i].index;
			assertEquals(ends[i] - start, ops[i].getLength());
			assertArrayEquals(Arrays.copyOfRange(code, start, ends[i]), written(ops[i]));
		}
		// wide iinc carries five argument bytes, the other wide instructions three
		assertEquals(5, ops[5].argument_bytes.length);
		assertEquals(3, ops[6].argument_bytes.length);
	}

	@Test
	public void switchPaddingFollowsTheIndex() {
		byte[] code = code(
			0x00, 0x00,
			0xaa, 0,                                //  2: tableswitch, 1 byte padding
			0, 0, 0, 30, 0xff, 0xff, 0xff, 0xff,    //     default 30, low -1
			0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0, 26,   //     high 0, offsets
			0xab, 0, 0, 0,                          // 24: lookupswitch, 3 bytes padding
			0, 0, 0, 20, 0, 0, 0, 1,                //     default 20, 1 pair
			0, 0, 0, 5, 0, 0, 0, 18);               //     5: 18
		OpCode table = new TableSwitchOpCode(code, 2);
		OpCode lookup = new LookupSwitchOpCode(code, 24);
		// The tableswitch at 2 takes 1 opcode byte, 1 padding byte to reach pc 4, 12 bytes of
		// default, low and high, and (0 - (-1) + 1) * 4 = 8 bytes of offsets, 22 in all. The
		// lookupswitch takes 1 + 3 + 8 + 8 = 20.
		assertEquals(22, table.getLength());
		assertArrayEquals(Arrays.copyOfRange(code, 2, 24), written(table));
		assertEquals(20, lookup.getLength());
		assertArrayEquals(Arrays.copyOfRange(code, 24, 44), written(lookup));

		table.slideByOne();
		lookup.slideByOne();
		assertEquals(1, table.index);
		assertEquals(2, table.original_index);
		byte[] slid = written(table);
		// At index 1 the tableswitch needs two padding bytes, so it grows to 23 bytes and
		// everything after the padding matches code[4..24] shifted by one. At 23 the lookupswitch
		// needs no padding and is 17 bytes long.
		assertEquals(23, slid.length);
		assertArrayEquals(Arrays.copyOfRange(code, 4, 24), Arrays.copyOfRange(slid, 3, 23));
		byte[] slidLookup = written(lookup);
		assertEquals(17, slidLookup.length);
		assertArrayEquals(Arrays.copyOfRange(code, 28, 44), Arrays.copyOfRange(slidLookup, 1, 17));
	}
}
