/*
 * Holds one lookupswitch instruction taken from a code array: its opcode byte, then the aligned
 * block of default offset, pair count and match/offset pairs. The padding between the two is not
 * stored but rebuilt from the current index. Moving the instruction with slideByOne can therefore
 * change its length.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import com.fenlavan.system.classloader.disassembly.Class_File;

import java.io.ByteArrayOutputStream;

public class LookupSwitchOpCode extends OpCode {

	public LookupSwitchOpCode(byte[] code, int bcindex) {
		super();
		original_index = bcindex;

		//copy and remember the opcode itself
		bytecode = code[bcindex];

		// index keeps the opcode position while bcindex moves past the opcode.
		index = bcindex++;

		//skip the padding bytes
		while ((bcindex & 0x03) != 0) {
			bcindex++;
		}

		int npairs = Class_File.readU4(code, bcindex + 4);

		// Default offset and pair count take 8 bytes and each pair 8 more; e.g. 3 pairs copy 32
		// bytes.
		int amount = 8 + (8 * npairs);

		//copy everything else
		argument_bytes = new byte[amount];
		System.arraycopy(code, bcindex, argument_bytes, 0, amount);
	}

	public int getLength()
	{
		int temp_index = index;
		temp_index++; //skip past the opcode

		int written = 1;

		// Padding is counted from the current index: at index 5 there are 2 pad bytes, but after
		// sliding to 4 there are 3.
		while ((temp_index & 0x03) != 0) {
			temp_index++;
			written++;
		}

		return written + argument_bytes.length;
	}

	public int writeBytes(ByteArrayOutputStream out) {
		out.write(bytecode);
		int temp_index = index;
		temp_index++; //skip past the opcode

		int written = 1;

		while ((temp_index & 0x03) != 0) {
			temp_index++;
			out.write(0);
			written++;
		}

		out.write(argument_bytes, 0, argument_bytes.length);

		return written + argument_bytes.length;
	}

	public int slideByOne()
	{
		index--;
		return 0;
	}
}
