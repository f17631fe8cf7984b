/*
 * Wraps a single boolean in an object's public Value field.
 */
package com.talvira.mfwa.structs;

public class BooleanValue
{        
    public boolean Value;
}
