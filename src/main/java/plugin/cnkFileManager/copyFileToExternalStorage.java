/*
 * Copies one caller-named file into an external storage folder and reports the result to Lua as an
 * event instead of a return value. invoke reads the options table into instance fields and turns
 * each "file" entry into an absolute path by calling the Lua function system.pathForFile. The
 * inner permission handler then checks WRITE_EXTERNAL_STORAGE and either prompts the user or goes
 * on to run. run queues a runtime task that resolves the destination with getFinalPath, creates it
 * and copies the bytes with copyFilePath. Each outcome reaches dispatchEvent, which builds the
 * event on the runtime, calls the stored listener and then clears the stored options through
 * cleanGarbage.
 */
package plugin.cnkFileManager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lua function registered as "copyFileToExternalStorage". It reads an options table, makes sure
 * WRITE_EXTERNAL_STORAGE is held, copies the first entry of "file" into an external storage
 * folder, and reports through a "copyFileToExternalStorageEvent" event. The options live in
 * instance fields between invoke and the later copy task, so LuaLoader gives each call an object of
 * its own. Error codes sent: 0 ok, 1 permission not
 * declared, 2 bad data or user refused, 3 storage not writable, 4 copy failed, 5 exception while
 * preparing, 6 no folder for the given options.
 */
public class copyFileToExternalStorage implements NamedJavaFunction {

    /**
     * Folder type passed to getFinalPath as its type argument: a DIRECTORY_* name matched without
     * regard to case, or empty, or (for non-public folders only) any other string, which is used
     * as the folder name.
     */
    private String mainFolder;
    /**
     * When not empty, this is appended under the resolved folder with File.separator, and
     * createDir makes every missing level of the result.
     */
    private String subFolder;
    /**
     * When true, a shared public folder is chosen and isRemovable is not read; when false,
     * isRemovable decides between the primary and the secondary app-specific storage.
     */
    private Boolean isPublic;
    private Boolean isRemovable;
    /**
     * An empty value keeps the source file's own name for the copy.
     */
    private String newFileName;
    /**
     * Absolute path of the first "file" entry, as returned by system.pathForFile; later entries
     * are resolved but not copied.
     */
    private String origenFilePath;

    /**
     * Lua register name
     */
    @Override
    public String getName() {
        return "copyFileToExternalStorage";
    }

    /**
     * Event name
     */
    private static final String EVENT_NAME = "copyFileToExternalStorageEvent";

    /**
     * Lua listener
     */
    private int fListener = -1;

    /**
     * Function that gets params from lua.
     *
     * @param L Lua State
     * @return 0
     */
    @Override
    public int invoke(LuaState L) {
        // Set to false only when "file" is missing, is not a table, or has a length of zero.
        Boolean allOk = true;

        try {
            // A non-table argument throws here, and the catch below reports errorCode 2.
            L.checkType(1, LuaType.TABLE);

            //### LISTENER CHECK
            L.getField(1, "listener");
            // Only a value that CoronaLua.isListener accepts for EVENT_NAME is kept, as a registry
            // reference that cleanGarbage releases after the event.
            if (CoronaLua.isListener(L, -1, EVENT_NAME)) {
                fListener = CoronaLua.newRef(L, -1);
            } else {
                fListener = -1;
            }

            //### Get param mainFolder
            L.getField(1, "mainFolder");
            // A nil field gives the default "", so mainFolder and the other string options are
            // never null after invoke.
            mainFolder = L.checkString(-1, "");
            L.pop(1);

            //### Get param subFolder
            L.getField(1, "subFolder");
            subFolder = L.checkString(-1, "");
            L.pop(1);

            //### Get param isPublic
            L.getField(1, "isPublic");
            // A missing field gives false.
            isPublic = L.checkBoolean(-1, false);
            L.pop(1);

            //### Get param isRemovable
            L.getField(1, "isRemovable");
            isRemovable = L.checkBoolean(-1, false);
            L.pop(1);

            //### Get param newFileName
            L.getField(1, "newFileName");
            newFileName = L.checkString(-1, "");
            L.pop(1);

            //Get file data.
            L.getField(1, "file");
            // "file" is expected to be a Lua array of tables, each holding filename and baseDir.
            boolean isTable = L.isTable(-1);
            int size = 0;
            List<String> files = new ArrayList<>();

            if (isTable == true) {
                // L.length reads the array length, so a table with only named keys gives 0 and is
                // treated as no file.
                size = L.length(-1);
            }
            if (size > 0) {
                for (int i = 1; i <= size; ++i) {
                    // Pushes entry i on top of the "file" table; every step below must leave the
                    // stack as it found it so that -1 points at the array again for the next
                    // index.
                    L.rawGet(-1, i);
                    L.getField(-1, "filename");
                    String fileName = L.toString(-1);
                    L.pop(1);
                    // Stack from here on: entry, baseDir, system, pathForFile.
                    L.getField(-1, "baseDir");
                    L.getGlobal("system");
                    L.getField(-1, "pathForFile");
                    L.pushString(fileName);
                    // After pushing the name, index -4 is baseDir (stack: entry, baseDir, system,
                    // pathForFile, filename), so the call becomes system.pathForFile(filename,
                    // baseDir).
                    L.pushValue(-4);
                    // Pops the function and its two arguments and pushes one result; a Lua error
                    // raised inside throws and ends up in the catch below.
                    L.call(2, 1);
                    files.add(L.toString(-1));
                    // These pops remove, in order, the result, the system table, then baseDir and
                    // the entry, so the "file" table is back on top.
                    L.pop(1);
                    L.pop(1);
                    L.pop(2);
                }
                // Safe because size > 0 means the loop added at least one path.
                origenFilePath = files.get(0);
            } else { //No file provided??
                allOk = false;
            }

            //Remove the  param from stack.
            L.pop(1);

        } catch (Exception ex) {
            // Any failure while reading the options ends the call here with errorCode 2, before
            // any permission check.
            ex.printStackTrace();
            /**
             * ##ERROR CODES
             * 0-OK
             * 2-Bad Arguments provided
             */
            Map<String, String> eventTable = new HashMap<String, String>();
            eventTable.put("error", "Error in provided data");
            eventTable.put("errorCode", "2");
            dispatchEvent(eventTable);
            return 0;
        }


        //Continue if all ok...
        if (allOk) {
            //All data is OK but we need WRITE external storage.
            //Look for permission and continue...
            copyFileToESRequestPermission copyProcess = new copyFileToESRequestPermission();
            // handleRun may queue the copy, report an error, or return while the system prompt is
            // still open; in each case the result reaches Lua only through the event.
            copyProcess.handleRun(L);

        } else {
            // Reached when "file" is absent, is not a table, or is empty.
            Map<String, String> eventTable = new HashMap<String, String>();
            eventTable.put("error", "Error in provided data (No file provided)");
            eventTable.put("errorCode", "2");
            dispatchEvent(eventTable);
        }
        // Pushes no return values to Lua.
        return 0;

    }


    /**
     * An inner class, so it can use the outer object's option fields, run and dispatchEvent; it is
     * also the handler passed in when the permission prompt is requested.
     */
    private class copyFileToESRequestPermission implements CoronaActivity.OnRequestPermissionsResultHandler{
        /**
         * Kept so that the permission callback, which arrives after invoke has returned, can still
         * hand a LuaState to run.
         */
        LuaState extL;

        /**
         * MISSING reports errorCode 1. DENIED opens the system prompt unless the user chose never
         * to be asked again; in that case it reports errorCode 2. Any other state copies straight
         * away.
         */
        private void handleRun(final LuaState L) {
            //Save lua status.
            extL = L;

            PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            String permissionToRequest = "android.permission.WRITE_EXTERNAL_STORAGE";

            // Read fresh on each call, so a permission granted since the last call skips the
            // prompt.
            PermissionState permission = services.getPermissionStateFor(permissionToRequest);
            switch (permission)
            {
                case MISSING:
                    // Not Declared in the AndroidManifest.xml file, show warning to developer.
                    services.showPermissionMissingFromManifestAlert(
                            permissionToRequest,
                            "ERROR - Developer must include WRITE_EXTERNAL_STORAGE to the build.settings!");
                    Map<String, String> eventTable = new HashMap<String, String>();
                    eventTable.put("error", "Not WRITE_EXTERNAL_STORAGE included at build.setting");
                    eventTable.put("errorCode", "1");
                    dispatchEvent(eventTable);
                    break;
                case DENIED:
                    if(!services.shouldNeverAskAgain(permissionToRequest)) {
                        // Prompt user for permission.
                        PermissionsSettings settings = new PermissionsSettings(permissionToRequest);
                        // Passing this makes onHandleRequestPermissionsResult receive the answer;
                        // nothing is copied until then.
                        services.requestPermissions(settings, this);
                    } else {
                        // The user chose never to be asked again.
                        Map<String, String> refusedTable = new HashMap<String, String>();
                        refusedTable.put("error", "User refused");
                        refusedTable.put("errorCode", "2");
                        dispatchEvent(refusedTable);
                    }
                    break;
                // Covers GRANTED and any other state that is neither MISSING nor DENIED.
                default:
                    // Permission exists, proceed with native code.
                    run(extL);
                    break;
            }
        }

        /**
         * Unregisters itself first and marks the request as serviced, then reads the permission
         * state again instead of reading the permissions and results arrays.
         */
        @Override
        public void onHandleRequestPermissionsResult(final CoronaActivity activity, final int requestCode, final String[] permissions, final int[] results) {
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }
            PermissionsServices services = new PermissionsServices(activity);
            PermissionState permissionState = services.getPermissionStateFor("android.permission.WRITE_EXTERNAL_STORAGE");
            // Anything other than GRANTED, including a dismissed prompt, is reported as errorCode
            // 2.
            if(permissionState == PermissionState.GRANTED) {
                // User permission request was accepted.
                run(extL);
            } else {
                // User denied the permission request.
                Map<String, String> eventTable = new HashMap<String, String>();
                eventTable.put("error", "User refused");
                eventTable.put("errorCode", "2");
                dispatchEvent(eventTable);
            }
        }
    }


    /**
     * Function that do all the funny stuff.
     *
     * @param L Lua State
     */
    private void run(final LuaState L) {
        // The copy runs inside a task queued to the runtime, so it happens after this method
        // returns rather than within it.
        CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        dispatcher.send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();

                // dispatchEvent needs the activity to send its event, so without one the task ends
                // with no event at all.
                if (CoronaEnvironment.getCoronaActivity() == null) {
                    return;
                }

                //Great not Null activity.
                Context context = CoronaEnvironment.getApplicationContext();

                // Checks only the primary external storage state, and only MEDIA_MOUNTED passes,
                // so a read-only mount gives errorCode 3.
                if (isExternalStorageWritable() == false) { //External Storage can't be written.
                    Map<String, String> eventTable = new HashMap<String, String>();
                    eventTable.put("error", "External Storage Can't be Written!");
                    eventTable.put("errorCode", "3");
                    dispatchEvent(eventTable);
                } else {
                    //All seems ok to copy.
                    try {
                        //## Prepare the origin file.
                        File origenFile = new File(origenFilePath);
                        // For example, a source path ending in "/photo.jpg" gives "photo.jpg"
                        // unless newFileName is set.
                        String finalFileName = origenFile.getName();
                        if (newFileName.length() > 0) {
                            finalFileName = newFileName;
                        }

                        //## Prepare the dest path
                        File destFolder = getFinalPath(context, mainFolder, isPublic, isRemovable);
                        // null comes from getFinalPath when a public folder type is unknown or
                        // empty, or when the platform has no folder to return.
                        if (destFolder == null) {
                            Map<String, String> eventTable = new HashMap<String, String>();
                            eventTable.put("error", "Bad Arguments Provided! Not possible to get the correct path.");
                            eventTable.put("errorCode", "6");
                            dispatchEvent(eventTable);
                        } else {
                            //Add subfolder if needed?
                            if (subFolder.length() > 0) {
                                // For example, a resolved folder "Pictures" with subFolder "MyApp"
                                // becomes "Pictures/MyApp".
                                destFolder = new File(destFolder + File.separator + subFolder);
                            }
                            //Create folder if needed.
                            createDir(destFolder);
                            //Go for it !!
                            File destinationFile = new File(destFolder, finalFileName);
                            // dryRun is false, so the file is written; an existing destination is
                            // overwritten, and a failed mkdirs shows up here as -1 because the
                            // output file cannot be opened.
                            int result = copyFilePath(destinationFile, origenFile, context, false);
                            //Result OK?
                            if (result >= 0) {
                                Map<String, String> eventTable = new HashMap<String, String>();
                                eventTable.put("done", "ok");
                                eventTable.put("errorCode", "0");
                                eventTable.put("destFileName", finalFileName);
                                eventTable.put("destPath", destFolder.toString());
                                // The event map holds only strings, so Lua receives the byte count
                                // as a string, such as "2500".
                                eventTable.put("size", String.valueOf(result));
                                dispatchEvent(eventTable);
                            } else {
                                Map<String, String> eventTable = new HashMap<String, String>();
                                eventTable.put("error", "Error while coping the file!");
                                eventTable.put("errorCode", "4");
                                dispatchEvent(eventTable);
                            }
                        }
                    } catch (Exception ex) {
                        // Reached mainly by an IOException thrown when copyFilePath closes its
                        // streams, or by any runtime exception while resolving paths; this is
                        // reported as errorCode 5.
                        ex.printStackTrace();
                        Map<String, String> eventTable = new HashMap<String, String>();
                        eventTable.put("error", "Error preparing the copy!");
                        eventTable.put("errorCode", "5");
                        dispatchEvent(eventTable);
                    }
                }
            }
        });
    }

    /**
     * Get the final System Path depending of the Folder type (Pulic, private, exString)
     *
     * @param context
     * @param type
     * @param isPublic
     * @param isRemovable
     * @return File | null
     */
    private File getFinalPath(Context context, String type, Boolean isPublic, Boolean isRemovable) {
        // Stays null unless one of the branches below assigns it, and null becomes errorCode 6 in
        // run.
        File result = null;
        // Recognizes ten DIRECTORY_* names; any other type, including an empty one, leaves result
        // null.
        if (isPublic == true) { //Get Public Directory.
            if ("DIRECTORY_ALARMS".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            } else if ("DIRECTORY_DCIM".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            } else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else if ("DIRECTORY_MOVIES".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            } else if ("DIRECTORY_MUSIC".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            } else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            } else if ("DIRECTORY_PICTURES".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
            } else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(type)) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            }
        } else { //Get Apps  Directory.
            // Reassigned by every removable branch below before it is read.
            File[] externalFilesDirs = new File[0];

            // App-specific folders on primary storage, from getExternalFilesDir, which can itself
            // return null when the storage is unavailable.
            if (isRemovable == false) { //Get Apps  Directory.
                if ("DIRECTORY_ALARMS".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
                } else if ("DIRECTORY_DCIM".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                } else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                } else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                } else if ("DIRECTORY_MOVIES".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                } else if ("DIRECTORY_MUSIC".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                } else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
                } else if ("DIRECTORY_PICTURES".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                } else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
                } else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(type)) {
                    result = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                } else if (type.length() == 0) {
                    result = context.getExternalFilesDir(null);
                } else {
                    result = context.getExternalFilesDir(type);
                }
            } else { //Get the "removable" Directory
                // getExternalFilesDirs returns one path per storage volume, with the primary
                // volume at index 0.
                if ("DIRECTORY_ALARMS".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
                } else if ("DIRECTORY_MOVIES".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
                } else if ("DIRECTORY_MUSIC".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
                } else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_NOTIFICATIONS);
                } else if ("DIRECTORY_PICTURES".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
                } else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
                } else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_RINGTONES);
                } else if ("DIRECTORY_DCIM".equalsIgnoreCase(type)) {
                    // These two pass literal folder names instead of the Environment constants.
                    externalFilesDirs = context.getExternalFilesDirs("DCIM");
                } else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs("Documents");
                } else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(type)) {
                    externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
                } else if (type.length() == 0) {
                    externalFilesDirs = context.getExternalFilesDirs(null);
                } else {
                    externalFilesDirs = context.getExternalFilesDirs(type);
                }

                // Prefer the secondary (removable) storage when there is one
                if (externalFilesDirs.length > 1) {
                    result = externalFilesDirs[1];
                } else {
                    result = externalFilesDirs[0];
                }
            }
        }
        return result;
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED_READ_ONLY and every other state return false.
        return (Environment.MEDIA_MOUNTED.equals(state)) ? true : false;
    }

    /* Checks if external storage is available to at least read */
    @SuppressWarnings("unused")
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Checks the volume that holds the given path, so a destination on a memory card is judged by
     * that card's own state.
     */
    private boolean isExternalStorageWritableAtPath(File path) {
        if (path == null) {
            return false;
        } else {
            String state = Environment.getExternalStorageState(path);
            return (Environment.MEDIA_MOUNTED.equals(state)) ? true : false;
        }
    }

    @SuppressWarnings("unused")
    private boolean isExternalStorageReadableAtPath(File path) {
        if (path == null) {
            return false;
        } else {
            String state = Environment.getExternalStorageState(path);
            return (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        }
    }

    private void createDir(File path) {
        // Skips mkdirs when the destination's volume is not mounted; the return value of mkdirs is
        // not checked, so failure only surfaces when the copy opens its output.
        if ((path != null) && (isExternalStorageWritableAtPath(path))) {
            path.mkdirs();
        }
    }

    /**
     * Copy a file using URI.
     *
     * @param fileDestinationPath
     * @param fileOriginPath
     * @param context
     * @param dryRun
     * @return Integer (file size coping, -1 on error)
     * @throws IOException
     */
    @SuppressWarnings("unused")
    private static int copyFileStream(File fileDestinationPath, Uri fileOriginPath, Context context, Boolean dryRun) throws IOException {
        // Same loop as copyFilePath, but reads the source through the ContentResolver so that a
        // Uri can be used as the source.
        int filesize = -1; //On error we return -1
        if ((fileDestinationPath != null) && (fileOriginPath != null)) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = context.getContentResolver().openInputStream(fileOriginPath);
                if (!dryRun) {
                    os = new FileOutputStream(fileDestinationPath);
                }

                byte[] buffer = new byte[1024];
                int length;
                int totalsize = 0;
                // openInputStream can return null, in which case filesize stays -1.
                if (is != null) {
                    length = is.read(buffer);
                    // The loop ends when read returns -1 at end of stream; for 2500 bytes the
                    // reads give 1024, 1024, 452, then -1, for a total of 2500.
                    while (length > 0) {
                        if (!dryRun) {
                            os.write(buffer, 0, length);
                        }
                        totalsize = totalsize + length;
                        length = is.read(buffer);
                    }
                    filesize = totalsize;
                }

            } catch (Exception e) {
                // Errors leave filesize at -1
            } finally {
                // IOExceptions from close are not caught, so they reach the caller even after a
                // copy that otherwise succeeded.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
        return filesize;
    }

    /**
     * Copy a file using Paths
     *
     * @param fileDestinationPath
     * @param fileOriginPath
     * @param context
     * @param dryRun
     * @return Integer (file size coping, -1 on error)
     * @throws IOException
     */
    private static int copyFilePath(File fileDestinationPath, File fileOriginPath, Context context, Boolean dryRun) throws IOException {
        // With dryRun true it only counts the source bytes; a missing source throws
        // FileNotFoundException, which the catch turns into -1.
        int filesize = -1; //-1 means ERROR
        if ((fileDestinationPath != null) && (fileOriginPath != null)) {
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(fileOriginPath);

                if (!dryRun) {
                    // Creates the destination file, or truncates an existing one, before any bytes
                    // are read.
                    os = new FileOutputStream(fileDestinationPath);
                }

                byte[] buffer = new byte[1024];
                int length;
                int totalsize = 0;

                length = is.read(buffer);
                // Each pass writes exactly the bytes just read; a 1500-byte file takes reads of
                // 1024 and 476, which gives a total of 1500.
                while (length > 0) {
                    if (!dryRun) {
                        os.write(buffer, 0, length);
                    }
                    totalsize = totalsize + length;
                    length = is.read(buffer);
                }

                // Assigned only after the whole stream has been read, so an exception partway
                // through leaves -1.
                filesize = totalsize;

            } catch (Exception e) {
                // Errors leave filesize at -1
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }

        return filesize;
    }


    /**
     * Clear all Vars that coming from LUA
     *
     * @param L Lua State
     */
    private void cleanGarbage(LuaState L) {
        // Remove the listener
        if (fListener != -1) {
            // Releases the registry reference taken in invoke; resetting fListener to -1 keeps a
            // second call from deleting the same reference again.
            CoronaLua.deleteRef(L, fListener);
            fListener = -1;
        }

        // invoke assigns each of these again before they are next read.
        subFolder = null;
        isRemovable = null;
        isPublic = null;
        origenFilePath = null;
        newFileName = null;
    }

    /**
     * Dispatch a Lua event to the library's listener.
     *
     * @param table Map that contains the data to send to the listener
     */
    private void dispatchEvent(final Map<String, String> table) {
        // Queued through the activity's dispatcher so the Lua table is built on the runtime,
        // whether the call comes from invoke, the permission callback or run's task.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                // Pushes a new event table whose name is EVENT_NAME; the loop below fills it in.
                CoronaLua.newEvent(L, EVENT_NAME);

                for (Map.Entry<String, String> entry : table.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // An entry with a null key or value is left out of the event.
                    if ((key != null) && (value != null)) {
                        L.pushString(value);
                        // Sets the field on the event table at -2 and pops the value, leaving the
                        // table on top for the next entry.
                        L.setField(-2, key);
                    }
                }

                // Any exception raised by the listener is swallowed, so cleanGarbage still runs.
                try {
                    /* End the event */
                    CoronaLua.dispatchEvent(L, fListener, 0);

                } catch (Exception ex) {
                }
                finally {
                    // Runs after every event, so the listener reference is released once this
                    // call's event has been delivered.
                    cleanGarbage(L);
                }
            }
        });
    }

}
