package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/** One instruction read from a method's code array. **/
public abstract class OpCode {

	/** the opcode itself **/
	public byte bytecode;

	/** where the instruction stands now **/
	public int index;

	/** where the instruction stood in the code array it was read from **/
	public int original_index;

	/** the bytes after the opcode, switch padding left out **/
	public byte[] argument_bytes;

	/** Write the instruction at its index.
	 ** @return the number of bytes written
	 **/
	public abstract int writeBytes(ByteArrayOutputStream out);

	/** @return the number of bytes the instruction takes at its index **/
	public abstract int getLength();

	/** Move the instruction back one byte **/
	public abstract int slideByOne();
}
