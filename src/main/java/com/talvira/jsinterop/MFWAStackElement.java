/*
 * Copies JVM stack frames into plain public-field objects, one per frame and in the same order, so
 * they can be reported as JSON.
 */
package com.talvira.jsinterop;

// For reporting... A POJO JAVA class to give to JSON with the right info
public class MFWAStackElement {

public String FileName;
public String ClassName;
public String MethodName;
public int LineNumber;

    public static MFWAStackElement[] parse(StackTraceElement[] stack) {
        MFWAStackElement[] out = new MFWAStackElement[stack.length];
        int i =0;
        for (StackTraceElement ste: stack) {
            MFWAStackElement restElement = new MFWAStackElement();
            restElement.FileName = ste.getFileName();
            restElement.ClassName = ste.getClassName();
            // The line number is copied as given, so a frame with no line information keeps the
            // negative value that StackTraceElement reports.
            restElement.LineNumber = ste.getLineNumber();
            restElement.MethodName = ste.getMethodName();
            out[i] = restElement;
            i++;
        }
        return out;
    }

}
