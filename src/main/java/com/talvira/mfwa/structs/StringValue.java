/*
 * Wraps a single string in an object's public Value field.
 */
package com.talvira.mfwa.structs;

public class StringValue
{
    public String Value;
}
