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
import java.util.HashMap;
import java.util.Map;

/**
 * Lua entry point that resolves an Android external-storage directory and reports it through a
 * "getExternalPathEvent" listener event, never through return values. All options live in instance
 * fields until that event is sent, so LuaLoader gives each call an object of its own.
 */
public class getExternalPath implements NamedJavaFunction {

  private static final String EVENT_NAME = "getExternalPathEvent";
  private int fListener = -1;
  private String mainFolder;
  private String subFolder;
  private Boolean mkDir;
  private Boolean isPublic;
  private Boolean isRemovable;

  @Override
  public String getName() {
    return "getExternalPath";
  }

  @Override
  public int invoke(LuaState L) {
    try {

      int index = 1;

      L.checkType(index, LuaType.TABLE);

      // fields
      // listener
      L.getField(index, "listener");
      if(CoronaLua.isListener(L, -1, EVENT_NAME)) {
        // The listener is kept as a registry reference and freed in cleanGarbage after the first
        // dispatched event. -1 marks that none is held.
        fListener = CoronaLua.newRef(L, -1);
      } else {
        fListener = -1;
      }

      // mainFolder
      L.getField(index, "mainFolder");
      // A missing field falls back to "". A non-string value throws and goes to the catch.
      mainFolder=L.checkString(-1,"");
      L.pop(1);

      // subFolder
      L.getField(index, "subFolder");
      subFolder=L.checkString(-1,"");
      L.pop(1);


      // mkDir
      L.getField(index, "mkDir");
      // Defaults are mkDir true, isPublic false and isRemovable false.
      mkDir=L.checkBoolean(-1,true);
      L.pop(1);

      // isPublic
      L.getField(index, "isPublic");
      isPublic=L.checkBoolean(-1,false);
      L.pop(1);

      // isRemovable
      L.getField(index, "isRemovable");
      isRemovable=L.checkBoolean(-1,false);
      L.pop(1);


    } catch(Exception ex){
      ex.printStackTrace();

      Map<String, String> coronaEvent = new HashMap<String, String>();
      // Error
      coronaEvent.put("error", "Error in provided data");
      coronaEvent.put("errorCode", "2");
      this.dispatchEvent(coronaEvent);
      return 0;
    }

    // Check the storage permission, then resolve the path
    new getExternalPathRequestPermission().handleRun(L);


    // Returns no Lua values. The result always arrives asynchronously.
    return 0;
  }

  /**
   * The path is resolved inside a task sent to the runtime thread. If the activity is gone, no
   * event is sent at all.
   */
  private void run(LuaState L)
  {
    // Resolve the path on the Corona runtime thread.
    CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
    dispatcher.send(new CoronaRuntimeTask() {
      @Override
      public void executeUsing(CoronaRuntime runtime)
      {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Make sure we have a valid activity and that we're not in the middle of having Corona terminate.
        if (activity == null)
        {
          return;
        }
        Context context = CoronaEnvironment.getApplicationContext();
        File finalPath=null;


        Map<String, String> coronaEvent = new HashMap<String, String>();

        // The primary storage state is checked even for removable paths. A mounted card with
        // unreadable primary storage still reports errorCode 3.
        if (isExternalStorageReadable()) {
          try {
            finalPath=getFinalPath(context, mainFolder, isPublic, isRemovable);

            if(finalPath!=null) {

              // subFolder is appended as a raw string, so "a/b" gives nested folders. An empty
              // string keeps the base path.
              if (subFolder.length() > 0) {
                finalPath = new File(finalPath+File.separator+subFolder);
              }

              // Get path

              coronaEvent.put("done", "ok");
              coronaEvent.put("errorCode", "0");

              //Create dir
              if(mkDir){
                // "mkDir" is reported only when mkdirs() creates something. An existing directory
                // returns false, so the key is absent even though the path is usable.
                if(createDir(finalPath)){
                  coronaEvent.put("mkDir", "created");
                }
              }

              // External storage read available
              if(isExternalStorageReadableAtPath(finalPath)){
                coronaEvent.put("okToRead", "ok");
              }

              // External storage write available
              if(isExternalStorageWritableAtPath(finalPath)){
                coronaEvent.put("okToWrite", "ok");
              }
              //Execution complete, put the path
              coronaEvent.put("path", finalPath.toString());


            }else{
              // Error
              coronaEvent.put("error", "Bad Arguments Provided! Not possible to get the correct path.");
              coronaEvent.put("errorCode", "6");
            }



          } catch (Exception ex) {
            ex.printStackTrace();

            // Error: report only the failure
            coronaEvent.clear();
            coronaEvent.put("error", "Error getting the path!");
            coronaEvent.put("errorCode", "5");
          }
        } else {
          // Error
          coronaEvent.put("error", "External Storage Can't be Readed!");
          coronaEvent.put("errorCode", "3");
        }


        dispatchEvent(coronaEvent);

      }


    });



  }

  /**
   * Returns null when no public name matches. Otherwise it returns whatever the Context or
   * Environment call returns.
   */
  private File getFinalPath(Context context, String folderType, Boolean isPublic, Boolean isRemovable) {
    File finalPath=null;

    // In public mode only the ten listed names match. Any other value, including an empty string,
    // leaves finalPath null, and the caller then reports errorCode 6.
    if(isPublic) {
      //getExternalStoragePublicDirectory()
      //Available public folder
      //DIRECTORY_ALARMS DIRECTORY_DCIM DIRECTORY_DOCUMENTS DIRECTORY_DOWNLOADS DIRECTORY_MOVIES DIRECTORY_MUSIC DIRECTORY_NOTIFICATIONS DIRECTORY_PICTURES DIRECTORY_PODCASTS DIRECTORY_RINGTONES
      if ("DIRECTORY_ALARMS".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
      }else if ("DIRECTORY_DCIM".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      }else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      }else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      }else if ("DIRECTORY_MOVIES".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
      }else if ("DIRECTORY_MUSIC".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
      }else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
      }else if ("DIRECTORY_PICTURES".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      }else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
      }else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(folderType)) {
        finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
      }


    }else{

      if (!isRemovable) {

        // getExternalFilesDir()
        //Available public folder
        //DIRECTORY_ALARMS DIRECTORY_DCIM DIRECTORY_DOCUMENTS DIRECTORY_DOWNLOADS DIRECTORY_MOVIES DIRECTORY_MUSIC DIRECTORY_NOTIFICATIONS DIRECTORY_PICTURES DIRECTORY_PODCASTS DIRECTORY_RINGTONES
        if ("DIRECTORY_ALARMS".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        }else if ("DIRECTORY_DCIM".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }else if ("DIRECTORY_MOVIES".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }else if ("DIRECTORY_MUSIC".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        }else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
        }else if ("DIRECTORY_PICTURES".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        }else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(folderType)) {
          finalPath = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
        }else if (folderType.length() == 0) {
          finalPath = context.getExternalFilesDir(null);
        }else{
          finalPath = context.getExternalFilesDir(folderType); // Any other folder name
        }

      } else {

        // getExternalFilesDirs
        File[] paths;

        //DIRECTORY_ALARMS DIRECTORY_MOVIES DIRECTORY_MUSIC DIRECTORY_NOTIFICATIONS DIRECTORY_PICTURES DIRECTORY_PODCASTS DIRECTORY_RINGTONES
        if ("DIRECTORY_ALARMS".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
        }else if ("DIRECTORY_MOVIES".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        }else if ("DIRECTORY_MUSIC".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
        }else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_NOTIFICATIONS);
        }else if ("DIRECTORY_PICTURES".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        }else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
        }else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_RINGTONES);
        }else if ("DIRECTORY_DCIM".equalsIgnoreCase(folderType)) {
          // DCIM and Documents are passed as literal names in this branch, while the other types
          // use Environment constants. Changing these strings changes the folder created under the
          // app directory.
          paths = context.getExternalFilesDirs("DCIM");
        }else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs("Documents");
        }else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(folderType)) {
          paths = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        }else if (folderType.length() == 0) {
          paths = context.getExternalFilesDirs(null);
        }else{
          paths = context.getExternalFilesDirs(folderType); // Any other folder name
        }

        // getExternalFilesDirs lists primary storage first, so index 1 is the first secondary
        // volume. With one volume the array has length 1 and the primary path is used, so
        // isRemovable=true never fails just because no card is present.
        if(paths.length>1) {
          finalPath = paths[1]; // Removable storage is the second entry
        } else {
          // No removable storage, fall back to the primary one
          finalPath = paths[0];
        }

      }


    }

    return finalPath;

  }

  /* Checks if external storage is available for read and write */
  private boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /* Checks if external storage is available to at least read */
  private boolean isExternalStorageReadable() {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      return true;
    }
    return false;
  }

  private boolean isExternalStorageWritableAtPath(File path) {
    if(path==null){
      return false;
    }
    Boolean results=true;
    // The per-path state is only "mounted" for paths on a storage volume. Any other state counts
    // as not writable.
    String state = Environment.getExternalStorageState(path);
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      results=true;
    }else{
      results=false;
    }
    return results;
  }

  private boolean isExternalStorageReadableAtPath(File path) {

    if(path==null){
      return false;
    }
    Boolean results=false;
    String state = Environment.getExternalStorageState(path);
    if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      results=true;
    }
    return results;
  }

  // True only if the directory was actually created
  private Boolean createDir(File path) {
    Boolean results;
    if(path==null){
      results=false;
    }else if(!isExternalStorageWritableAtPath(path)){
      results=false;
    }else{
      results=path.mkdirs();
    }

    return results;

  }

  /**
   * Returns the number of bytes read from the content Uri, or -1 for null arguments, a null stream
   * or any read or write failure. With onlyCheck=true no file is opened or written and only the
   * size is counted. Example: a 2500-byte source reads as 1024+1024+452 and returns 2500.
   */
  private static int copyFileStream(File to, Uri from, Context ctx, Boolean onlyCheck) throws IOException
  {
    int copiedSize = -1;
    if(to==null||from==null){
      return copiedSize;
    }
    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = ctx.getContentResolver().openInputStream(from);
      if(!onlyCheck) {
        os = new FileOutputStream(to);
      }
      byte[] buffer = new byte[1024];
      int length;

      if(is!=null) {
        int total = 0;
        // The loop stops on read() <= 0, so a 0-byte read ends the copy early.
        while ((length = is.read(buffer)) > 0) {
          if(!onlyCheck){
          os.write(buffer, 0, length);
          }
          total = total + length;
        }
        copiedSize = total;
      }
    }catch(Exception ex){
      // Any failure returns -1
    }finally
    {
      if(is!=null){
        is.close();
      }
      if(os!=null){
        os.close();
      }
    }
    return copiedSize;
  }

  /**
   * Same contract as copyFileStream, but it reads from a local File.
   */
  private static int copyFilePath(File to, File from, Context ctx, Boolean onlyCheck) throws IOException
  {
    int copiedSize = -1;
    if(to==null||from==null){
      return copiedSize;
    }
    InputStream is = null;
    OutputStream os = null;
    try
    {
    
      is = new FileInputStream(from);
      if(!onlyCheck) {
        os = new FileOutputStream(to);
      }
      byte[] buffer = new byte[1024];
      int length;

      int total = 0;
      while ((length = is.read(buffer)) > 0)
      {
        if(!onlyCheck){
        os.write(buffer, 0, length);
        }
        total = total + length;
      }
      copiedSize = total;

    }catch(Exception ex){
      // Any failure returns -1
    }finally
    {

      if(is!=null){
        is.close();
      }
      if(os!=null){
        os.close();
      }
    }
    return copiedSize;
  }

  /*
	* Cleans up Lua registry (part of Corona Lua API)
	* Removes previously saved reference to listener function
	*/
  private void cleanGarbage(LuaState L){
    // Remove previously set listener
    if (fListener != -1) {
      CoronaLua.deleteRef(L, fListener);
      fListener = -1;
    }
    // Remove variables
    subFolder=null;
    isRemovable=null;
    isPublic=null;
    mkDir=null;
  }

  private void dispatchEvent(final Map<String, String> coronaEvent) {


    // This assumes the activity exists. A null activity throws here rather than dropping the
    // event.
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask()
    {
      @Override
      public void executeUsing(CoronaRuntime runtime)
      {

        LuaState L =  runtime.getLuaState();
        CoronaLua.newEvent(L, EVENT_NAME);
        for(Map.Entry<String, String> entry : coronaEvent.entrySet()) {
          String key=entry.getKey();
          String value=entry.getValue();
          // Entries with a null key or value are skipped rather than pushed as nil.
          if ((key!=null)&&(value!=null)){
            //PUT
            L.pushString(value);
            L.setField(-2, key);
          }

        }

        try
        {
          CoronaLua.dispatchEvent(L, fListener, 0);
        }
        catch (Exception ignored)
        {
        }
        finally {
          // Runs even if dispatch throws, so the listener reference is always released after one
          // event.
          cleanGarbage(L);
        }

      }
    });
  }


  // Response handler for the storage permission request
  private class getExternalPathRequestPermission implements CoronaActivity.OnRequestPermissionsResultHandler {
    // Outer L - available for permission callback
    LuaState extL;
    // When called, start the permissions request process (or bailout and do our action)
    private void handleRun(LuaState L){
      // Store L
      extL=L;
      // Get permission services
      PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
      // What's the state of the permission we want?
      PermissionState state = services.getPermissionStateFor("android.permission.WRITE_EXTERNAL_STORAGE");
      // What to do:
      switch(state){
        // A permission absent from the manifest gets an alert and errorCode 1. The path is not
        // resolved.
        case MISSING:
          //Developer has forgot to include required permission in AndroidManifest.xml. Pop an alert to inform about that.
          services.showPermissionMissingFromManifestAlert("android.permission.WRITE_EXTERNAL_STORAGE", "ERROR - Developer must include WRITE_EXTERNAL_STORAGE to the build.settings!");

          Map<String, String> coronaEvent = new HashMap<String, String>();
          // Error
          coronaEvent.put("error", "Not WRITE_EXTERNAL_STORAGE included at build.setting");
          coronaEvent.put("errorCode", "1");
          dispatchEvent(coronaEvent);

          break;
        // When "never ask again" is set, the user has refused: errorCode 2 without a prompt.
        case DENIED:
          //"Never ask again" has not been requested so far so we may ask
          if (!services.shouldNeverAskAgain("android.permission.WRITE_EXTERNAL_STORAGE")){
            //Launch request
            services.requestPermissions(new PermissionsSettings("android.permission.WRITE_EXTERNAL_STORAGE"), this);
          } else {
            // User has checked "never ask again"
            Map<String, String> refusedEvent = new HashMap<String, String>();
            refusedEvent.put("error", "User refused");
            refusedEvent.put("errorCode", "2");
            dispatchEvent(refusedEvent);
          }
          break;
        // The default branch treats every other state as granted and resolves the path.
        default:
          //We have permission
          run(extL);
          break;
      }
    }

    // When our permission request response is received
    @Override
    public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults){
      //unregister handler!
      PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
      //if it contains permission we had requested
      if (settings != null) {
        //We may mark the request as serviced.
        settings.markAsServiced();
      }
      //Check user's decision
      PermissionsServices services = new PermissionsServices(activity);
      //Get state of the given permission
      if (services.getPermissionStateFor("android.permission.WRITE_EXTERNAL_STORAGE") == PermissionState.GRANTED){
        // You got permission do your thing
        run(extL);
      } else {
        // User refused
        Map<String, String> coronaEvent = new HashMap<String, String>();
        // Error
        coronaEvent.put("error", "User refused");
        coronaEvent.put("errorCode", "2");
        dispatchEvent(coronaEvent);
      }
    }
  }




}
