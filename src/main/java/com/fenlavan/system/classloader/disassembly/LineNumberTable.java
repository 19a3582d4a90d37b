/*
 * Keeps, for each source file name, a list of pairs that map a bytecode offset to a source line.
 * It can shift the offsets past a given point and can print the table. addLineMap appends entries
 * and reOffset changes them in place. write then sorts the file names alphabetically and each
 * file's entries by offset. It prints each name followed by one "PPPP:line" line per entry.
 * Sorting happens only on output, so entries may be added in any order.
 */
package com.fenlavan.system.classloader.disassembly;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LineNumberTable
{

	/**
	 * Maps each file name to a Vector of TableNode; a name is present only after its first
	 * addLineMap call.
	 */
	private Hashtable fileHash = new Hashtable();

	public void addLineMap(String filename, int pc, int lineNum)
	{
		Vector file = (Vector) fileHash.get(filename);
		TableNode node = new TableNode();
		if(file == null)
		{
			file = new Vector();
		}
		node.pc = pc;
		node.lineNum = lineNum;
		file.addElement(node);
		// Storing the Vector again matters only for a name's first entry; later calls put back the
		// same Vector.
		fileHash.put(filename, file);
	}

	public void reOffset(String filename, int pc, int offset)
	{
		Vector file = (Vector) fileHash.get(filename);
		TableNode node;
		if(file == null)
		{
			return;
		}
		for(int i = 0; i < file.size(); i++)
		{
			node = (TableNode) file.elementAt(i);
			// Only entries strictly after pc move, so an instruction at pc keeps its offset; e.g.
			// pc 10 with offset -1 turns 12 into 11 but leaves 10.
			if(node.pc > pc)
			{
				node.pc = node.pc + offset;
			}
		}

	}

	public void write(OutputStream os)
	{
		PrintStream ps = new PrintStream(os);
		HasCompareTo[] elements;

		StupidString[] names;

		int count;

		// The array is sized from the map, so the enumeration below fills it exactly.
		names = new StupidString[fileHash.size()];

		Enumeration elm = fileHash.keys();

		// there are no source files
		if(!elm.hasMoreElements())
		{
			return;
		}
		count = 0;
		// The first key is read before the loop, each pass stores the previous key, and the last
		// key is stored after the loop, so count ends equal to the map size.
		String name = (String) elm.nextElement();

		while(elm.hasMoreElements())
		{
			names[count++] = new StupidString(name);
			name = (String) elm.nextElement();
		}
		names[count++] = new StupidString(name);

		sort(names, 0, count - 1);
		for(count = 0; count < names.length; count++)
		{
			Vector victor = (Vector) fileHash.get(names[count].stupid);
			elements = new HasCompareTo[victor.size()];
			System.arraycopy(victor.toArray(), 0, elements, 0,
							 victor.size());
			sort(elements, 0, elements.length - 1);
			ps.println(names[count]);
			for(int i = 0; i < elements.length; i++)
			{
				TableNode node = (TableNode) elements[i];
				ps.print(toHex2(node.pc));
				ps.print(":");
				ps.println(node.lineNum);
			}
		}
	}

	/**
	 * Recursive in-place quicksort over info[start..end] inclusive, with info[start] as the pivot
	 * value.
	 */
	private void sort(HasCompareTo[] info, int start, int end)
	{
		HasCompareTo item, tmp;
		int pivot = start;

		if(start >= end)
		{
			return;
		}
		item = info[pivot];
		for(int i = start + 1; i <= end; i++)
		{
			// A smaller element goes to the pivot item's left: the item shifts one slot right and,
			// when there is a gap, info[i] takes its old slot. E.g. [3,1,2] becomes [1,3,2] and
			// then [1,2,3], with pivot ending at 2; equal elements stay to the right.
			if(item.compareTo(info[i]) > 0)
			{
				tmp = info[pivot + 1];
				info[pivot + 1] = info[pivot];
				info[pivot] = tmp;
				if((i - pivot) != 1)
				{
					info[pivot] = info[i];
					info[i] = tmp;
				}
				pivot++;
			}
		}
		sort(info, start, pivot - 1);
		sort(info, pivot + 1, end);
	}

	static byte hex[] = "0123456789ABCDEF".getBytes();

	static String toHex1(int x)
	{
		byte[] name = new byte[2];
		name[0] = hex[(x >> 4) & 0xF];
		name[1] = hex[x & 0xF];
		return new String(name);
	}

	/**
	 * Formats the low 16 bits as four uppercase hex digits and drops higher bits; e.g. 300 gives
	 * "012C".
	 */
	static String toHex2(int x)
	{
		byte[] name = new byte[4];
		name[0] = hex[(x >> 12) & 0xF];
		name[1] = hex[(x >> 8) & 0xF];
		name[2] = hex[(x >> 4) & 0xF];
		name[3] = hex[x & 0xF];
		return new String(name);
	}

	class TableNode implements HasCompareTo 
	{
		int pc;
		int lineNum;

		/**
		 * Orders by pc only, so two nodes with the same pc compare equal whatever their lines.
		 */
		public int compareTo(Object o)
		{
			if(o instanceof TableNode)
			{
				TableNode t = (TableNode) o;
				if(pc < t.pc)
				{
					return -1;
				}
				else if(pc == t.pc)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
			return -1;
		}
	}

	class StupidString implements HasCompareTo 
	{
		public String stupid;

		public StupidString(String x)
		{
			stupid = x;
		}

		public String toString()
		{
			return stupid.toString();
		}

		public int compareTo(Object o)
		{
			return stupid.compareTo(((StupidString) o).stupid);
		}
	}

	interface HasCompareTo
	{
		public int compareTo(Object o);
	}
}
