package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSError;
import com.talvira.jsinterop.JSErrorType;
import com.talvira.jsinterop.JSMethod;
import com.talvira.jsinterop.JSNamespace;
import com.talvira.jsinterop.MFWAError;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.PropertyValue;

/**
 * The page's actions.
 */
@JSNamespace("MFWA.Actions")
public interface Actions
{
	/**
	 * Shows the metadata card for dropped files. The card creates the object and answers it with the
	 * card's results; a cancelled card is a JSError.
	 */
	@JSMethod(name = "newDragDocument", async = true)
	@JSErrorType(MFWAError.class)
	DragDropCreationInfo newDragDocument(String defaultObjectName, FileUpload[] files,
			PropertyValue[] propertyValues) throws JSError;
}
