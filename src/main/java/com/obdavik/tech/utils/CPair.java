/*
 * Immutable pair that orders first by its first element and then by its second, with null sorting
 * before any value. Equality and hash code are built from both elements, and null is allowed in
 * either. compareTo casts non-null elements to Comparable, so pairs can be ordered only when their
 * element types are comparable.
 */
package com.obdavik.tech.utils;

public class CPair<FIRST, SECOND> implements Comparable<CPair< FIRST, SECOND>>{
	
	  public final FIRST first;
	   public final SECOND second;
	   
	   /**
	    * Package-private, so code elsewhere builds pairs through of.
	    */
	   CPair( FIRST first, SECOND second) {
		   
	      this.first = first;
	      this.second = second;
	   }
	   
	   public static<FIRST, SECOND> CPair<FIRST, SECOND> of( FIRST first, SECOND second) {
		   
	      return new CPair<FIRST, SECOND>( first, second);
	   }


	   @SuppressWarnings("unchecked")
	public int compareTo( CPair<FIRST, SECOND> o) {
		   
	      int cmp = CPair.compare( first, o.first);
	      
	      return cmp == 0 ? CPair.compare( second, o.second) : cmp;
	   }
	   
	   @SuppressWarnings("unchecked")
	private static <T> int compare(T o1, T o2) {
		   
	      // Null sorts first, so (null, x) compares below (1, y) with -1, before any second
	      // element is looked at.
	      return o1 == null ? o2 == null ? 0 : -1 : o2 == null ? 1 : ((Comparable<T>)o1).compareTo( o2);
	   }


	   public int hashCode() {
		   
	      // Example: (null, null) hashes to 0, and equal pairs always give equal hashes.
	      return 31 * CPair.hashcode( first) + CPair.hashcode( second);
	   }
	   
	   private static int hashcode( Object o) {
		   
	      return o== null ? 0 : o.hashCode();
	   }
	   

	   public boolean equals( Object obj) {
		   
	      // Type arguments are not checked, so pairs with different declared types are equal when
	      // their elements are equal.
	      if ( !(obj instanceof CPair<?, ?> ) ) return false;
	      
	      if ( this == obj) return true;
	   
	      return CPair.equal( first, ((CPair<?,?>)obj).first) && CPair.equal( second, ((CPair<?,?>)obj).second);
	   }
	   
	   private static boolean equal( Object o1, Object o2) {
		   
	      if ( o1 == null ) return o2 == null;
	      
	      return o1 == o2 || o1.equals( o2);
	   }

	   
	   public String toString() {
		   
	      // Example: first 1 and second "a" print as (1, a).
	      return "(" + first + ", " + second + ')';
	   }
}
