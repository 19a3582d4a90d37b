package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

public class SingleOpCode extends OpCode {


	public SingleOpCode(byte[] code, int bcindex) {
		super();

		original_index = bcindex;

		//copy and remember the opcode itself
		bytecode = code[bcindex];
		index = bcindex;

		//no operands so just create an empty array
		argument_bytes = new byte[0]; 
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
