/*
 * Declares an entry point whose main method does nothing.
 */
package com.minonix.data;

public class Main
{

	public static void main(String[] args)
	{
	}
}
