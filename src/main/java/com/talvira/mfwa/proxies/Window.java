/*
 * Lets Java close one of the page's windows by its id.
 */
package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSNamespace;

/**
 * The page's windows.
 */
@JSNamespace("MFWA.Window")
public interface Window
{
	void closeWindow(int id);
}
