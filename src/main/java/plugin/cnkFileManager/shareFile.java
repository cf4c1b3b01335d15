/*
 * Implements a Lua-callable function that reads an options table, builds an Android send intent
 * with a text message, URLs and file content URIs, and launches it from the Corona activity on the
 * UI thread. invoke parses the table into fields and locals, and turns each file entry into a path
 * by calling Lua's system.pathForFile. It then sets the MIME type and extras. The share starts
 * either directly or through customChooserIntent, which builds a sorted chooser that leaves out
 * some packages. When the activity result arrives, a RaisePopupResultEventTask calls the Lua
 * listener with an action; a parse failure instead goes through dispatchEvent with an error code.
 */
package plugin.cnkFileManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.storage.FileContentProvider;
import com.ansca.corona.storage.FileServices;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class shareFile implements NamedJavaFunction {

	/**
	 * Used both to validate the listener and to name every event sent back to Lua.
	 */
	private static final String EVENT_NAME = "shareFileEvent";
	/**
	 * The runnable reads header, defaultChooser and sharingIntent when it runs on the UI thread,
	 * not when invoke returns.
	 */
	private String header;
	private String forceMimeType;
	
	private String defaultMimeType;
	private Intent sharingIntent;
	private Boolean defaultChooser;
	/**
	 * Lua registry reference to the listener, or REFNIL when none was given; set on every invoke
	 * and released by cleanGarbage or by the result task.
	 */
	private int fListener = CoronaLua.REFNIL;
	/**
	 * Lists only activities that handle the intent's action and type and are outside
	 * excludedPackages, sorted by label. Example: matching apps labelled A, B and C give targeted
	 * intents in that order; C becomes the chooser's main intent and A and B go into
	 * EXTRA_INITIAL_INTENTS. If nothing matches, or every match is excluded, it falls back to a
	 * plain chooser of shareIntent.
	 */
	private Intent customChooserIntent(Context context, Intent shareIntent, String excludedPackages[], String title) {
		
		Intent chooserIntent = null;
		
		List<Intent> intentList = new ArrayList<Intent>();
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
		
		// Only the action and type are copied, so the query matches on those alone.
		Intent dummyIntent = new Intent(shareIntent.getAction());
		dummyIntent.setType(shareIntent.getType());

		List <ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(dummyIntent, 0);
		List   excludedList = Arrays.asList(excludedPackages);
		
		if (!resolveInfo.isEmpty()) {

			for (ResolveInfo resInfo : resolveInfo) {
				// Entries without activity info are skipped along with excluded packages, so the
				// map lookups below always find a package and class name.
				if (resInfo.activityInfo == null || excludedList.contains(resInfo.activityInfo.packageName)) {
					continue;
				}

				HashMap<String, String> info = new HashMap<String, String>();
				info.put("packageName", resInfo.activityInfo.packageName);
				info.put("className", resInfo.activityInfo.name);
				info.put("simpleName", String.valueOf(resInfo.activityInfo.loadLabel(context.getPackageManager())));
				intentMetaInfo.add(info);
			}

			if (!intentMetaInfo.isEmpty()) {
				// sort the list
				Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> map, HashMap<String, String> map1) {
						// String.compareTo is case-sensitive, so uppercase labels sort before
						// lowercase ones.
						return map.get("simpleName").compareTo(map1.get("simpleName"));
					}
				});
				
				// Create the intent's and store them in the list
				for (HashMap<String, String> metaInfo : intentMetaInfo) {
					// Each target gets a clone, so the extras of shareIntent carry over while the
					// package and class differ per entry.
					Intent targetedShareIntent = (Intent) shareIntent.clone();
					targetedShareIntent.setPackage(metaInfo.get("packageName"));
					targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
					intentList.add(targetedShareIntent);
				}
				
				// Now create the chooser Intent
				chooserIntent = Intent.createChooser(intentList.remove(intentList.size() -1), title);

				// Add 'initial intents'
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
				
			} else {
				// Create original chooser Intent
				chooserIntent = Intent.createChooser(shareIntent, title);
			}
			
		} else {
			// Create original chooser Intent
			chooserIntent = Intent.createChooser(shareIntent, title);
		}
			
		return chooserIntent;
	}

	@Override
	public String getName() {
		return "shareFile";
	}

	@Override
	public int invoke(LuaState L) {
		
		try {

			// A non-table argument throws here, and the catch below reports it as errorCode 2.
			L.checkType(1, LuaType.TABLE);

			// listener
			L.getField(1, "listener");
			// The listener value is never popped, but every later lookup uses absolute index 1 for
			// the table, so the extra slot does not shift them. A value that is not a listener
			// leaves fListener at REFNIL, and no result event is raised later.
			if (CoronaLua.isListener(L, -1, EVENT_NAME)) {
				fListener = CoronaLua.newRef(L, -1);
			} else {
				fListener = CoronaLua.REFNIL;
			}

			// get the message
			L.getField(1, "message");
			// A missing or nil message gives null, which the builder treats like an empty message.
			String theMessage = L.toString(-1);
			L.pop(1);

			// defaultMimeType
			L.getField(1, "defaultMimeType");
			// Each optional field falls back to the default given here when it is absent.
			defaultMimeType = L.checkString(-1,"application/octet-stream");
			L.pop(1);
			
			// header
			L.getField(1, "header");
			header = L.checkString(-1,"Share via:");
			L.pop(1);

			L.getField(1, "defaultChooser");
			defaultChooser = L.checkBoolean(-1,true);
			L.pop(1);
			
			// forceMimeType
			L.getField(1, "forceMimeType");
			// The literal "none" means no forced type; the file branches test for it to decide
			// whether to look the type up from the URI.
			forceMimeType = L.checkString(-1,"none");
			L.pop(1);
			
			// url may be a sequence of strings or a single string, and both feed the same list.
			L.getField(1, "url");
			
			List<String> urls = new ArrayList<String>();
			
			if (L.isTable(-1)) {
				int numOfUrls = L.length(-1);

				if (numOfUrls > 0) {

					// Only indices 1 to the table's length are read, so keys outside that sequence
					// are ignored.
					for (int i = 1; i <= numOfUrls; i++) {
						L.rawGet(-1, i);
						String theUrl = L.toString(-1);
						
						urls.add(theUrl);
						
						L.pop(1);
					}
				}
			} 
			
			// A table fails this test, so this branch runs only when url itself is a string.
			if (L.type(-1) == LuaType.STRING) {
				urls.add( L.toString(-1) );
			} 
			L.pop(1);			

			// =====================================
			
			L.getField(1, "file");
			int numOfFiles=0;
			
			// A file value that is not a table counts as zero files.
			if (L.isTable(-1)) {
				numOfFiles = L.length(-1);
			}

			List<String> filePaths = new ArrayList<String>();
			
			if (numOfFiles > 0) {
				
				
				for (int i = 1; i <= numOfFiles; i++) {
					L.rawGet(-1, i);
					
					L.getField(-1, "filename");
					String filename = L.toString(-1);
					L.pop(1);
					
					L.getField(-1, "baseDir");
					
					// system.pathForFile(filename, baseDir)
					L.getGlobal("system");
					L.getField(-1, "pathForFile");
					
					L.pushString(filename);
					
					// Index -4 is baseDir, because system, pathForFile and the filename sit above
					// it, so the call receives (filename, baseDir).
					L.pushValue(-4);
					L.call(2,1);
					
					String filePath = L.toString(-1);
					filePaths.add(filePath);
					
					// The pops remove the path, then the system table, then baseDir and the entry,
					// which leaves the file table on top for the next index.
					L.pop(1);
					L.pop(1);
					L.pop(2);
					
				}
			} 
			
			// Removes the file value pushed at the start of this section.
			L.pop(1);

			// =====================================
			
			sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			Context applicationContext = CoronaEnvironment.getApplicationContext();
			FileServices fileServices = new FileServices(applicationContext);

			StringBuilder sBuilder = new StringBuilder();
			
			// A non-empty message is followed by a space. Example: message "Hi" with urls "a" and
			// "b" gives "Hi a, b"; with no URLs the text is "Hi " with a trailing space.
			if (theMessage != null && theMessage.length() > 0) {
				sBuilder.append(theMessage);
				sBuilder.append(" ");
			}
			
			if (1 == urls.size()) {
				sBuilder.append(urls.get(0));
			} else if (urls.size() > 1) {
				for (int i = 0; i < urls.size(); i++) {
					sBuilder.append(urls.get(i));
					if (i < urls.size() - 1) {
						sBuilder.append(", ");
					}
				}
			}
			
			String sendMessage = sBuilder.toString();
			
			// Now the file/file list
			
			if (1 == filePaths.size()) {
				Uri fileUri = FileContentProvider.createContentUriForFile(applicationContext, filePaths.get(0));

				if (forceMimeType.equals("none")) {
					// A null type from the URI falls back to defaultMimeType.
					String mimeType = fileServices.getMimeTypeFrom(fileUri);
					if (mimeType == null) {
						sharingIntent.setType(defaultMimeType);
					} else {
						sharingIntent.setType(mimeType);
					}
				} else {
					sharingIntent.setType(forceMimeType);
				}
				
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
				
			} else {
				if (filePaths.size() > 1) {
					// The intent is replaced here, so the ACTION_SEND created earlier is dropped
					// before any extras are set on it.
					sharingIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					
					ArrayList<Uri> fileList = new ArrayList<Uri>();
					for (int i = 0; i < filePaths.size(); i++) {
						Uri fileUri = FileContentProvider.createContentUriForFile(applicationContext, filePaths.get(i));

						// setType runs for every file, so the intent keeps the type chosen for the
						// last file. Example: a.png then b.pdf leaves the type resolved for b.pdf.
						if (forceMimeType.equals("none")) {
							String mimeType = fileServices.getMimeTypeFrom(fileUri);
							if (mimeType == null) {
								sharingIntent.setType(defaultMimeType);
							} else {
								sharingIntent.setType(mimeType);
							}
						} else {
							sharingIntent.setType(forceMimeType);
						}
						
						fileList.add(fileUri);
					}
					sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);
				} else {
					sharingIntent.setType("text/plain");
				}
			}	
			// EXTRA_TEXT is attached in all three cases, even when the text is empty.
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendMessage);
	
	        } catch (Exception ex) {
	            // Any failure while reading options or building the intent sends errorCode 2
	            // through dispatchEvent, and nothing is launched.
	            ex.printStackTrace();
	            Map<String, String> errorTable = new HashMap<String, String>();
	            errorTable.put("error", "Error in provided data");
	            errorTable.put("errorCode", "2");
	            dispatchEvent(errorTable);
	            return 0;
	        }
		
		
		// Ok prepare the popup intent
		

		CoronaActivity act = null;
		// With no Corona activity the runnable is never posted, so no chooser opens and no result
		// event is raised.
		if (CoronaEnvironment.getCoronaActivity()!=null) {
			act = CoronaEnvironment.getCoronaActivity();
		}
		// Created from L on the calling thread so that the activity callback can later send the
		// result task back to this Lua runtime.
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		
		Runnable runnable = new Runnable() {
	        @Override
	        public void run() {

	        	// Set up a handler for the result of the Intent.
		        int requestCode = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(new CoronaActivity.OnActivityResultHandler() {
		            @Override
		            public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
		                // The handler removes itself on its first result, so each registration
		                // serves one launch.
		                activity.unregisterActivityResultHandler(this);
	            		// fListener is read when the result arrives. Each call has an object of
	            		// its own, so a later call can't replace it.
	            		RaisePopupResultEventTask task = new RaisePopupResultEventTask(fListener,resultCode);
		            	dispatcher.send(task);
		            }
		        });

		        // These packages are dropped only from the custom chooser; the default path passes
		        // sharingIntent on unchanged.
		        String[] excludeThese = new String[]{
						"com.facebook.katana", "com.google.android.apps.uploader"
				};
				
				if (CoronaEnvironment.getCoronaActivity()!=null) {
					// When defaultChooser is true, sharingIntent is started as is and the system
					// resolves it. When it is false, the intent is wrapped by customChooserIntent
					// with header as the title.
					if (defaultChooser) {
						CoronaEnvironment.getCoronaActivity().startActivityForResult(sharingIntent, requestCode);
					} else {
						Intent ci = customChooserIntent(CoronaEnvironment.getCoronaActivity(), sharingIntent, excludeThese, header);
						CoronaEnvironment.getCoronaActivity().startActivityForResult(ci, requestCode);
					}
				}

			}
		};
		
		if (act!=null) {
			// Handler registration and the activity start both happen later on the UI thread;
			// invoke has already returned 0 values to Lua by then.
			act.runOnUiThread(runnable);
		}
		
		return 0;
	}
	
	
	 /**
	  * Resets fListener to REFNIL after deleting it, so a second call does not delete the same
	  * reference again.
	  */
	 private void cleanGarbage(LuaState L) {

         if (fListener != CoronaLua.REFNIL) {
             CoronaLua.deleteRef(L, fListener);
             fListener = CoronaLua.REFNIL;
         }
         
         header = null;
         defaultMimeType = null;
         forceMimeType = null;
	 }

	/**
	 * Carries one listener reference and one result code to the Lua thread and turns them into a
	 * shareFileEvent.
	 */
	private static class RaisePopupResultEventTask implements CoronaRuntimeTask
	{
		private int fLuaListenerRegistryId;
		private int fResultCode;

		public RaisePopupResultEventTask(int listener,int resultCode) {
			fLuaListenerRegistryId = listener;
			fResultCode = resultCode;
		}

		@Override
		public void executeUsing(CoronaRuntime runtime) {
			LuaState L = runtime.getLuaState();
			
			try {

				// Dispatch an event for Lua
				if (CoronaLua.REFNIL != fLuaListenerRegistryId) {
					CoronaLua.newEvent(L, EVENT_NAME);
					
				    // RESULT_CANCELED gives action "cancelled" and RESULT_OK gives "sent"; any
				    // other code dispatches the event with no action field.
				    if (fResultCode != Activity.RESULT_CANCELED) {
				    	switch(fResultCode) {
				    	case Activity.RESULT_OK:
				    		L.pushString("sent");
				    		L.setField(-2, "action");
				    		break;
				    	}
				        
				    } else {
			    		L.pushString("cancelled");
			    		L.setField(-2, "action");
				    }

					// Finally, dispatch the event
					CoronaLua.dispatchEvent(L, fLuaListenerRegistryId, 0);
				}
			} catch (Exception ex) {
				
				ex.printStackTrace();
				
			} finally {
				
				// Runs in finally, so the listener reference is released whether dispatch
				// succeeded or threw.
				if (fLuaListenerRegistryId != CoronaLua.REFNIL) {
 				    CoronaLua.deleteRef(L, fLuaListenerRegistryId);
   				 fLuaListenerRegistryId = CoronaLua.REFNIL;
   				}
				
			}
		}
	}

	/**
	 * Copies string pairs into a shareFileEvent for fListener on the Lua runtime, skipping pairs
	 * with a null key or value. Example: error "Error in provided data" and errorCode "2" become
	 * event.error and event.errorCode, both strings.
	 */
	private void dispatchEvent(final Map<String, String> table) {
		// Uses the activity's dispatcher, so a Corona activity must exist when an error is
		// reported.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent(L, EVENT_NAME);

				for (Map.Entry<String, String> entry : table.entrySet()) {
					String param_name = entry.getKey();
					String param_value = entry.getValue();
					
					if (param_name != null && param_value != null) {
						L.pushString(param_value);
						L.setField(-2, param_name);
					}
				}

			    try {
			        // Errors from the listener are swallowed, and cleanGarbage still releases the
			        // reference and options.
			        CoronaLua.dispatchEvent(L, fListener, 0);
			    } catch (Exception ex) {
			        
			    } finally {
		             cleanGarbage(L);
			    }
			}
		});
	}


}
