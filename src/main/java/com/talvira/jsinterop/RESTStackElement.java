/*
 * Public-field record of one stack frame: file, class, method and line.
 */
package com.talvira.jsinterop;

// For reporting
 public class RESTStackElement {

 public String FileName;
 public String ClassName;
 public String MethodName;
 public int LineNumber;
 }
