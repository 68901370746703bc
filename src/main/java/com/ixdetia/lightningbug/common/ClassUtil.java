package com.ixdetia.lightningbug.common;

public class ClassUtil {

	private ClassUtil() {
	}

	// Searches the class and its superclasses for a directly implemented interface by name
	public static Class<?> findInterface(Class<?> cls, String interfaceName) {
	    // Names are matched ignoring case, and only interfaces each class lists itself are
	    // checked, not their superinterfaces. Returns null when none match.
	    for ( Class<?> c : cls.getInterfaces() ) {
	        if ( c.getName().equalsIgnoreCase(interfaceName) ) {
	            return c;
	        }
	    }
	    Class<?> sc = cls.getSuperclass();
	    if ( sc == null ) {
	        return null;
	    }
	    else {
	        return findInterface(sc, interfaceName);
	    }
	}

}
