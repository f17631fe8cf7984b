/*
 * Groups an ObjectVersion with one AppletFile per file and forwards opening, copying, locking,
 * uploading and temp-file removal to those files, which it finds by file ID. The appletFiles list
 * is set by a constructor and read by every other method. It also handles the object's place on
 * disk. updateLocationFrom takes another AppletObject for the same version, moves each matching
 * file into this object's location under the vault root, and then deletes source files that were
 * not kept. cleanCheckedoutDirs empties the "C" directory that lies next to the object's ID-view
 * path.
 */
package com.talvira.mfwa.structs;

import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.AppletContext;
import com.talvira.mfwa.RESTException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds a version of a single object together with an AppletFile for each of its files.
 * Locking, uploading of modified files and removal of temporary copies are done for all
 * files of the object at once.
 */
public class AppletObject extends Observable
{
    private ObjectVersion objectVersion;
    private ArrayList<AppletFile> appletFiles;
    
    /**
     * Builds one AppletFile per entry of objectVersion.Files, in array order. A null Files array
     * throws NullPointerException in the loop.
     */
    public AppletObject(ObjectVersion objectVersion) {
        this.objectVersion = objectVersion;
        
        appletFiles = new ArrayList<AppletFile>();
        for (ObjectFile objectFile : objectVersion.Files)
        {
            AppletFile appletFile = new AppletFile(objectVersion, objectFile);
            appletFiles.add(appletFile);
        }           
    }

    /**
     * Stores the caller's list reference, so later changes made through either reference are seen
     * by both.
     */
    public AppletObject(ObjectVersion objectVersion, ArrayList<AppletFile> appletFiles) {
        this.objectVersion = objectVersion;
        this.appletFiles = appletFiles;
    }

    /**
     * Matches on ObjectFile.GetIdAsString, which is the external repository file ID when one is
     * set and otherwise the decimal numeric ID. The first match wins. FileNotFoundException is
     * thrown when nothing matches.
     */
    public void openFile(String FileID) throws FileNotFoundException {
        AppletFile fileToBeOpened = null;
        for (AppletFile file : appletFiles) {
            if(file.getObjectFile().GetIdAsString().equals(FileID)) {
                fileToBeOpened = file;
                break;
            }
        }
        
        if(fileToBeOpened == null) {
            throw new FileNotFoundException("Specified file ID " + FileID + " didn't found from the object (ID " + objectVersion.ObjVer.ID + ").");                  
        }
        
        fileToBeOpened.open();        
    }
    
    /**
     * Unlike openFile, this matches only the numeric ObjectFile.ID and ignores any external file
     * ID.
     */
    public void MakeCopy(int FileID, ObjectVersion target) throws FileNotFoundException {        
        AppletFile fileToBeOpened = null;
        for (AppletFile file : appletFiles) {
            if(file.getObjectFile().ID == FileID) {
                fileToBeOpened = file;
                break;
            }
        }
        
        if(fileToBeOpened == null) {
            throw new FileNotFoundException("Specified file ID " + FileID + " didn't found from the object (ID " + objectVersion.ObjVer.ID + ").");                  
        }
        
        fileToBeOpened.MakeCopy(target);        
    }
            
    /*
     * Acquire lock for all files in the object.
     * If locking a file fails, the locks already taken are released.
     */
    public void acquireLock() throws Exception {
        // Only files whose acquireLock returned normally are added here, so the rollback releases
        // just those locks.
        ArrayList<AppletFile> lockedFiles = new ArrayList<AppletFile>();
        try {
            for (AppletFile file : appletFiles)
            { 
                file.acquireLock();
                lockedFiles.add(file);                
            }            
        }
        catch(IOException e) {
            for(AppletFile lockedFile : lockedFiles) {
                lockedFile.removeLock();
            }
            
            // The original IOException is kept as the cause of the plain Exception.
            throw new Exception(e);
        }                
    }    
    
    /**
     * An IOException from one file ends the loop, so files later in the list keep their locks.
     */
    public void removeLock() throws IOException{
        for (AppletFile file : appletFiles)
        { 
            file.removeLock();           
        }
    }
    
    /*
     * Upload all modified files to the VAULT. 
     */
    public void uploadModifiedFiles() throws RESTException {
        // Files are processed in list order, and a RESTException from one file skips the files
        // after it.
        for (AppletFile file : appletFiles)
        { 
            file.uploadIfModified();
        }        
    }
    
    public void removeTempFiles() 
    {
        MFUtilities.println("Removing temp files: " + objectVersion.Title);
        for (AppletFile file : appletFiles) {
            file.removeTempFile();
        }                        
    }
    
    public ObjectVersion getObjectVersion() {        
        return objectVersion;
    }
    
    @Override
    public String toString() {
        return objectVersion.Title;
    }
    
    /**
     * listFiles returns null when the C directory is missing or is not a directory, and then
     * nothing is deleted. Entries are sorted by path name and deleted recursively. The first entry
     * that cannot be fully deleted stops the loop, so later entries stay.
     */
    public void cleanCheckedoutDirs()
    {
        File checkedOutRootDir = getCheckedOutDirRoot();
        File[] checkedOutDirs = checkedOutRootDir.listFiles();
        
        if(checkedOutDirs != null)
        {
            Arrays.sort(checkedOutDirs);
        
            for (File dirToDelete : checkedOutDirs)
            {
                boolean dirDeleted = deleteDir(dirToDelete);
                if(dirDeleted == false) {
                    break;
                }                
            }
        }
    }
    
    public void updateLocationFrom(AppletObject aoOriginalLocation) throws IOException
    {
        // ObjectVersion.equals compares ObjVer, which means the type, ID, version and external
        // repository names must all match; otherwise IllegalArgumentException.
        if(!this.getObjectVersion().equals(aoOriginalLocation.getObjectVersion()))
        {
            throw new IllegalArgumentException("Invalid source object.");
        }
        ObjectVersion ovThis = this.getObjectVersion();
        ObjectVersion ovOriginal = aoOriginalLocation.getObjectVersion();
        Map<Integer, AppletFile> sourceFiles = aoOriginalLocation.getFileMap();
        
        File targetPath = null;
        File sourcePath = new File(aoOriginalLocation.getRootDirForFiles());        
        // A single-file object's root is the ID-view folder itself, and the source must hold
        // exactly one file or a RuntimeException is thrown.
        if(ovThis.SingleFile == true)
        {
            if(sourceFiles.size() != 1)
            {
                throw new RuntimeException("Unexpected number of source files: " + sourceFiles.size());
            }
            targetPath = new File(this.getRootDirForFiles()); // the file                  
        }
        else
        {
            targetPath = new File(this.getRootDirForFiles()); // the dir
            // The existing target directory is cleared only when it differs from the source; the
            // comparison uses absolute paths and ignores case. File.delete cannot remove a
            // non-empty subdirectory, so the target must hold only plain files or empty
            // directories, or IOException is thrown.
            if(targetPath.exists() && !targetPath.getAbsolutePath().equalsIgnoreCase(sourcePath.getAbsolutePath()))
            {
                // Target exists, try to get rid of it to make place for files copies from source.
                File[] purgeFiles = targetPath.listFiles();
                for(File filePurge : purgeFiles)
                {
                    if(!filePurge.delete())
                    {
                        throw new IOException("Unable to clean the target directory: '" + filePurge.getAbsolutePath() + "'");
                    }
                }
                
                if(!targetPath.delete())
                {
                    throw new IOException("Unable to delete the target directory: '" + targetPath.getAbsolutePath() + "'");
                }
            }            
            
            // The target is created together with any missing parents; mkdirs returning false
            // raises IOException.
            if(!targetPath.exists() && !targetPath.mkdirs())
            {
                throw new IOException("Could not create target directory: '" + targetPath + "'");
            }
        }
        
        // Paths are lower-cased so that the sweep below matches them without regard to case. For
        // each file here with the same numeric ID in the source, updateLocationFromFile reports
        // whether the target copy is the one to keep; if not, the source copy is kept instead.
        // Files with no matching source ID are skipped.
        Set<String> keepFiles = new TreeSet<String>();
        for(AppletFile thisFile : appletFiles)
        {
            AppletFile afSource = sourceFiles.get(thisFile.getObjectFile().ID);
            if(afSource != null)
            {
                boolean keepTarget = thisFile.updateLocationFromFile(afSource);
                if(keepTarget)
                {
                    keepFiles.add(thisFile.getFile().getAbsolutePath().toLowerCase());
                }
                else
                {
                    keepFiles.add(afSource.getFile().getAbsolutePath().toLowerCase());
                }
            }
        }        

        // Only regular files are removed, and a failed delete is ignored. fileKept becomes true
        // when any kept path lies in the source directory, or when the directory cannot be listed.
        // Example: the source holds a.docx and b.pdf and only target paths were kept, so both are
        // deleted, fileKept stays false, and a multi-file source directory is removed.
        File[] purgeFiles = sourcePath.listFiles();
        boolean fileKept = false;
        if(purgeFiles != null)
        {
            for(File filePurge : purgeFiles)
            {
                if(filePurge.isFile())
                {
                    if(!keepFiles.contains(filePurge.getAbsolutePath().toLowerCase()))
                    {
                        filePurge.delete();
                    }
                    else
                    {
                        fileKept = true;
                    }
                }
            }
        }
        else
        {
            fileKept = true;
        }
        
        // The source directory of a multi-file object is deleted when no file was kept in it.
        if(ovOriginal.SingleFile == false && (fileKept == false))
        {
            // Fails and throws when the source still contains subdirectories or a file whose
            // delete was ignored above.
            if(!sourcePath.delete())
            {
                throw new IOException("Unable to delete source path: '" + sourcePath.getAbsolutePath() + "'");
            }
        }     
    }
    
    /**
     * Keyed by numeric ObjectFile.ID; when two files share an ID, the later one in the list
     * replaces the earlier one.
     */
    private Map<Integer, AppletFile> getFileMap()
    {
        Map<Integer, AppletFile> mapFiles = new TreeMap<Integer, AppletFile>();
        for (AppletFile file : appletFiles)
        { 
            mapFiles.put(file.getObjectFile().ID, file);     
        }    
        
        return mapFiles;
    }
    
    /**
     * Backslashes in PathInIDView are turned into the platform separator. Example with vault root
     * "/v/" on Unix: PathInIDView "0\12" gives "/v/0/12/", and a multi-file object with
     * EscapedTitleWithID "X" gives "/v/0/12/X/".
     */
    private String getRootDirForFiles()
    {
        String strDir = AppletContext.getVaultRootDir() + this.objectVersion.PathInIDView.replace("\\", File.separator) + File.separator;                            
        if(!this.objectVersion.SingleFile)
        {        
            strDir = strDir + this.objectVersion.EscapedTitleWithID + File.separator;
        }
        
        return strDir;
    }
    
    private File getCheckedOutDirRoot()
    {
        // The checked-out directory "C" lies two levels above the object's path in the ID view.
        File pathInIDView = new File(AppletContext.getVaultRootDir() + this.objectVersion.PathInIDView.replace("\\", File.separator));
        // Example with vault root "/v/": PathInIDView "0\12\345" resolves to /v/0/12/345, its
        // grandparent is /v/0, and the result is /v/0/C.
        File objectRoot = pathInIDView.getParentFile().getParentFile();
        File checkedOutDirRoot = new File(objectRoot.getAbsoluteFile() + File.separator + "C");
        
        return checkedOutDirRoot;
    }
    
    /**
     * Deletes depth-first and stops at the first child that cannot be removed. A directory is
     * deleted only after all its children are gone. Returns true only when the whole tree was
     * removed.
     */
    private boolean deleteDir(File dirToDelete)
    {
        boolean directoryDeleted = true;
        
        if(dirToDelete.isDirectory()) 
        {            
            String[] children = dirToDelete.list();
            for (int i=0; i<children.length && directoryDeleted; i++) 
            {
                directoryDeleted = deleteDir(new File(dirToDelete, children[i]));
            }
        
            if(directoryDeleted) 
            {
                directoryDeleted = dirToDelete.delete();
            }
        }
        else 
        {
            directoryDeleted = dirToDelete.delete();
        }
        
        return directoryDeleted;
    }
}
