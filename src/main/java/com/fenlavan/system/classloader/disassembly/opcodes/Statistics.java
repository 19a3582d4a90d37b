/*
 * Gathers counts over decoded methods and per-class entries in static tables, then writes them out
 * as an HTML report. analyzeMethod tallies opcode frequencies, which opcode follows which, local
 * indices used by the one-byte load and store forms, and zero first operand bytes. addClassEntry
 * records class-level figures that the report lists sorted by each column. All state is static and
 * shared until reset replaces it.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

public class Statistics
{
	/**
	 * Indexed by unsigned opcode value; opcode_follow_counts[a][b] counts how often b is the next
	 * non-null opcode after a.
	 */
	public static int[] opcode_counts = new int[256];
	public static int[][] opcode_follow_counts = new int[256][256];

	/**
	 * Per opcode, counts instructions whose first operand byte is zero.
	 */
	static int[] zero_byte_waste = new int[256];

	/**
	 * Each array counts, per one-byte local index, how often that load or store opcode used it.
	 */
	static int[] iload_index = new int[256];
	static int[] lload_index = new int[256];
	static int[] fload_index = new int[256];
	static int[] dload_index = new int[256];
	static int[] aload_index = new int[256];
	
	static int[] istore_index = new int[256];
	static int[] lstore_index = new int[256];
	static int[] fstore_index = new int[256];
	static int[] dstore_index = new int[256];
	static int[] astore_index = new int[256];

	/**
	 * Only reset and printStatistics touch compound here.
	 */
	public static int compound = 0;
	static int branch_waste = 0;


	/**
	 * Clears the tables by putting new zeroed arrays and empty Vectors in place, dropping all
	 * class entries.
	 */
	public static void reset()
	{
		compound = 0;
		opcode_counts = new int[256];
		opcode_follow_counts = new int[256][256];

		zero_byte_waste = new int[256];

		iload_index = new int[256];
		lload_index = new int[256];
		fload_index = new int[256];
		dload_index = new int[256];
		aload_index = new int[256];
		
		istore_index = new int[256];
		lstore_index = new int[256];
		fstore_index = new int[256];
		dstore_index = new int[256];
		astore_index = new int[256];

		classNames = new Vector();
		classSizes = new Vector();
		staticCounts = new Vector();
		instanceCounts = new Vector();
		methodCounts = new Vector();
	}


	public static void analyzeMethod(OpCode[] opcodes)
	{
		int next, arg;

		for (int i = 0; i < opcodes.length; i++) {
			OpCode op = opcodes[i];

			if (op != null) {
				// Masking turns the signed byte into 0..255, so opcodes above 127 index the arrays
				// correctly.
				int bc = op.bytecode & 0xff;
				arg = 0;

				switch(bc){

				case 21:   // iload
					arg = op.argument_bytes[0] & 0xff;
					iload_index[arg]++;
					break;

				case 22:   // lload
					arg = op.argument_bytes[0] & 0xff;
					lload_index[arg]++;
					break;

				case 23:   // fload
					arg = op.argument_bytes[0] & 0xff;
					fload_index[arg]++;
					break;

				case 24:   // dload
					arg = op.argument_bytes[0] & 0xff;
					dload_index[arg]++;
					break;

				case 25:   // aload
					arg = op.argument_bytes[0] & 0xff;
					aload_index[arg]++;
					break;

				case 54:   // istore
					arg = op.argument_bytes[0] & 0xff;
					istore_index[arg]++;
					break;

				case 55:   // lstore
					arg = op.argument_bytes[0] & 0xff;
					lstore_index[arg]++;
					break;

				case 56:   // fstore
					arg = op.argument_bytes[0] & 0xff;
					fstore_index[arg]++;
					break;

				case 57:   // dstore
					arg = op.argument_bytes[0] & 0xff;
					dstore_index[arg]++;
					break;

				case 58:   // astore
					arg = op.argument_bytes[0] & 0xff;
					astore_index[arg]++;
					break;

				}

				opcode_counts[bc]++;

				// Null slots are skipped to reach the following instruction, and setting next to
				// the length stops the scan after one follower. The last instruction counts no
				// follower.
				next = i+1;
				while(next < opcodes.length)
				{
					if(opcodes[next] == null)
					{
						next++;
						continue;
					}
					int follow = opcodes[next].bytecode & 0xff;
					opcode_follow_counts[bc][follow]++;
					next = opcodes.length;
				}

				// Counted whatever the opcode, as long as it has at least one operand byte.
				if(op.argument_bytes.length > 0 && op.argument_bytes[0] == 0)
				{
					zero_byte_waste[bc] ++;
				}
			}
		}
	}

	/**
	 * The compound count goes to standard output, not to o.
	 */
	public static void printStatistics(OutputStream o)
	{
		System.out.println("Compound Statements I made (at a 1-byte savings each): "+compound);
		try {
			PrintWriter out = new PrintWriter(o);

			out.println("<a href=\"#classsize\">Sort By: Class Sizes</a><br>");
			out.println("<a href=\"#static\">Sort By: Static Variable Count</a><br>");
			out.println("<a href=\"#instance\">Sort By: Instance Variable Count</a><br>");
			out.println("<a href=\"#method\">Sort By: Method Count</a><br>");
			out.println("<a href=\"#load\">LOAD/STORE usage</a><br>");
			out.println("<a href=\"#bc\">Byte Code Craziness</a><br>");

			out.println("<h1>Zero Byte Wastage</h1>");
			printTable(out, zero_byte_waste);

			out.println("<h1>Raw OpCode Counts</h1>");
			printTable(out, opcode_counts);

			out.println("<a name=\"classsize\"></a>");
			out.println("<h1>Class Sizes</h1>");
			printClassList(out, sortBy(classSizes));

			out.println("<a name=\"static\"></a>");
			out.println("<h1>Static Variable Counts</h1>");
			printClassList(out, sortBy(staticCounts));

			out.println("<a name=\"instance\"></a>");
			out.println("<h1>Instance Variable Counts</h1>");
			printClassList(out, sortBy(instanceCounts));

			out.println("<a name=\"method\"></a>");
			out.println("<h1>Method Counts</h1>");
			printClassList(out, sortBy(methodCounts));


			out.println("<a name=\"load\"></a>");
			out.println("<h1>ILOAD Usage</h1>");
			printTable(out, iload_index);

			out.println("<h1>LLOAD Usage</h1>");
			printTable(out, lload_index);

			out.println("<h1>FLOAD Usage</h1>");
			printTable(out, fload_index);

			out.println("<h1>DLOAD Usage</h1>");
			printTable(out, dload_index);

			out.println("<h1>ALOAD Usage</h1>");
			printTable(out, aload_index);


			out.println("<h1>Istore Usage</h1>");
			printTable(out, istore_index);
			
			out.println("<h1>Lstore Usage</h1>");
			printTable(out, lstore_index);
			
			out.println("<h1>Fstore Usage</h1>");
			printTable(out, fstore_index);
			
			out.println("<h1>Dstore Usage</h1>");
			printTable(out, dstore_index);
			
			out.println("<h1>Astore Usage</h1>");
			printTable(out, astore_index);

			out.println("<a name=\"bc\"></a>");
			// A follow table is printed only for opcodes with some follower counted more than 100
			// times.
			for(int i = 0; i < 256; i++)
			{
				if(tableHasLargeValue(opcode_follow_counts[i]))
				{
					out.println("<h1>ByteCode 0x"+Integer.toHexString(i)+" Followed by...</h1>");
					printTable(out, opcode_follow_counts[i]);
				}
			}
			out.flush();
		}
		catch(Exception e)
		{
			// Any exception while writing ends the report with a console message; what was already
			// written stays in the writer.
			System.out.println("Could not print statistics");
		}
	}


	public static boolean tableHasLargeValue(int[] table)
	{
		for(int i = 0; i < table.length; i++)
		{
			if(table[i] > 100)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs at least 256 entries, laid out as 16 rows of 16. The row is the high hex digit and the
	 * column the low one; e.g. entry 0x2A is row "2x", column xA. Values above 100 are bold,
	 * matching tableHasLargeValue.
	 */
	static void printTable(PrintWriter out, int[] table) throws Exception
	{
		out.println("<table border=1><tr><td> Address </td><td> x0 </td><td> x1 </td><td> x2 </td><td> x3 </td><td> x4 </td><td> x5 </td><td> x6 </td><td> x7 </td><td> x8 </td><td> x9 </td><td> xA </td><td> xB </td><td> xC </td><td> xD </td><td> xE </td><td> xF </td></tr>");
		for(int i = 0; i < 16; i++)
		{
			out.print("<tr><td>"+Integer.toHexString(i)+"x</td>");
			for(int j = 0; j < 16; j++)
			{
				out.print("<td>");
				int val = table[i*16+j];
				if(val > 100)
				{
					out.print("<b>");
				}
				out.print(val);
				if(val > 100)
				{
					out.print("</b>");
				}
				out.print("</td>");
			}
			out.println("</tr>");
		}
		out.print("</table>");
	}

	/**
	 * Parallel lists: one index refers to the same class in each, in addClassEntry call order.
	 */
	static Vector classNames = new Vector();
	static Vector classSizes = new Vector();
	static Vector staticCounts = new Vector();
	static Vector instanceCounts = new Vector();
	static Vector methodCounts = new Vector();

	static void printClassList(PrintWriter out, int[] order)
	{
		out.println("<table border=1><tr><td> Class Name </td><td> Class Size </td><td> Static Count </td><td> Instance Count </td><td> Method Count </td></tr>");
		for(int i = 0; i < order.length; i++)
		{
			// order holds indices into the parallel lists, so rows follow that order and show all
			// five columns.
			String name = (String) classNames.elementAt(order[i]);
			int size = ((Integer) classSizes.elementAt(order[i])).intValue();
			int sc = ((Integer) staticCounts.elementAt(order[i])).intValue();
			int ic = ((Integer) instanceCounts.elementAt(order[i])).intValue();
			int mc = ((Integer) methodCounts.elementAt(order[i])).intValue();

			out.println("<tr><td>"+name+"</td><td>"+
			size+"</td><td>"+
			sc+"</td><td>"+
			ic+"</td><td>"+mc+"</td></tr>");
		}

		out.println("</table>");
	}

	public static void addClassEntry(String name, int size, int sc, int ic, int num)
	{
		// All five lists grow together so they keep the same length.
		classNames.addElement(name);
		classSizes.addElement(new Integer(size));
		staticCounts.addElement(new Integer(sc));
		instanceCounts.addElement(new Integer(ic));
		methodCounts.addElement(new Integer(num));
	}

	/**
	 * Selection sort by descending value that returns indices and leaves the lists unchanged; ties
	 * go to the earlier entry. E.g. values [5,9,5] give order [1,0,2]. Each pass scans every
	 * entry, so the cost is quadratic in the class count.
	 */
	private static int[] sortBy(Vector sortable)
	{
		int val;
		int highest;
		int maxval;

		int[] order = new int[classNames.size()];
		boolean[] used = new boolean[order.length];


		for(int i = 0; i < order.length; i++)
		{
			highest = -1;
			maxval = -1;
			for(int j = 0; j < order.length; j++)
			{
				if(used[j])
					continue;
				val = ((Integer) sortable.elementAt(j)).intValue();
				if(val > maxval) 
				{
					maxval = val;
					highest = j;
				}
			}
			// maxval starts at -1, so an entry is picked only when its value is at least 0.
			if(maxval == -1 || highest == -1)
			{
				System.out.println("Problem with the sort!");
			}
			order[i] = highest;
			used[highest] = true;
		}
		return order;
	}
}
