/*
 * Stateless static helpers that copy streams and choose a cache directory by Android version and
 * storage state. They also build a location-enabled Google API client, find a CMAUTH token for the
 * current profile, log heap usage, and escape text for embedding in JSON. getCmAuthToken reads its
 * tokens and profile data from the given cmApp.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class Utils {
	
	
  /**
   * Copies in 1024-byte chunks until end of stream; a read or write error is passed on to the
   * caller, and neither stream is closed.
   */
  public static void CopyStream(InputStream is, OutputStream os) throws IOException
            {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            while(true){
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  return;
              os.write(bytes, 0, count);
            }
  }

  /**
   * With external storage mounted, returns an app-specific external dir on API 30 (R) and above,
   * and below that a folder on shared external storage named after subDirectory, or after the
   * package when subDirectory is null. Without mounted storage it returns the internal cache dir
   * and ignores subDirectory. Any exception yields null, and the shared-storage folders are not
   * created here.
   */
  public static File GetFileCacheDir(Context c, String subDirectory) {
    //Find the dir to save cached files
    File cacheDir = null;
    try{

      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          cacheDir = c.getExternalFilesDir(subDirectory);
        } else {
            if (subDirectory == null) {
          cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.pelnobex.campusm.lsbuni" + File.separator);
            } else {
              cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath(), subDirectory);
            }
          }
        }
        else {
          cacheDir=c.getCacheDir();
        }

    } catch (Exception ex) {
        cacheDir = null;
        Dbg.e("Utils:GetFileCacheDir", "Error in GetFileCacheDir: ", ex);
    }
    return cacheDir;
  }

    /**
     * Adds only the location services API. The client comes back unconnected, so callers still
     * have to connect it and handle the callbacks.
     */
    public static synchronized GoogleApiClient buildGoogleApiClient(Context c, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener){
        return new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Prefers the token of the ldapServiceAccess entry in the current profile's group and scans
     * all stored tokens only when that yields nothing; app must be non-null.
     */
    public static @Nullable String getCmAuthToken(final cmApp app) {

        // if we have a logged in user, attempt to resolve a token from the current profileid
        String token = null;
        if(app.profileId != null && app.profileId.length() >= 1) {
          HashMap<String, String> profileGroupItemMap = app.getAuthInfoFromProfileGroup(app.getProfileGroupByProfileID(app.profileId));
          if(profileGroupItemMap != null && profileGroupItemMap.containsKey("ldapServiceAccess")) {
            HashMap<String, Object> cmauthMap = app.getCMAUTHToken(profileGroupItemMap.get("ldapServiceAccess"));
            if(cmauthMap != null) {
              token = (String) cmauthMap.get("token");
            }
          }
        }
        if(token != null)
          return token;

        // look at cmAuthMap, scan through each key and pick a non null token if there is one found
        // if not, set token to null
        token = null;

        Map<String, Object> tokenmap = app.getCMAUTHToken();
        if(tokenmap == null) {
          return null;
        }
        // Keys lose their underscores before lookup. Each non-null token overwrites the one
        // before, so the last one in the map's iteration order is returned, or null if none has a
        // token.
        for(Map.Entry<String, Object> m : tokenmap.entrySet()) {
          String key = m.getKey();
          key = key.replace("_", "");
          HashMap<String, Object> cmauthMap = app.getCMAUTHToken(key);
          String tok = (String)cmauthMap.get("token");
          if(tok != null) {
            token = tok;
          }
        }
        return token;
    }

    public static void logHeap(Class clazz) {
        // Bytes are divided by 1048576 to give MB, so 5242880 bytes prints as 5.00 with the
        // two-decimal format.
        Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize())/(1048576.0);
        Double available = Double.valueOf(Debug.getNativeHeapSize())/1048576.0;
        Double free = Double.valueOf(Debug.getNativeHeapFreeSize())/1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Dbg.d("HEAP","==== LOG HEAP ====");
        Dbg.d("HEAP", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)" + " in [" + clazz.getName() + "]");
        Dbg.d("HEAP","debug.memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory()/1048576.0)) +
                "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory()/1048576.0)) + "MB (" +
                df.format(Double.valueOf(Runtime.getRuntime().freeMemory()/1048576.0)) + "MB free)");
        // Requests a garbage collection only after logging, so the figures above show memory
        // before it.
        System.gc();
    }

    /**
     * Escapes text for use inside a JSON string literal, so a"b/c becomes a\"b\/c and a newline
     * becomes \n.
     */
    public static String stringEncodedJson(String inputJson) {
        // Backslashes are escaped first, so the escapes added below stay as they are.
        return inputJson.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("/", "\\/")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }


}
