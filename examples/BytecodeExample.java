/* Bytecode instruction objects, opcode statistics and a line number table, run as
 * java -cp target/classes examples/BytecodeExample.java
 */
import com.fenlavan.system.classloader.disassembly.LineNumberTable;
import com.fenlavan.system.classloader.disassembly.opcodes.*;

import java.io.ByteArrayOutputStream;

public class BytecodeExample {
	public static void main(String[] args) {
		// Each entry is an unsigned byte value that the loop below narrows to a signed byte with
		// the same bits. Switch padding runs from the byte after the opcode up to the next
		// multiple of four, so the tableswitch at 18 pads 19 up to 20 with one byte and the
		// lookupswitch at 40 pads 41 up to 44 with three.
		int[] bytes = {
			0x03,                                   //  0: iconst_0
			0x10, 0x05,                             //  1: bipush 5
			0x11, 0x01, 0x00,                       //  3: sipush 256
			0xc4, 0x84, 0x00, 0x01, 0x00, 0x02,     //  6: wide iinc 1 2
			0xc4, 0x15, 0x01, 0x00,                 // 12: wide iload 256
			0x15, 0x00,                             // 16: iload 0
			0xaa, 0,                                // 18: tableswitch, 1 byte padding
			0, 0, 0, 42, 0, 0, 0, 0, 0, 0, 0, 1,    //     default 42, low 0, high 1
			0, 0, 0, 22, 0, 0, 0, 26,               //     offsets
			0xab, 0, 0, 0,                          // 40: lookupswitch, 3 bytes padding
			0, 0, 0, 20, 0, 0, 0, 1,                //     default 20, 1 pair
			0, 0, 0, 5, 0, 0, 0, 18,                //     5: 18
			0xb1                                    // 60: return
		};
		byte[] code = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			code[i] = (byte) bytes[i];
		}

		// Each instruction is read from the shared code array at its start pc, so these indices
		// must match the layout above.
		OpCode[] ops = {
			new SingleOpCode(code, 0), new OpCode1(code, 1), new OpCode2(code, 3),
			new WideOpCode(code, 6), new WideOpCode(code, 12), new OpCode1(code, 16),
			new TableSwitchOpCode(code, 18), new LookupSwitchOpCode(code, 40), new SingleOpCode(code, 60)
		};
		// Slots where no instruction starts stay null; this pc-indexed array is the form
		// Statistics.analyzeMethod reads.
		OpCode[] byPc = new OpCode[code.length];
		for (int i = 0; i < ops.length; i++) {
			print(ops[i]);
			byPc[ops[i].index] = ops[i];
		}
		System.out.println("after slideByOne:");
		// Only the switches change length when they move back, because their padding follows the
		// index. The tableswitch at 17 needs two padding bytes (18 up to 20) and grows to 23
		// bytes, while the lookupswitch at 39 needs none and shrinks to 17.
		ops[6].slideByOne();
		ops[7].slideByOne();
		print(ops[6]);
		print(ops[7]);

		// Statistics keeps its counts in static fields, so each call adds to whatever earlier
		// calls counted.
		Statistics.analyzeMethod(byPc);
		Statistics.addClassEntry("Small", 120, 1, 2, 3);
		Statistics.addClassEntry("Large", 900, 4, 5, 6);
		Statistics.printStatistics(System.out);

		LineNumberTable table = new LineNumberTable();
		table.addLineMap("Main.java", 0, 10);
		table.addLineMap("Main.java", 18, 12);
		table.addLineMap("Main.java", 40, 20);
		table.addLineMap("Helper.java", 60, 7);
		// Only Main.java pcs after 18 move, so 40 becomes 39. The write then prints Helper.java
		// 003C:7 first, then Main.java 0000:10, 0012:12 and 0027:20.
		table.reOffset("Main.java", 18, -1);
		table.write(System.out);
	}

	/** Print an instruction's index, length and the bytes it writes **/
	static void print(OpCode op) {
		// writeBytes emits the padding that fits the instruction's current index, so output
		// printed after slideByOne differs from the bytes it was read from.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		op.writeBytes(out);
		StringBuilder hex = new StringBuilder();
		for (byte b : out.toByteArray()) {
			hex.append(String.format(" %02x", b));
		}
		System.out.println(op.index + ": length " + op.getLength() + "," + hex);
	}
}
