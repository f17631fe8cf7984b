/*
 * Wraps the server's REST endpoints for objects, files and the session. Each method builds a path
 * under /REST/ that ends in .aspx from the object's type, id and version strings, picks an HTTP
 * verb and a request body, and passes them to the shared RESTHandler. The handler returns the
 * response as the named class and reports failures as RESTException. Uploads take two calls:
 * createUploadSession posts a FileUpload, and commitUploadSession puts a FileUpload onto one file
 * of an object version. Removal calls send the emptyString field as their body, while GET calls
 * send null.
 */
package com.talvira.mfwa;

import com.talvira.mfwa.structs.BooleanValue;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjID;
import com.talvira.mfwa.structs.ObjIDAndVer;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectFile;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.SessionInfo;
import com.talvira.mfwa.structs.StringValue;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RESTOperations {

	/**
	 * Created in the constructor and used by every call; because it is public, replacing it
	 * redirects all later requests from this instance.
	 */
	public RESTHandler handler;
	
	public RESTOperations() {
		super();
		handler = new RESTHandler();
	}
	
	public HttpURLConnection downloadFile(ObjIDAndVer objVer, ObjectFile objectFile, String hmac) throws RESTException
	{
		Map<String,String> headers = null;
		
		// The X-HMac header is added only for a non-empty hmac; otherwise headers stays null and
		// no extra header is sent. The open connection itself is returned, so the caller reads the
		// downloaded bytes.
		if(hmac.length()>0)
		{
			headers = new HashMap<String,String>();
			headers.put("X-HMac", hmac);
			System.out.println("Using HMAC");
		}
		
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/files/"+objectFile.GetIdAsStringForRequest()+"/download.aspx", RESTHandler.HTTPMethod.GET, null, HttpURLConnection.class, headers);
	}
	
	public FileUpload createUploadSession(FileUpload uploadInfo) throws RESTException
	{
		return handler.doMethod( "/REST/files/upload.aspx", RESTHandler.HTTPMethod.POST, uploadInfo, FileUpload.class);
		
	}
	
	public ObjectVersion commitUploadSession(ObjIDAndVer objVer, ObjectFile objectFile, FileUpload uploadInfo) throws RESTException
	{
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/files/"+objectFile.GetIdAsStringForRequest()+"/upload.aspx", RESTHandler.HTTPMethod.PUT, uploadInfo, ObjectVersion.class);
	}
	
	public ObjectVersion createObject(int ObjTypeID, ObjectCreationInfo objectCreationInfo, boolean checkIn) throws RESTException
	{
		// The boolean is concatenated as text, so type 0 with checkIn true gives
		// "/REST/objects/0.aspx?checkIn=true".
		return handler.doMethod("/REST/objects/"+ObjTypeID+".aspx?checkIn="+checkIn, RESTHandler.HTTPMethod.POST,objectCreationInfo,ObjectVersion.class);
	}
	
	public ObjectVersion CheckOut(ObjID objid) throws RESTException
	{
		// Checkout addresses the object without a version segment, unlike CheckIn, which names the
		// version being checked in.
		return handler.doMethod( "/REST/objects/"+objid.Type+"/"+objid.GetIdAsStringForRequest()+"/checkout.aspx", RESTHandler.HTTPMethod.GET,null,ObjectVersion.class);
	}
	
	public ObjectVersion CheckIn(ObjIDAndVer objVer) throws RESTException
	{
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/checkin.aspx", RESTHandler.HTTPMethod.GET, null,ObjectVersion.class);
	}
	
	public ObjectVersion UndoCheckout(ObjIDAndVer objVer) throws RESTException
	{
		// Undoing a checkout is a DELETE on the version resource itself; ForceUndoCheckout differs
		// only by the force=true query.
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+".aspx", RESTHandler.HTTPMethod.DELETE,emptyString,ObjectVersion.class);
	}
	
	public ObjectVersion ForceUndoCheckout(ObjIDAndVer objVer) throws RESTException
	{
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+".aspx?force=true", RESTHandler.HTTPMethod.DELETE,emptyString,ObjectVersion.class);
	}
	
	public ObjectVersion DeleteObject(ObjID objID) throws RESTException
	{
		// Deletion is a PUT of a true BooleanValue to the object's deleted property, not an HTTP
		// DELETE.
		BooleanValue bv = new BooleanValue();
		bv.Value=true;
		return handler.doMethod( "/REST/objects/"+objID.Type+"/"+objID.GetIdAsStringForRequest() + "/deleted.aspx", RESTHandler.HTTPMethod.PUT,bv ,ObjectVersion.class);
	}
	
	public ObjectVersion DeleteFile(ObjIDAndVer objVer,ObjectFile objectFile) throws RESTException
	{
		// The path carries both the file id and the file version, whereas downloadFile and
		// commitUploadSession use only the file id.
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/files/"+objectFile.GetIdAsStringForRequest()+"/"+objectFile.GetVersionAsStringForRequest()+".aspx", RESTHandler.HTTPMethod.DELETE,emptyString,ObjectVersion.class);
	}
	
	public ObjectVersion RenameFile(ObjIDAndVer objVer,ObjectFile objectFile, String newName) throws RESTException
	{
		// The new name is sent as the raw String body; RenameObject does the same on the object's
		// title path.
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/files/"+objectFile.GetIdAsStringForRequest()+"/"+objectFile.GetVersionAsStringForRequest()+"/title.aspx", RESTHandler.HTTPMethod.PUT,newName,ObjectVersion.class);
	}
	
	public ObjectVersion RenameObject(ObjIDAndVer objVer, String newTitle) throws RESTException
	{
		return handler.doMethod( "/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/title.aspx", RESTHandler.HTTPMethod.PUT,newTitle,ObjectVersion.class);
	}
	
	public ObjectVersion SetSingleFileObject(ObjIDAndVer objVer) throws RESTException
	{
		// A body-less GET switches the object to single-file mode; SetMultiFileObject uses the
		// same path shape with setmultifile.
		return handler.doMethod("/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/setsinglefile.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
	}
	
	public ObjectVersion SetMultiFileObject(ObjIDAndVer objVer) throws RESTException
	{
		return handler.doMethod("/REST/objects/"+objVer.Type+"/"+objVer.GetIdAsStringForRequest()+"/"+objVer.GetVersionAsStringForRequest()+"/setmultifile.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
	}
	
	public StringValue setComputerName(String computerName) throws RESTException
	{
		// The computer name is sent as the raw String body, and the reply comes back as a
		// StringValue.
		return handler.doMethod("/REST/session/computername.aspx", RESTHandler.HTTPMethod.PUT,computerName,StringValue.class);
	}
	
	public StringValue getPublicKey() throws RESTException
	{
		return handler.doMethod("/REST/session/publickey.aspx", RESTHandler.HTTPMethod.GET,null,StringValue.class);
	}
	
	public SessionInfo isReadOnlyAccess() throws RESTException
	{
		// Returns the whole SessionInfo from the session info endpoint rather than a boolean.
		return handler.doMethod("/REST/session/sessioninfo.aspx", RESTHandler.HTTPMethod.GET, null, SessionInfo.class);		
	}
	
	// empty request body for DELETE requests
	public String emptyString = "";
}
