/*
 * Keeps a local copy of one file of a vault object version in step with the server. getRootDir and
 * getFilename map the version and file metadata to a path that must stay inside the vault root
 * directory. download fetches the content over REST into a temporary file, checks its trailing MAC
 * and renames it into place. uploadIfModified sends the content back in chunks through an upload
 * session and then commits it. upload reads from the channel opened by acquireLock, so acquireLock
 * must run before an upload and removeLock afterwards. The file field is resolved lazily, and
 * lastModified records the timestamp seen at the last download or upload.
 */
package com.talvira.mfwa.structs;

import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.jsinterop.MFWAError;
import com.talvira.jsinterop.MFWAErrorException;
import com.talvira.mfwa.Applet;
import com.talvira.mfwa.AppletContext;
import com.talvira.mfwa.AppletTextManager;
import com.talvira.mfwa.FileOpener;
import com.talvira.mfwa.RESTException;
import com.talvira.mfwa.RESTHandler;
import com.talvira.mfwa.RESTOperations;
import com.talvira.mfwa.RingBuffer;
import com.talvira.mfwa.proxies.FileProgressNotification;
import com.talvira.mfwa.proxies.MFWA;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * Pairs one ObjectVersion with one of its ObjectFile entries and the local File that holds its
 * content.
 */
public class AppletFile
{
	
/**
 * Supplies the path pieces (PathInIDView, SingleFile, EscapedTitleWithID), the ObjVer for REST
 * calls and the checkout flag that decides read-only state.
 */
private ObjectVersion objectVersion;

/**
 * File metadata; download and upload both overwrite its Size.
 */
private ObjectFile objectFile;

/**
 * Null until getFile, uploadIfModified, acquireLock or removeTempFile resolves it from getRootDir
 * plus getFilename.
 */
private File file;

/**
 * Set to -1 by the two-argument constructor, so an existing local file counts as modified until a
 * download records its real timestamp.
 */
private Long lastModified;

private String displayName;

//!<	Optional property that is used to store the ID of a file upload that is
//!<	being uploaded at the moment. If no upload in progress, this value
//!< is set to null.
private Integer uploadID;
		
/**
 * Opened by acquireLock and used by upload for both the size and the bytes it sends; closed again
 * in removeLock.
 */
private FileChannel channel;
	
private FileLock lock;
	
/**
 * True only while acquireLock has cleared a read-only flag, so that removeLock can put it back.
 */
private boolean m_readOnlyFlagRemoved = false;

/**
 * Capacity of the download RingBuffer: 500 * 1024 = 512000 bytes.
 */
private static final int blockSize = 500 * 1024;

/**
 * Each upload POST carries at most 512000 bytes.
 */
private static final int uploadChunkSize = 500 * 1024; //500KB chunk size

/**
 * Error code set on the MFWAError when the file can't be opened for reading and writing.
 */
private static final String FILE_USED_BY_ANOTHER_PROCESS_ERRORCODE = "10001";

/**
 * objectFile stays null here, so setObjectFile must be called before any method that reads file
 * metadata.
 */
public AppletFile(ObjectVersion parent)
{
  objectVersion = parent;
}

public AppletFile(ObjectVersion parent, ObjectFile objectFile)
{
  objectVersion = parent;
  this.objectFile = objectFile;
  file = null;
  lastModified = -1L;
  uploadID = null;
	
  // For example, Name "Report" with Extension "pdf" gives "Report.pdf", while a null or empty
  // extension gives just "Report".
  if ((objectFile.Extension == null) || objectFile.Extension.equals("")) {
    displayName = objectFile.Name;
  } else {
    displayName = objectFile.Name + "." + objectFile.Extension;
  }
}

/**
 * Downloads the source first if it isn't on disk; when download returns false (no MAC key was
 * issued), nothing is copied.
 */
public void MakeCopy(  ObjectVersion target )
{
   	File fileToCopy = getFile();
	if( !fileToCopy.exists() ) {
		boolean fileDownloaded = download();
		if(!fileDownloaded) {
			return;
		}
	}
	CopyTo( target );
}

/**
 * Opens the local copy with the platform handler, downloading it first when needed; stops silently
 * if download returns false.
 */
public void open()
{		
	File fileToOpen = getFile();
	if( !fileToOpen.exists() )
	{
		boolean fileDownloaded = download();
		if(!fileDownloaded)
		{
			return;
		}
	}
	
	FileOpener.openFile( file );
}

public void uploadIfModified() throws RESTException {
	if( file == null )
	{
		file = new File(getRootDir() + getFilename());
	}
	
	// A missing local file never triggers an upload.
	if( (file.exists() == true ) && 
		(file.lastModified() != lastModified) )
	{
		// The time is read before the upload, so an edit made while it runs is uploaded next time.
		long uploadedLastModified = file.lastModified();
		upload();
		lastModified = uploadedLastModified;
	}
}

//throws MFWAErrorException If the file can't be opened for writing.
public void acquireLock()throws IOException, MFWAErrorException
{
	if(file == null)
	{
		file = new File(getRootDir() + getFilename());
	}
	
	MFUtilities.println("Locking file: " + file.getPath());
	// With no local file, neither a channel nor a lock is created, so a later removeLock does
	// nothing.
	if(file.exists() )
	{
		// A read-only file would make the "rw" RandomAccessFile below fail, so the flag is cleared
		// first.
		if( !file.canWrite())
		{
			setWritable(file);
			m_readOnlyFlagRemoved = true;
		}
		
		try
		{
			channel = new RandomAccessFile( file,  "rw" ).getChannel();
		}
		catch(FileNotFoundException e)
		{
			MFWAError mfwaError = new MFWAError(e);
			mfwaError.Exception.ErrorCode = FILE_USED_BY_ANOTHER_PROCESS_ERRORCODE;
			MFWAErrorException ex = new MFWAErrorException(mfwaError);		
			throw ex;
		}
		
		//The lock is taken with lock(); an overlapping tryLock is ignored.
		lock = channel.lock();

		try
		{
			lock = channel.tryLock();
		}
		catch( OverlappingFileLockException e )
		{}
	}
}

//throws IOException If channel.close() or lock.release() fail
public void removeLock() throws IOException
{
	// Releases and closes only when both a channel and a lock exist, then restores the read-only
	// flag if acquireLock had cleared it.
	MFUtilities.println("Removing lock: " + file.getPath());
	if( channel != null )
	{
		if( lock != null )
		{
			lock.release();
			channel.close();
			if( m_readOnlyFlagRemoved == true )
			{
				setReadOnly(file);
				m_readOnlyFlagRemoved = false;
			}
		}
	}
}

//Physically deletes a local temporary file
public void removeTempFile()
{
	if(file == null)
	{
		file = new File(getRootDir() + getFilename());
	}
	
	
	MFUtilities.println("Removing file: " + file.getPath());
	
	if( file.exists() )
	{
		if(file.delete())
		{
			MFUtilities.println("File deleted.");
		}
	}
}

//throws IOException If the source file exists, but the renameTo fails
//throws IOException if the target file exists.
public boolean updateLocationFromFile( AppletFile afSourceFile ) throws IOException
{
	// Moves another AppletFile's local copy of the same file ID to this object's path. It returns
	// false when the versions differ or both paths are the same, and true when the file was moved
	// or the source didn't exist.
	if( !this.objectFile.GetIdAsString().equals(afSourceFile.objectFile.GetIdAsString()))
	{
		throw new IllegalArgumentException("Invalid source file ID.");
	}
	
	if( !this.objectFile.GetVersionAsString().equals(afSourceFile.objectFile.GetVersionAsString()))
	{
		return false;
	}
	
	File target = this.getFile();
	File source = afSourceFile.getFile();
		
	// The paths are compared without regard to case, so "C:\A\x.doc" and "c:\a\X.DOC" count as the
	// same file.
	if( target.getAbsolutePath().equalsIgnoreCase(source.getAbsolutePath() ) )
	{
		return false;
	}
	
	if( target.exists() )
	{
		throw new IOException("The target file: '" + target.getAbsolutePath() + "' " +
				"already exists.");
	}	
	//No need to do anything if the source file doesn't exist
	if( source.exists() == false )
		return true;
	
	
	// renameTo doesn't create missing directories, so the target's parent is created first.
	target.getParentFile().mkdirs();
	boolean rename = source.renameTo(target);
	if(rename == false)
	{
		throw new IOException("Unable to move the souce file '" +
				source.getAbsolutePath() + "' to '" + target.getAbsolutePath() + "'");
	}
	
	return true;
}

/**
 * Copies the local file into the directory of target, under a name that isn't taken yet. The copy
 * is made read-only when target isn't checked out to this user.
 */
private void CopyTo(ObjectVersion target)
{
	File mfwaDir =new File(getRootDir());
	String actualDirName=getActualDir(target) ;
	File targetDir = new File(actualDirName);
	targetDir.mkdirs();

	Applet applet=AppletContext.getApplet();
	AppletTextManager atm = new AppletTextManager(applet, "" );
	File downloadFile = null;
	File sourceFile = null;
	FileInputStream  from=null;
	FileOutputStream to=null;

	try
	{
		// The directory and name come from target, while the source path comes from this object's
		// own version.
		String downLoadFileName = targetDir.getPath() + File.separator +
		getFilename(target);
		downloadFile = new File(downLoadFileName);
		
		String sourceFileName = mfwaDir.getPath() + File.separator +
		getFilename();
		sourceFile = new File(sourceFileName);
		
		//Find a file name that isn't taken yet
		while(downloadFile.exists() == true)
		{
			// For example, if "doc.pdf" exists the name becomes "doc.pdfT", then "doc.pdfTT",
			// until a free name is found.
			downloadFile = new File(downloadFile.getAbsoluteFile() + "T");
		}

		if(downloadFile.exists() == true)
		{
			throw new IOException("File already exists: ");
		}
		// create file
		downloadFile.createNewFile();
		from=new FileInputStream(sourceFile);
		to=new FileOutputStream(downloadFile);
		
	    byte[] buffer = new byte[4096];
	    int bytesRead;

	    // Copies in 4096-byte blocks until read returns -1.
	    while ((bytesRead = from.read(buffer)) != -1)
	      to.write(buffer, 0, bytesRead);
		
		
		if(target.ObjectCheckedOutToThisUser == false)
		{
			setReadOnly(downloadFile);
		}

		
	} catch (IOException e1)
	{
		// Every failure is rethrown unchecked; the finally block still closes both streams.
		throw new RuntimeException(e1);
	} 
	catch (Exception e1)
	{
		throw new RuntimeException(e1);
	} 
	finally
	{
		closeStream( from );
		closeStream( to);
		atm.cleanup();
	}

}

/**
 * Returns false only when no MAC key is issued. Otherwise it downloads into a temporary file,
 * checks the MAC and renames the file into place, or throws RuntimeException.
 */
private boolean download()
{
	File mfwaDir =new File(getRootDir());
	FileProgressNotification fileProgressPromptProxy = AppletContext.getJSO().getProxy(FileProgressNotification.class);
	mfwaDir.mkdirs();
	
	Applet applet=AppletContext.getApplet();
	// The returned value is passed to the REST download; when it is null, the method returns
	// before any file is created.
	String hmac = applet.initFileDownload(false);
	if(hmac == null)
	{
		return false;
	}
	
	AppletTextManager atm =
		new AppletTextManager(applet, "" );
	File downloadFile = null;
	HttpURLConnection conn = null;
	InputStream is = null;
	FileOutputStream fos = null;
	int fileTransferID = 0;
	
	try
	{
		// The temporary name is the final name plus "_TMP", with "T" appended until it is unused,
		// so a partial download never sits at the real path.
		downloadFile = new File(mfwaDir.getPath() + File.separator +	getFilename() + "_TMP");
		
		//Make a temporary file name
		while(downloadFile.exists() == true)
		{
			downloadFile = new File(downloadFile.getAbsoluteFile() + "T");
		}
		
		File targetFileName =new File(mfwaDir.getPath() + File.separator +	getFilename());
		
		String downloadText = targetFileName.getName() + ": ";
		atm.setText( downloadText +	"0%" );
				
		// An existing final file aborts the download instead of being overwritten.
		if(targetFileName.exists() == true )
		{
			throw new IOException("File already exists: " + targetFileName.getPath());
		}

		//
		//Let's get the MAC
		//
		Mac macDownload=applet.getDownloadMAC();
	    RESTOperations operations = new RESTOperations();
	    
	    //The targetFileName is never null - no check is needed.
	    long size = 0;
	    try {
	    	conn = operations.downloadFile(objectVersion.ObjVer, this.objectFile, hmac);
			// The response length includes the MAC trailer, so Size stores the length minus the
			// MAC length. For example, 1000032 bytes with a 32-byte MAC gives Size 1000000. When
			// the length is unknown (-1), the stored Size is used, and a stored 0 becomes -1.
			size=conn.getContentLength();
			if (size==-1)
			{
				size=objectFile.Size;
				if (size==0) objectFile.Size=-1; else objectFile.Size=size;
			}
			else objectFile.Size=size-macDownload.getMacLength();
	        fileTransferID = Integer.parseInt(fileProgressPromptProxy.showDownloadProgress(this.objectVersion,objectFile));
			is = conn.getInputStream();
	    } catch (IOException e) {
	    	//Normal REST error handling can't be in use, as the REST API has returned a
	    	//file stream, not an JSON object in case of success
	    	if (conn == null) throw new RuntimeException(e);
	    	// Builds the exception from the connection's error response, because a successful
	    	// response is a file stream, not JSON.
	    	RESTException.Throw(conn);
	    }
       
		MFUtilities.println("Creating file: " + downloadFile.getPath() );
		downloadFile.createNewFile();
		
		fos = new FileOutputStream(downloadFile);
		
		// The buffer feeds the MAC as data arrives. writeToStream is given the MAC length so that
		// the last MAC-length bytes stay buffered and only the file content reaches fos.
		RingBuffer inputBuffer=new RingBuffer(blockSize, macDownload);
		int read = -1;
		byte[] receivedHASH = new byte[macDownload.getMacLength()];
		byte[] computedHASH = new byte[macDownload.getMacLength()];
		
		long readSum=0;
		
		// readFromStream returns -1 at end of stream and 0 when nothing has arrived yet; the 0
		// case sleeps 100 ms and retries.
		while( (read = inputBuffer.readFromStream(is)) > -1 )
		{
			if(read>0)
			{
				inputBuffer.writeToStream(fos, macDownload.getMacLength());
				readSum+=read;
				int progressProcent = 100;
				// For example, readSum 500000 of size 2000000 gives 25. When size is 0, the
				// progress is reported as 100.
				if(size!=0) progressProcent=Math.round(100*readSum/size);
				atm.setText( downloadText +	progressProcent + "%");
				fileProgressPromptProxy.updateProgress(fileTransferID, progressProcent, true);
			}
			else
			{
	            // Nothing received yet, wait a moment before reading again.
	            try
	            {
	                Thread.sleep(100);
	            }
	            catch (InterruptedException ie)
	            {
	                // Don't care
	            }
			}
		}
		// The stream is closed before the MAC check and the rename, then nulled so that the
		// finally block doesn't close it twice.
		fos.close();
		fos=null;
		//we have it all. The file content without HMAC is on the disk, HMAC is from network, 
		//and HMAC computed from data.
		computedHASH=inputBuffer.finalizeMAC();
		receivedHASH=inputBuffer.getAsBytes(false);
		//due to limitations of circular buffer, the last two parameters have to be each equal
		//in length to MAC
		if ( (computedHASH.length!=receivedHASH.length) || (computedHASH.length!=macDownload.getMacLength()) )
		{
			throw new IOException();
		}
		
		// A mismatch is reported to the progress dialog before the throw, and the finally block
		// deletes the temporary file.
		if (!(Arrays.equals(computedHASH,receivedHASH)))
		{
			fileProgressPromptProxy.updateStatus(fileTransferID, false, "The downloaded file was corrupted.", true);
			throw new IOException("The downloaded file was corrupted.");
		}

		// Read-only is applied before the rename, so the file never appears at its final path as
		// writable when it isn't checked out.
		if(objectVersion.ObjectCheckedOutToThisUser == false)
		{
			setReadOnly(downloadFile);
		}
			// On success, file and lastModified are recorded, so uploadIfModified won't send back
			// an untouched download.
			if (downloadFile.renameTo(targetFileName)==false)
		{
			throw new IOException("Renaming the temporary download file to real name failed.");
		}
		else
		{
			file=targetFileName;
			lastModified = targetFileName.lastModified();
			fileProgressPromptProxy.updateStatus(fileTransferID, true, null, true);
		}
	} catch (IOException e1)
	{
		// Failures are reported to the progress dialog and rethrown unchecked; the finally block
		// then removes the temporary file.
		fileProgressPromptProxy.updateStatus(fileTransferID, false, e1.getMessage(), true);
		throw new RuntimeException(e1);
	} 
	catch (Exception e1)
	{
		fileProgressPromptProxy.updateStatus(fileTransferID, false, e1.getMessage(), true);
		throw new RuntimeException(e1);
	} 
	finally
	{
		closeStream(fos);
		closeStream(is);
		// After a successful rename the temporary path no longer exists; after a failure this
		// removes the partial file.
		deleteIfExists(downloadFile);
		atm.cleanup();
	}
		
	return true;
}

/**
 * Uploads the whole file in chunks through an upload session, then commits the session to the
 * object version; requires the channel from acquireLock.
 */
private void upload() throws RESTException
{
	MFUtilities.println("Uploading file: "+file.getPath());
	FileProgressNotification fileProgressPromptProxy = AppletContext.getJSO().getProxy(FileProgressNotification.class);
    int fileTransferID = 0;
      
	Applet applet=AppletContext.getApplet();
	String uploadText = file.getName() + ": ";

	// Size comes from File.length, while the session size and the loop bound below come from the
	// locked channel.
	objectFile.Size=file.length();
	fileTransferID = Integer.parseInt(fileProgressPromptProxy.showProgress(this.objectVersion, null, true, objectFile));

	AppletTextManager atm =
		new AppletTextManager(applet, uploadText + "0%" );

	HttpURLConnection connection = null;
	OutputStream os = null;
	WritableByteChannel target = null;
	InputStream serverInput = null;
	
	try
	{	
		RESTOperations operations = new RESTOperations();
		FileUpload uploadInfo = new FileUpload();
		uploadInfo.Size=channel.size();
		uploadInfo.Title=objectFile.Name;
		uploadInfo.Extension=objectFile.Extension;
		// The returned session supplies the UploadID used in every chunk URL.
		uploadInfo=operations.createUploadSession(uploadInfo);
        
		String type=URLConnection.guessContentTypeFromName(file.getName());

		// Falls back to a generic binary type when the type can't be guessed from the extension.
		if (type==null) type="application/octet-stream";
		
		MFWA mfwa = AppletContext.getJSO().getProxy(MFWA.class);
		mfwa.getActiveVault();

		long writeSum=0;
		long read=0;
		long size=channel.size();
		long chunkIndex = 1;
		long chunkSize = 0;
		// For example, 1200000 bytes need ceil(1200000 / 512000) = 3 chunks: 512000, 512000 and
		// 176000 bytes.
		int numOfChunks = (int)Math.ceil((double)size/uploadChunkSize);

		while (writeSum < size)
		{
			MFUtilities.println("Uploading chunk: " + chunkIndex);
			// Chunk numbers start at 1, and chunkIndex is post-incremented for the next pass.
			String urlPath = "REST/files/upload/" + uploadInfo.UploadID +
							"?resumableChunkSize=" + uploadChunkSize +
							"&resumableTotalChunks=" + numOfChunks +
							"&resumableChunkNumber=" + chunkIndex++;
		
			URL url=AppletContext.getCodebase().resolve(urlPath).toURL();
			connection=(HttpURLConnection)url.openConnection();
        
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);		
			RESTHandler.setRequestHeaders(connection);
			connection.setRequestProperty("Content-Type",type);

			chunkSize = uploadChunkSize;
			long chunkRemaining = size - writeSum;

			if( chunkSize > chunkRemaining )
			{
				chunkSize = chunkRemaining;
			}
			
			
			// The fixed streaming length must match the bytes sent, so chunkSize is clipped to
			// what is left, for example 176000 on the last chunk above.
			connection.setFixedLengthStreamingMode((int)chunkSize);
			connection.connect();
			
			MFUtilities.println("Chunk size " + chunkSize);
			os=connection.getOutputStream();
		
			target = Channels.newChannel(os);

			// Transfers from offset writeSum; a transfer of 0 bytes ends the loop before the
			// commit.
			read=channel.transferTo(writeSum, uploadChunkSize, target);

			if(read == 0 )
			{
				break;
			}
			
			MFUtilities.println("Read: " + read);
			writeSum+=read;

			int progressProcent=Math.round(100*writeSum/(size));
			atm.setText(uploadText + progressProcent + "%");
			fileProgressPromptProxy.updateProgress(fileTransferID, progressProcent, false);
			   
			os.flush();
			
			// The request body is closed before reading the response; the fields are nulled so
			// that the finally block skips them.
			target.close();
			target = null;
			os.close();
			os = null;
			
			try
			{
				// A failed response is reported as "Connection error" and turned into a
				// RESTException from the connection.
				serverInput=connection.getInputStream();
			}
			catch(IOException constructorEx)
			{
				fileProgressPromptProxy.updateStatus(fileTransferID, false, "Connection error", false);
				RESTException.Throw(connection);
			}
        
			// The response body is read to the end and not used further.
			BufferedReader reader = new BufferedReader(new InputStreamReader(serverInput));
			StringBuilder sb = new StringBuilder();
			String line=null;
			while ((line = reader.readLine()) != null) 	sb.append(line+"\n"); 
			serverInput.close();
			serverInput=null;
		}
		// The commit runs only after the loop, so the server assembles the file from all its
		// chunks at once.
		operations.commitUploadSession(this.objectVersion.ObjVer, this.objectFile, uploadInfo);
		fileProgressPromptProxy.updateStatus(fileTransferID, true, null, false);
	} 
	catch (MalformedURLException e)
	{
		// A bad chunk URL is treated as fatal through JSInterop instead of being wrapped like
		// other I/O errors.
		fileProgressPromptProxy.updateStatus(fileTransferID, false, e.getMessage(), false);
		throw JSInterop.fatal(e);
	}
	catch (IOException e)
	{
		fileProgressPromptProxy.updateStatus(fileTransferID, false, e.getMessage(), false);
		throw new RuntimeException(e);
	}
	finally
	{
		closeStream( os );
		closeStream( target );
		closeStream( serverInput );
		atm.cleanup();
	}
	
}


/**
 * For example, vault root "/v/" and PathInIDView "0\12" give "/v/0/12/". A multi-file version then
 * adds its EscapedTitleWithID as one more directory.
 */
private String getRootDir()
{
	String viewPathInIDView = objectVersion.PathInIDView
		.replace("\\", File.separator );
	
	String strDir =  AppletContext.getVaultRootDir() + viewPathInIDView +
		File.separator;

	
	if( !objectVersion.SingleFile )
	{
		strDir += objectVersion.EscapedTitleWithID + File.separator;
	}

	
	
	return requireInsideVaultRoot(strDir);
}

/**
 * Compares canonical paths, so ".." segments and links are resolved before the check. Adding a
 * separator to the base keeps "/vault2" from passing for root "/vault". The path is returned as
 * given, not in canonical form.
 */
private static String requireInsideVaultRoot(String path)
{
	try
	{
		String base = new File(AppletContext.getVaultRootDir()).getCanonicalPath();
		String resolved = new File(path).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if( !resolved.equals(base) && !resolved.startsWith(basePrefix) )
		{
			throw new IllegalArgumentException("Path is outside the vault root directory: " + path);
		}
	}
	catch(IOException e)
	{
		throw new RuntimeException(e);
	}
	return path;
}

private static String requirePlainFileName(String name)
{
	// Rejects any name with a directory part, plus "." and "..". For example, "a/b" has the name
	// "b" and is rejected; null passes through unchanged.
	if( name != null &&
		( !new File(name).getName().equals(name) || name.equals("..") || name.equals(".") ) )
	{
		throw new IllegalArgumentException("Invalid file name: " + name);
	}
	return name;
}

/**
 * Builds the same directory as getRootDir, but for the given version, and applies the same
 * vault-root check.
 */
private String getActualDir(ObjectVersion objectVersion)
{
	String viewPathInIDView = objectVersion.PathInIDView
		.replace("\\", File.separator );
	
	String strDir =  AppletContext.getVaultRootDir() + viewPathInIDView +
		File.separator;

	
	if( !objectVersion.SingleFile )
	{
		strDir += objectVersion.EscapedTitleWithID + File.separator;
	}

	
	return requireInsideVaultRoot(strDir);
}

private String getFilename()
{
	String filename = "";
	
	// A single-file version uses its escaped title as the file name; otherwise the file's own
	// escaped name is used.
	if( objectVersion.SingleFile )
	{
		filename = objectVersion.EscapedTitleWithID;
	}
	else
	{
		filename = objectFile.EscapedName;
	}
	
	return requirePlainFileName(filename);
}

private String getFilename(ObjectVersion objectVersion)
{
	String filename = "";
	
	// The choice follows the given version's SingleFile flag, but the multi-file name still comes
	// from this object's objectFile.
	if( objectVersion.SingleFile )
	{
		filename = objectVersion.EscapedTitleWithID;
	}
	else
	{
		filename = objectFile.EscapedName;
	}
	
	return requirePlainFileName(filename);
}

            

public ObjectFile getObjectFile() {
	return objectFile;
}

public void setObjectFile(ObjectFile objectFile) {
	this.objectFile = objectFile;
}

/**
 * Resolves the path on first use; later calls return the cached File even if the version's path
 * data changes.
 */
public File getFile() {
	if( file == null)
	{
		file = new File(getRootDir() + getFilename());
		
	}
	return file;
}

public void setFile(File file) {
	this.file = file;
}

public Long getLastModified() {
	return lastModified;
}

public void setLastModified(Long lastModified) {
	this.lastModified = lastModified;
}

public String getDisplayName() {
	return displayName;
}

public void setDisplayName(String displayName) {
	this.displayName = displayName;
}

public Integer getUploadID() {
	return uploadID;
}

public void setUploadID(int uploadID) {
	this.uploadID = uploadID;
}


@Override
public String toString() 
{
	return displayName;
}

/**
 * The result of delete is ignored, so a file that can't be deleted stays without any error.
 */
private void deleteIfExists(File fileToDelete) {
	if(fileToDelete != null) {
		fileToDelete.delete();
	}
}

/**
 * Applies the read-only flag only on Windows; elsewhere the file is left as it is.
 */
private void setReadOnly(File fileReadOnly) {
	AppletContext.OS operatingSystem = AppletContext.getOperatingSystem();
	if( operatingSystem == AppletContext.OS.WINDOWS ) {
		fileReadOnly.setReadOnly();
	}
}

/**
 * On Windows, runs "attrib -R" on the file field and waits for it to finish; a failure to start
 * the process is rethrown unchecked.
 */
private void setWritable(File fileReadOnly) {
	AppletContext.OS operatingSystem = AppletContext.getOperatingSystem();
	if( operatingSystem == AppletContext.OS.WINDOWS ) {
		ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("attrib");
        cmd.add("-R");
        cmd.add(file.getPath());
        try
		{
			ProcessBuilder pb = new ProcessBuilder( cmd );
			Process attrib = pb.start();	
			attrib.waitFor();
		}
		catch(IOException ioEx)
		{
			throw new RuntimeException(ioEx);
		}
        catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

/**
 * Ignores null and prints close failures instead of throwing them, so finally blocks can close
 * every resource in turn.
 */
public static void closeStream( Closeable stream )
{
	if(stream != null )
	{
		try {
			
			stream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
}



}
