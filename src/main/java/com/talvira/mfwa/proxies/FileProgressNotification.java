package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSNamespace;
import com.talvira.mfwa.structs.ObjectFile;
import com.talvira.mfwa.structs.ObjectVersion;

/**
 * The page's progress of file transfers. Each transfer gets an id from showDownloadProgress or
 * showProgress.
 */
@JSNamespace("MFWA.FileProgressNotification")
public interface FileProgressNotification
{
	String showDownloadProgress(ObjectVersion objectVersion, ObjectFile objectFile);

	String showProgress(ObjectVersion objectVersion, String text, boolean upload, ObjectFile objectFile);

	void updateProgress(int transferID, int percent, boolean download);

	void updateStatus(int transferID, boolean success, String message, boolean download);
}
