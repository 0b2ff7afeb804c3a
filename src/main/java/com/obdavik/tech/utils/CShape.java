/*
 * Value object that pairs a type code with a colour code. Equality, ordering and hashing all work
 * null-safely over both fields, so shapes can be compared, sorted or used as hash keys.
 */
package com.obdavik.tech.utils;

public class CShape{

	public Integer m_type;
	public Integer m_color;
	
	public CShape(Integer type, Integer color)
	{
		m_type = type;
		m_color = color;
	}
	/**
	 * decide to color or shape are tha same at two shapes
	 * 
	 * @param shape another shape
	 * @return true if shape m_type or color as shape
	 */
	public boolean shareColorOrTypeWith(CShape shape)
	{
		// True when either field matches; two null types count as a match.
		return equal(m_type, shape.m_type) || equal(m_color, shape.m_color);
	}
	
	@Override
	public boolean equals(Object that) {
		boolean result = false;
		// The instanceof check also makes equals(null) return false.
		if ( !(that instanceof CShape) ) return false;
		if (this == that) {
			result = true;
		}
		else {
			CShape rhs = (CShape)that;
			result = 
					equal(m_type, rhs.m_type) && 
					equal(m_color, rhs.m_color);
		}
		return result;
	}	
	private boolean equal(Object aThis, Object aThat) {
		return aThis==null ? aThat==null : aThis.equals(aThat);
	}	
	
	/**
	 * Orders by type first and by colour only on a tie; a null field sorts before any value.
	 */
	public int compareTo(CShape rhs) {
		int result = compare(m_type, rhs.m_type);
		if (result == 0 ) result = compare(m_color, rhs.m_color);
		return result;
	}	
	private int compare(Object aThis, Object aThat) {
		int result = 0;
		if (aThis == null) {
			result = (aThat == null ? 0 : -1);
		}
		else if (aThat == null) {
			result = 1;
		}
		else {
			// The cast relies on both fields being Integer, which is Comparable.
			result = ((Comparable)aThis).compareTo(aThat);
		}
		return result;
	}	

	@Override
	public int hashCode() {
		// Combines the same two fields that equals uses, so equal shapes always hash alike.
		int result = 0;
		result = 31*result + hashcode(m_type);
		result = 31*result + hashcode(m_color);
		return result;
	}
	private int hashcode(Object arg) {
		return arg==null ? 0 : arg.hashCode();
	}
}
