package com.fenlavan.system.classloader.reflection;

import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.disassembly.Class_File;
import com.fenlavan.system.classloader.disassembly.InfoStructure;

import java.util.Hashtable;

public class SourceFileResolver extends Resolver {

   String classname;

   String superclassname;

   int classnumber;

   Hashtable methods = new Hashtable();

   Hashtable statics = new Hashtable();

   Hashtable instances = new Hashtable();

   Class_File classfile = null;

   int number_of_methods = 0;

   int[] flags;

   int private_method_count = 0;

   int method_count = 0;

   int next_available_instance_num = 0;

   int next_available_static_num = 0;

  public SourceFileResolver(Class_File cf)
      throws IllegalArgumentException
  {
    int i;

    classname = cf.getClassName();
    //0x200 is the interface access flag
    if((cf.access_flags & 0x200) == 512)
      addInterfaceClass(classname);

    superclassname = cf.getSuperClassName();
    int next_available_method_num = 0;

    //is the superclassfile there?
    String supername = cf.getSuperClassName();
    Resolver superresolver = null;

    if(supername != null)
      {
	superresolver = getResolver(supername);
	next_available_method_num = superresolver.getPublicMethodCount();

        flags = new int[next_available_method_num + cf.methods.length];

	//grab the flags from the superclass
	for(i = 0; i < next_available_method_num; i++)
	  flags[i] = superresolver.getJavaMethodFlags(i);
      } //else there is no superclass so start from ground up
    else
      {
        flags = new int[cf.methods.length];
	for(i = 0; i < flags.length; i++) //just clear
	  flags[i] = -1;
      }

    boolean interface_class = (cf.access_flags & 0x200) == 512;
    int[] temp_flags = new int[flags.length];
    String method0 = null;
    for(i = 0; i < cf.methods.length; i++)
      {
	InfoStructure mi = cf.methods[i];
	String key = mi.name;
	//0x100 is the native access flag
	boolean nativemethod = ((mi.access_flags & 0x100) != 0);
	if(nativemethod)
	  {
	    //check and see if it is already there
	    int nmnum = getNativeMethodNumber(key);
	    if(nmnum == -1) //ok it's not there
	      if(TINIClassLoader.loadingAPI())
		addNewNativeMethod(key);
	      else //we're loading a user programme
		addNewUserNativeMethod(key);
	  } //if nativemethod
	else //not a native method
	  {
	    int mnum = -1; //default added on
	    //see if it is in the superclass, if it exists override
	    if(superresolver != null)
	      {
		// but only if it's not a private method of the superclass
		mnum = superresolver.getMethodNumber(key);
		if(mnum != -1) {
		  int tempflag = superresolver.getJavaMethodFlags(mnum);
		  if ((tempflag & 2) != 0) { //private
		    mnum = -1;
		  } else {
		    flags[mnum] = mi.access_flags;
		  }
		}
	      }
	    if (mnum == -1) { //if it doesn't override add on
	      if ((mi.access_flags & 2) == 0) {
		mnum = method_count + next_available_method_num;
		++method_count;
		flags[mnum] = mi.access_flags;
	      } else { //it's a private method
		//the number of public methods isn't known yet, so mark
		//private method numbers with 0x10000 and resolve them later
		mnum = private_method_count | 0x00010000;
		temp_flags[private_method_count] = mi.access_flags;
		private_method_count++;
	      }
	    }
	    //check for interface classes
	    if(interface_class)
	      addNewInterfaceMethod(classname, key);
	    Integer nextnum = new Integer(mnum);
	    if(mnum == 0)
	      method0 = key;
	    methods.put(key, nextnum);
	  }
      } //end for

    classfile = cf;

    //copy the private method flags
    System.arraycopy(temp_flags, 0, flags, (method_count +
						next_available_method_num),
		     private_method_count);

    //Now get the fields
    for(i = 0; i < cf.fields.length; i++)
      {
	InfoStructure fi = cf.fields[i];
	String key = fi.name;
	char desc_char = key.charAt(key.indexOf(':')+1);
	//8 is the static access flag
	boolean isstatic = ((fi.access_flags & 8) != 0);
	Hashtable temp;
	int fnum = -1;
	if(isstatic)
	  {
	    temp = statics;
	    fnum = next_available_static_num++;
	    if((desc_char == 'D') || (desc_char == 'J'))
	      ++next_available_static_num;
	  }
	else
	  {
	    temp = instances;
	    fnum = next_available_instance_num++;
	    if((desc_char == 'D') || (desc_char == 'J'))
	      ++next_available_instance_num;
	  }
	Integer nextnum = new Integer(fnum);
	temp.put(key, nextnum);
      }

    classnumber = TINIClassLoader.getNextAvailableClassNumber();
    //hack to take care of jikes: Object's constructor must be method 0
    if(classname.equals("java/lang/Object"))
      {
	Integer INITMNUM = (Integer)methods.get("<init>:()V");
	if(INITMNUM == null)
	  throw new RuntimeException("Object's constructor must exist!!!");
	int initmnum = INITMNUM.intValue();
	if(initmnum != 0) //jikes screwd up
	  {
	    if(method0 == null)
	      {
		System.out.println("Odd...method 0 was not assigned");
		methods.put("<init>:()V", new Integer(0));
	      }
	    else
	      {
		methods.put(method0, INITMNUM);
		methods.put("<init>:()V", new Integer(0));
	      }
	    System.out.println("*** Jikes oddity detected and fixed ***");
	  }
      }
  } //end constructor

  public int getJavaMethodFlags(int mnum)
  {
    if(mnum > 0xffff)
      {
	mnum = getPublicMethodCount() + (mnum & 0x0000ffff);
      }
    return (flags[mnum]);
  }

  /** Return the current total number of methods available
    * from this Class (e.g. superclasses methods + local methods)
    *@return int number of methods
   */
  public int getMethodCount()
  {
    int num = method_count + private_method_count;
    if(superclassname != null)
      {
	Resolver superresolver = getResolver(superclassname);
	num += superresolver.getPublicMethodCount();
      }
    return (num);
  }

  /** Return the current total number of public methods available
    * from this Class (e.g. superclasses methods + local methods)
    *@return int number of public methods.
   */
  public int getPublicMethodCount()
  {
    int num = method_count;
    if(superclassname != null)
      {
	Resolver superresolver = getResolver(superclassname);
	num += superresolver.getPublicMethodCount();
      }
    return (num);
  }

  /** Return the current total number of instance field slots
    * of this class
    *@return int number of instance field slots.
   */
  public int getInstanceCount()
  {
    return (next_available_instance_num);
  }

  /** Return the current total of available static fields
    *@return int number of static fields
   */
  public int getStaticCount()
  {
    return (next_available_static_num);
  }

  /** Return the Hashtable mapping instance field names and type
    * to a field number
    *@see com.fenlavan.system.classloader.reflection.Resolver
    *@return Hashtable instance fields returned with a field key
    *       name:type (as in foo:D) and a value corresponding
    *       to its field number
   */
  public Hashtable getInstanceFieldsAndNumbers()
  {
    return (instances);
  }

  /** Return the Hashtable mapping static field names and type
    * to a field number
    *@see com.fenlavan.system.classloader.reflection.Resolver
    *@return Hashtable static fields returned with a field key
    *      name:type (as in foo:D) and a value corresponding
    *     to its field number
   */
  public Hashtable getStaticFieldsAndNumbers()
  {
    return (statics);
  }

  /** Return the Hashtable mapping method names to a method number
    *@see com.fenlavan.system.classloader.reflection.Resolver
    *@return Hashtable the key is of the form foo:()V and the value
    *           a method number
   */
  public Hashtable getMethodsAndNumbers()
  {
    return (methods);
  }

  /** get the super class name (i.e. java/lang/String)
    *@return String superclass name
   */
  public String getSuperClassName()
  {
    return (superclassname);
  }

   /** Return the class number of this Resolver
     *@return int number
    */
   public int getClassNumber()
   {
     return (classnumber);
   }

  /** Return the method number of the method name_and_params
    *@param name_and_params name of the form name:(params)R i.e. foo:()V
    *            for void foo(); where R is the return type.
    *    @see com.fenlavan.system.classloader.reflection.Resolver
    *  If this class doesn't have it, the superclass is asked.
    *@return int number if exists, -1 when doesn't exist
    */
  public int getMethodNumber(String name_and_params)
  {
    Integer val = (Integer)methods.get(name_and_params);
    if(val == null) //may have a superclass
      {
	if (superclassname != null)
	  {
	    return (getResolver(superclassname).getMethodNumber(name_and_params));
	  }
	else
	  {
	    return (-1);
	  }
      }
    else
      {
	if(val.intValue() > 0xFFFF)
	  {
	    int m = getPublicMethodCount() + (val.intValue() & 0x0000FFFF);
	    return (m);
	  }
	else //public number
	  return (val.intValue());
      }
  }

  /** Return the instance field number of the field name_and_type
    * @param name_and_type name of the form name:T i.e. foo:D for
    *                     double, where T is the type
    *@return int number if exists, -1 when doesn't exist
    */
  public int getInstanceFieldNumber(String name_and_type)
  {
    Integer val = (Integer)instances.get(name_and_type);
    if (val == null)
      return (-1);
    else
      return (val.intValue());
  }

  /** Return the static field number of the field name_and_type
    * @param name_and_type name of the form name:T i.e. foo:D for
    *                     double, where T is the type
    *@return int number if exists, -1 when doesn't exist
    */
  public int getStaticFieldNumber(String name_and_type)
  {
    Integer val = (Integer)statics.get(name_and_type);
    if (val == null)
      return (-1);
    else
      return (val.intValue());
  }

  //cache
  String[] interface_list = null;

  /** Return the array of Strings giving the names of
    * interface files from which this Resolver's class
    * implements methods.
    *@see com.fenlavan.system.classloader.reflection.Resolver
    *@return String[] array of strings where each one is the name of
    *         an interface that this class implements
    */
  public String[] getInterfaceList()
  {
    if(interface_list == null)
      {
	String[] temp = new String[classfile.interfaces.length];
	for(int i = 0; i < temp.length; i++)
	  temp[i] = classfile.getClassNameFromClassEntry(classfile.interfaces[i]);
	interface_list = temp;
      }
    return (interface_list);
  }
}
