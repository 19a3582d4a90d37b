/*
 * Holds a wide-prefixed instruction: the prefix byte, then the modified opcode and its wider
 * operands, all copied from a code array. writeBytes and getLength give 4 or 6 bytes. slideByOne
 * moves index back by one.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

public class WideOpCode extends OpCode {


	public WideOpCode(byte[] code, int bcindex) {
		super();
		original_index = bcindex;

		//copy and remember the opcode itself
		bytecode = code[bcindex];
		index = bcindex;

		int amount = 0;
		// 0x84 is iinc, whose wide form has a two-byte index and a two-byte constant: 5 bytes with
		// the modified opcode, against 3 for the others.
		if ( (code[bcindex + 1] & 0xff) == 0x84) { //iinc takes slightly more arguments
			amount = 5;
		}
		else {
			amount = 3;
		}

		//copy the arguments
		argument_bytes = new byte[amount];
		System.arraycopy(code, bcindex + 1, argument_bytes, 0, amount);
	}


	public int writeBytes(ByteArrayOutputStream out) {
		out.write(bytecode);
		out.write(argument_bytes, 0, argument_bytes.length);
		return 1 + argument_bytes.length;
	}

	public int getLength()
	{
		return 1 + argument_bytes.length;
	}

	public int slideByOne()
	{
		index--;
		return 0;
	}
}
