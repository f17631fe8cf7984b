/*
 * Builds a report object from a Throwable by copying its class name, message and stack frames;
 * ErrorCode is not filled by this conversion.
 */
package com.talvira.jsinterop;

// For report
public class MFWAException {

    public String Name;
    public String Message;
    public String ErrorCode;
    public MFWAStackElement[] Stack;
    public MFWAException InnerException;

    public MFWAException() {
        // Empty
    }

    public MFWAException(Throwable e) {
        this.Name = e.getClass().getName();
        this.Message = e.getMessage();
        this.Stack = MFWAStackElement.parse(e.getStackTrace());
        Throwable ex = e.getCause();
        // Recursion stops at the first null cause.
        if (ex != null)
            this.InnerException = new MFWAException(ex);
    }
}
