package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSNamespace;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.Vault;

/**
 * The web access page.
 */
@JSNamespace("MFWA")
public interface MFWA
{
	/**
	 * Adds the object to the page's listing.
	 */
	void addItem(ObjectVersion objectVersion);

	Vault getActiveVault();
}
