package com.talvira.jsinterop;

/** For reporting */
@Deprecated
public class RESTException {

public String Name;
public String Message;
/**
 * Structured frames; StackText below carries a plain display string instead.
 */
public RESTStackElement[] Stack;
public RESTException InnerException;
/** This stores the stack text, for direct display to the user **/
public String StackText;
public String ErrorCode;
}
