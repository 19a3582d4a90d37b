/*
 * Represents an instruction of one opcode byte plus two operand bytes copied from a code array, so
 * writeBytes and getLength both give 3. slideByOne moves index back by one while original_index
 * keeps the position it was read from.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

public class OpCode2 extends OpCode {


	public OpCode2(byte[] code, int bcindex) {
		super();

		original_index = bcindex;

		//copy and remember the opcode itself
		bytecode = code[bcindex];
		index = bcindex;

		//copy the two arguments
		argument_bytes = new byte[2]; 
		// Operand bytes are kept in code order and written back unchanged.
		argument_bytes[0] = code[bcindex + 1];
		argument_bytes[1] = code[bcindex + 2];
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
