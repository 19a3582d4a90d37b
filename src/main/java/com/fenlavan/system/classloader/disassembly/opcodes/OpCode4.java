/*
 * Represents an instruction of one opcode byte plus four operand bytes copied from a code array,
 * so writeBytes and getLength both give 5. slideByOne moves index back by one while original_index
 * keeps the position it was read from.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

public class OpCode4 extends OpCode {


	public OpCode4(byte[] code, int bcindex) {
		super();

		original_index = bcindex;

		//copy and remember the opcode itself
		bytecode = code[bcindex];
		index = bcindex;

		//copy the four arguments
		argument_bytes = new byte[4]; 
		// The four bytes following the opcode are copied as-is, and writeBytes emits them again in
		// the same order.
		argument_bytes[0] = code[bcindex + 1];
		argument_bytes[1] = code[bcindex + 2];
		argument_bytes[2] = code[bcindex + 3];
		argument_bytes[3] = code[bcindex + 4];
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
