/*
 * Holds a Window and the ObjectWindowResults for it in private fields with getter and setter
 * pairs. Both start null.
 */
package com.talvira.mfwa.structs;

public class NewObjectStatus
{
    private Window window;

    public Window getWindow()
    {
        return window;
    }

    public void setWindow(Window window)
    {
        this.window = window;
    }

    public void setResult(ObjectWindowResults result)
    {
        this.result = result;
    }

    public ObjectWindowResults getResult()
    {
        return result;
    }
    private ObjectWindowResults result;
}
