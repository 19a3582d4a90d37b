package com.fenlavan.system.classloader.disassembly;

public class Class_File
{

	/** Read the big-endian four byte value at index **/
	public static int readU4(byte[] code, int index)
	{
		return ((code[index] & 0xff) << 24) | ((code[index + 1] & 0xff) << 16)
			| ((code[index + 2] & 0xff) << 8) | (code[index + 3] & 0xff);
	}
}
