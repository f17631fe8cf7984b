/*
 * Turns files dropped from the desktop into new documents. drop() copies every readable flavor out
 * of the transfer, and a worker thread turns file lists and newline separated file URIs into a set
 * of regular files, expanding directories recursively. When more than one file is gathered, the
 * user chooses on the Swing thread between one document per file and one document holding all of
 * them. showMetadataCard shows the document card through the JavaScript proxies, or for later
 * files of a multi-document drop reuses the first card's results through createDocument and a REST
 * call. Each new object's window is closed, its files are copied into the vault directory, and the
 * object is checked in or registered, added to the view and optionally opened.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.JSError;
import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.proxies.Actions;
import com.talvira.mfwa.proxies.MFWA;
import com.talvira.mfwa.proxies.Window;
import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.AppletObject;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.NewObjectStatus;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.ObjectWindowResults;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.SessionInfo;
import com.talvira.mfwa.structs.TypedValue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implements drag and drop between the desktop and the Add window.
 * The dropped files are read from the local filesystem within this applet
 * and then uploaded as new documents.
 */
public class AppletDropListener implements DropTargetListener
{
    /**
     * Configured in the constructor to ignore unknown JSON properties and to keep access modifiers
     * as declared.
     */
    private ObjectMapper om;
    /**
     * Runs dropImpl for each accepted drop; the cached pool creates threads as needed, so several
     * drops can be processed at the same time.
     */
    private Executor exec;
    /**
     * Read once in the constructor from the session info; drop() turns every drop away while it is
     * false.
     */
    private Boolean licenseAllowsModifications;

    /**
     * Asks the server for the session info first; a RESTException is rethrown unchecked, so no
     * listener is created without knowing whether the license allows modifications.
     */
    public AppletDropListener()
    {
        try
        {
            RESTOperations operations = new RESTOperations();
            SessionInfo sesInfo = operations.isReadOnlyAccess();
            licenseAllowsModifications = sesInfo.LicenseAllowsModifications;
        }
        catch (RESTException e)
        {
            throw new RuntimeException(e);
        }
        exec = Executors.newCachedThreadPool();
        om = new ObjectMapper();
        om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Highlights the applet background while a drag is over it; dragExit and dropImpl clear the
     * highlight again.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde)
    {
        AppletContext.getApplet().setBackgroundActive(true);
    }

    @Override
    public void dragExit(DropTargetEvent dte)
    {
        AppletContext.getApplet().setBackgroundActive(false);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde)
    {
        // The dropped files are read, never moved.
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    /**
     * Runs on the event dispatch thread, so it only reads the transfer and hands the slow work to
     * the executor. Without the license it shows an error dialog and accepts nothing.
     */
    @Override
    public void drop(DropTargetDropEvent dtde)
    {
        MFUtilities.println("Dropping.");
        if (licenseAllowsModifications)
        {
            dtde.acceptDrop(1);
            Transferable transferable = dtde.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            ArrayList<Object> datas = new ArrayList<>();
            int i = 0;
            // Every flavor is read while still inside drop(), and the worker thread gets only the
            // extracted objects. A flavor that cannot be read is skipped, so the others still count.
            while (i < flavors.length)
            {
                try
                {
                    datas.add(transferable.getTransferData(flavors[i]));
                }
                catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                i++;
            }
            // The data is read, so the drag source is told the drop is over.
            dtde.dropComplete(true);
            // Process the dropped data off the event dispatch thread.
            exec.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AppletDropListener.this.dropImpl(datas);
                    }
                    catch (Exception e)
                    {
                        // Any failure in the background work is handed to Error.report instead of
                        // escaping the pool thread.
                        Error.report(e);
                    }
                }
            });
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Access denied. Your license type does not allow this operation.",
                    "Access denied", 0);
            MFUtilities.println("Access denied. Your license type does not allow this operation.");
        }
    }

    /**
     * Turns a URI path into a local path, e.g. localhost/home/a%20b.txt decodes to
     * localhost/home/a b.txt and then loses the host text, giving /home/a b.txt.
     */
    private String DecodeFilePath(String path)
    {
        try
        {
            path = URLDecoder.decode(path, "UTF-8");
            // replaceFirst takes a regular expression, but this literal has no special characters,
            // so the first occurrence of the text is removed wherever it sits in the path.
            path = path.replaceFirst("localhost", "").trim();
            return path;
        }
        catch (UnsupportedEncodingException exp)
        {
            // An empty result makes dropImpl stop reading the current URI list.
            return "";
        }
    }

    /**
     * Handles each extracted transfer object in turn: a List contributes its File items, a String
     * its URIs, and anything else is logged and skipped. The gathered file set and the seen-path
     * set live across all objects, so a later flavor repeating an already handled path stops at
     * that path and that object creates no documents. After an object is read, the whole gathered
     * set is offered for creation; cancelling ends the method.
     */
    protected void dropImpl(ArrayList<Object> datas) throws InterruptedException, InvocationTargetException
    {
        // The highlight set in dragEnter is cleared once processing starts.
        AppletContext.getApplet().setBackgroundActive(false);
        Set<File> files = new HashSet<>();
        Set<String> filePaths = new HashSet<>();
        for (Object data : datas)
        {
            if (!(data instanceof String))
            {
                if (!(data instanceof List))
                {
                    System.err.printf("Got transfer data of type '%s'\n", data.getClass().toString());
                    continue;
                }
                List<?> list = (List<?>) data;
                Boolean exitFlag = false;
                for (Object item : list)
                {
                    if (!(item instanceof File))
                    {
                        continue;
                    }
                    File fileToAdd = (File) item;
                    // The same files may arrive in several flavors; skip already seen ones.
                    if (filePaths.contains(fileToAdd.getPath()))
                    {
                        exitFlag = true;
                        break;
                    }
                    gatherFiles(fileToAdd, files);
                    filePaths.add(fileToAdd.getPath());
                }
                if (exitFlag)
                {
                    continue;
                }
            }
            else
            {
                // A newline separated list of file URIs.
                String[] fileList = ((String) data).replaceAll("\r", "").split("\n");
                Boolean exitFlag = false;
                for (String file : fileList)
                {
                    file = file.replaceAll("^file:(//)?", "");
                    File fileToAdd = new File(file);
                    String urlPathName = DecodeFilePath(fileToAdd.getPath());
                    // A path already seen, for instance from another flavor of the same drop, or a
                    // failed decoding ends this list and skips document creation for this object.
                    if (urlPathName.isEmpty() || filePaths.contains(urlPathName))
                    {
                        exitFlag = true;
                        break;
                    }
                    gatherFiles(new File(urlPathName), files);
                    filePaths.add(urlPathName);
                }
                if (exitFlag)
                {
                    continue;
                }
            }
            // TreeMap orders entries by File's natural path order, so the lexicographically first
            // path is the first entry, whose title becomes the default name and whose card is
            // shown first.
            Map<File, FileUpload> mapFileUploads = new TreeMap<>();
            for (File file : files)
            {
                System.out.printf("Dragged file '%s'\n", file.getPath());
                FileUpload fileUpload = new FileUpload();
                // The last dot splits name and extension, e.g. report.final.pdf gives Title
                // report.final and Extension pdf; .bashrc gives an empty Title and Extension
                // bashrc.
                int dotPosition = file.getName().lastIndexOf(".");
                if (dotPosition != -1)
                {
                    fileUpload.Title = file.getName().substring(0, dotPosition);
                    fileUpload.Extension = file.getName().substring(dotPosition + 1);
                }
                else
                {
                    fileUpload.Title = file.getName();
                    fileUpload.Extension = "";
                }
                mapFileUploads.put(file, fileUpload);
            }
            // A one-element array lets the Swing runnable pass its answer back. With a single file
            // no dialog is shown and the value stays 0, the index of "Multiple documents", which
            // for one file yields one document.
            Integer[] results = new Integer[1];
            results[0] = 0;
            if (mapFileUploads.size() > 1)
            {
                // invokeAndWait blocks this worker until the dialog is answered, because the
                // choice is needed right below.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Object[] options = {"Multiple documents", "Single document", "Cancel"};
                        String title = "Import Files";
                        String message = "Do you want to create multiple documents or a single document with multiple files?";
                        // The return value is the chosen option index, or CLOSED_OPTION if the
                        // dialog was closed.
                        results[0] = JOptionPane.showOptionDialog(AppletContext.getApplet(), message, title,
                                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    }
                });
            }
            int result = results[0];
            boolean createSingleMFD = false;
            // 2 is the index of "Cancel".
            if (result != JOptionPane.CLOSED_OPTION && result != 2)
            {
                // Index 0 creates one document per file and index 1 one document with all files.
                if (result == 0)
                {
                    createSingleMFD = false;
                }
                else if (result == 1)
                {
                    createSingleMFD = true;
                }
                createDocuments(createSingleMFD, mapFileUploads);
                // Moves on to the next transfer object; files gathered so far stay in the set, so
                // a later object that adds new paths offers all of them again.
                continue;
            }
            // Closing the dialog or choosing Cancel also stops processing of any remaining
            // transfer objects.
            return;
        }
    }

    /**
     * String.getBytes without a charset encodes with the platform default charset.
     */
    protected void writeToStream(String s, OutputStream os) throws IOException
    {
        os.write(s.getBytes());
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }

    /**
     * Either creates one document per entry, each from its own single-entry map, or one document
     * holding all entries. An empty map only queues an information dialog on the Swing thread.
     */
    private static void createDocuments(boolean createSingleMFD, Map<File, FileUpload> mapFileUploads)
    {
        if (!createSingleMFD && mapFileUploads.size() != 0)
        {
            // The metadata card is shown for the first file only; the rest reuse its results.
            boolean isFirstFile = true;
            DragDropCreationInfo creationInfo = null;
            Iterator<Map.Entry<File, FileUpload>> iterator = mapFileUploads.entrySet().iterator();
            // The loop continues while the first card's result exists; when showMetadataCard
            // returns null for the first file, no further documents are created. Results returned
            // for later files are not stored.
            do
            {
                if (!iterator.hasNext())
                {
                    return;
                }
                Map.Entry<File, FileUpload> fileToUpload = iterator.next();
                Map<File, FileUpload> mapFileToUpload = new TreeMap<>();
                mapFileToUpload.put(fileToUpload.getKey(), fileToUpload.getValue());
                if (isFirstFile)
                {
                    creationInfo = showMetadataCard(mapFileToUpload, null);
                    isFirstFile = false;
                }
                else
                {
                    showMetadataCard(mapFileToUpload, creationInfo);
                }
            }
            while (creationInfo != null);
            return;
        }
        if (mapFileUploads.size() > 0)
        {
            showMetadataCard(mapFileUploads, null);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    JOptionPane.showMessageDialog(AppletContext.getApplet(),
                            "There are no source files available. No documents will be created.", "Document Creation",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }

    /**
     * Returns true for the IDs in the fixed list and for every ID of 1000 or more, e.g. 1001 gives
     * true and 5 gives false; createDocument forwards only the accepted properties.
     */
    private static boolean usedInCreation(int propertyId)
    {
        if (propertyId != 0 && propertyId != 100 && propertyId != 20 && propertyId != 21 && propertyId != 22
                && propertyId != 33 && propertyId != 34 && propertyId != 36 && propertyId != 37 && propertyId != 87
                && propertyId != 41 && propertyId != 42 && propertyId != 43 && propertyId != 44 && propertyId != 45
                && propertyId != 46 && propertyId != 47 && propertyId != 75 && propertyId != 77 && propertyId != 78
                && propertyId != 26 && propertyId < 1000)
        {
            return false;
        }
        return true;
    }

    /**
     * Builds creation info from the first card's results without showing a card: copies each
     * property value, keeps those usedInCreation accepts, adds the workflow ID when one was chosen
     * and the access control list, then creates the object over REST. A RESTException becomes an
     * unchecked exception.
     */
    private static ObjectVersion createDocument(FileUpload[] filesToUpload, DragDropCreationInfo creationInfo,
            String defaultObjectName)
    {
        ObjectWindowResults results = creationInfo.args.getResult();
        PropertyValue[] properties = results.Properties;
        List<PropertyValue> propertiesToCreate = new ArrayList<>();
        PropertyValue prop = null;
        for (PropertyValue property : properties)
        {
            prop = new PropertyValue();
            prop.setTypedValue(property.TypedValue);
            prop.setPropertyDef(property.PropertyDef);
            // The class's name property in the reused results is set to this file's title.
            if (results.Class.NamePropertyDef == property.PropertyDef)
            {
                property.TypedValue.setDisplayValue(defaultObjectName);
                property.TypedValue.setValue(defaultObjectName);
            }
            if (usedInCreation(property.PropertyDef))
            {
                propertiesToCreate.add(prop);
            }
        }
        ObjectCreationInfo objectCreationInfo = new ObjectCreationInfo();
        objectCreationInfo.PropertyValues = propertiesToCreate.toArray(new PropertyValue[propertiesToCreate.size()]);
        if (results.Workflow != null)
        {
            objectCreationInfo.Workflow = results.Workflow.ID;
        }
        objectCreationInfo.Files = filesToUpload;
        objectCreationInfo.ACL = results.AccessControlList;
        ObjectVersion returnObjectVersion = null;
        MFUtilities.println("ObjectCreationInfo Prepared from DragDropCreationInfo ");
        try
        {
            RESTOperations operations = new RESTOperations();
            returnObjectVersion = operations.createObject(0, objectCreationInfo, false);
        }
        catch (RESTException e)
        {
            throw new RuntimeException(e);
        }
        MFUtilities.println("ObjectCreated using DragDropCreationInfo ");
        return returnObjectVersion;
    }

    /**
     * Requires a non-empty map; its first entry supplies the default name. Without creationInfo it
     * shows the card through the Actions proxy and returns the resulting info, or null when the
     * card raises a JSError; with creationInfo it creates the object directly. Either way it then
     * finishes the object and returns the creationInfo it worked with.
     */
    private static DragDropCreationInfo showMetadataCard(Map<File, FileUpload> filesToUpload,
            DragDropCreationInfo creationInfo)
    {
        if (filesToUpload.size() == 0)
        {
            throw new IllegalArgumentException();
        }
        JSInterop jso = AppletContext.getJSO();
        Actions actions = jso.getProxy(Actions.class);
        Map.Entry<File, FileUpload> firstFileToUpload = filesToUpload.entrySet().iterator().next();
        String defaultObjectName = firstFileToUpload.getValue().Title;
        PropertyValue[] propvals = null;
        // Only single-file documents get original path values; for several files propvals stays
        // null.
        if (filesToUpload.size() == 1)
        {
            // Store the source path in the original path properties.
            String sourcePath = firstFileToUpload.getKey().getAbsolutePath();
            List<String> paths = parsePathForOriginalPathProperties(sourcePath);
            propvals = new PropertyValue[paths.size()];
            for (int i = 0; i < paths.size(); i++)
            {
                PropertyValue propvalOrigPath = new PropertyValue();
                // Chunk i goes to the property from getOriginalPathPropertyID(i); the path is
                // split into at most three chunks, matching that method's three cases.
                propvalOrigPath.PropertyDef = getOriginalPathPropertyID(i);
                TypedValue tv = new TypedValue();
                tv.setDataType(1);
                tv.setValue(paths.get(i));
                propvalOrigPath.TypedValue = tv;
                propvals[i] = propvalOrigPath;
            }
        }
        ObjectVersion objectVersion = null;
        FileUpload[] fileUploads = filesToUpload.values().toArray(new FileUpload[0]);
        if (creationInfo == null)
        {
            MFUtilities.println("CALLING DOCUMENT CARD");
            try
            {
                // Shows the card with the default name, the uploads and the original path values,
                // and waits for its result.
                creationInfo = actions.newDragDocument(defaultObjectName, fileUploads, propvals);
            }
            catch (JSError e)
            {
                MFUtilities.println("JSError received. Exiting..");
                return null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            objectVersion = creationInfo.objectVersion;
            MFUtilities.println("DOCUMENT CARD RETURNED");
        }
        else
        {
            objectVersion = createDocument(fileUploads, creationInfo, defaultObjectName);
        }
        // status comes from creationInfo in both branches, so for reused results the window ID and
        // the CheckIn and Open flags are those of the first card.
        NewObjectStatus status = creationInfo.args;
        Window win = jso.getProxy(Window.class);
        MFUtilities.println("CLOSING WINDOW");
        win.closeWindow(status.getWindow().getId());
        MFUtilities.println("WINDOW CLOSED");
        ArrayList<AppletFile> appletFiles = new ArrayList<>();
        File[] files = filesToUpload.keySet().toArray(new File[0]);
        for (File file : files)
        {
            // Copy the source file into the vault location of the new object.
            try
            {
                // Backslashes of PathInIDView are turned into the local separator, e.g. A\B
                // becomes A/B on Unix, before being appended to the vault root.
                String pathName = AppletContext.getVaultRootDir() + objectVersion.PathInIDView.replace("\\", File.separator) + File.separator;
                // A single-file object's file sits at the title-with-ID path itself; otherwise
                // that path is a folder holding each file under its own name.
                if (objectVersion.SingleFile)
                {
                    pathName = pathName + objectVersion.EscapedTitleWithID;
                }
                else
                {
                    pathName = pathName + objectVersion.EscapedTitleWithID + File.separator;
                    pathName = pathName + file.getName();
                }
                File newTempFile = new File(pathName);
                newTempFile.getParentFile().mkdirs();
                // createNewFile returns false if the target exists, so an existing vault file is
                // not overwritten; the IOException becomes unchecked.
                if (!newTempFile.createNewFile())
                {
                    throw new IOException("File already exists: " + newTempFile.getPath());
                }
                // The streams are closed also when opening the source or the copy fails.
                try (FileOutputStream fos = new FileOutputStream(newTempFile);
                        FileInputStream fis = new FileInputStream(file))
                {
                    FileChannel outputChannel = fos.getChannel();
                    FileChannel inputChannel = fis.getChannel();
                    inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
                }
                // From here on the AppletFile refers to the vault copy, not the dropped original.
                file = newTempFile;
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            // Pairs the n-th local file with the n-th file of the object version by position, so
            // both orders have to match.
            AppletFile appletFile = new AppletFile(objectVersion, objectVersion.Files[appletFiles.size()]);
            appletFile.setFile(file);
            appletFiles.add(appletFile);
        }
        AppletObject appletObject = new AppletObject(objectVersion, appletFiles);
        // Objects left checked out are registered with the context; for check-in, the version
        // returned replaces objectVersion for the steps below.
        if (!status.getResult().CheckIn)
        {
            AppletContext.AddNewAppletObject(appletObject);
        }
        if (status.getResult().CheckIn)
        {
            try
            {
                objectVersion = AppletContext.getApplet().checkIn(objectVersion);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        MFWA mfwa = jso.getProxy(MFWA.class);
        // The view receives the final version, after check-in when one was requested.
        mfwa.addItem(objectVersion);
        // Only single-file objects are opened, through their first and only file.
        if (status.getResult().Open && objectVersion.SingleFile)
        {
            try
            {
                appletObject.openFile(objectVersion.Files[0].GetIdAsString());
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
        MFUtilities.println("First result " + (creationInfo == null));
        return creationInfo;
    }

    /**
     * Splits the path into chunks of at most 100 characters, one for each original path property.
     */
    private static List<String> parsePathForOriginalPathProperties(String path)
    {
        // The separator marks the end of the path. A 150-character path becomes 151 characters,
        // split into 0–99 and 100–150; a 99-character path gives an empty second chunk, and
        // anything past character 300, counting the separator, is dropped.
        path = path + "|";
        List<String> paths = new ArrayList<>();
        paths.add(path.substring(0, Math.min(100, path.length())));
        if (path.length() >= 100)
        {
            paths.add(path.substring(100, Math.min(200, path.length())));
        }
        if (path.length() >= 200)
        {
            paths.add(path.substring(200, Math.min(300, path.length())));
        }
        return paths;
    }

    /**
     * Maps chunk positions 0 to 2 onto the three original path property IDs; any other index
     * throws.
     */
    private static int getOriginalPathPropertyID(int index)
    {
        switch (index)
        {
            case 0:
                return 75;
            case 1:
                return 77;
            case 2:
                return 78;
            default:
                throw new IllegalArgumentException("No such original path property.");
        }
    }

    /**
     * Adds regular files directly and descends into directories. listFiles returns null for a path
     * that is not a directory or on an I/O error, such as a missing path, which then adds nothing.
     * The Set keeps a file reached twice from being added twice.
     */
    private static void gatherFiles(File source, Set<File> files)
    {
        if (source.isFile())
        {
            files.add(source);
        }
        else
        {
            File[] sourceContents = source.listFiles();
            if (sourceContents == null)
            {
                return;
            }
            for (File subFile : sourceContents)
            {
                gatherFiles(subFile, files);
            }
        }
    }
}
