/*
 * Checked exception that carries only a message string.
 */
package com.torvavio.ExifDriver.Values;

public class UndefinedValueAccessException extends Exception
{
	private static final long serialVersionUID = 1L;
	public UndefinedValueAccessException(String s)
	{
		super(s);
	}
}
