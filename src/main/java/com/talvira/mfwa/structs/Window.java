package com.talvira.mfwa.structs;

/**
 * A window of the page, such as the metadata card.
 */
public class Window
{
    private int id;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
