/*
 * Hashes a list of asset files in sorted order on a background thread and compares the result with
 * a stored hex value. If they differ, it shows a dialog that closes the activity. The constructor
 * stores the file lists and reads the names under assets/public. runScan then adds matching public
 * .js files, hashes everything, and runs the check. performScan and isOpenFileSuccess share the
 * input field: each successful open sets it just before performScan reads it.
 */
package filescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class FileScanner {
    /**
     * isAppSecure returns true only when the final chained hash equals this hex string.
     */
    private String signature = "91cbb41546f47e7e05a8c01ff6854d669a8b7a2abdc3368580433b330a249f33";
    private String salt = "SALT_PLACEHOLDER";
    private String currentHash;
    private InputStream input;
    private Activity myAct;
	private boolean isFilesListProvided;
	private ArrayList<String> files;
    private ArrayList<String> filesNoPath;
    private String[] assetFiles;
	
	private String performScan() {
		String FSA_CODE = "";
		SHA1 sha1 = new SHA1();
		Log.v("FS", "FileScanner:: scan started");
		try {
			// Each step hashes the previous result, so the order matters; sorting gives the same
			// digest for the same set of files.
			Collections.sort(files);
			for (int i=0;i<files.size();i++) {
				// Files that fail to open are skipped, and the chain continues without them.
				if (isOpenFileSuccess(files.get(i))) {
					byte[] buffer = new byte[input.available()]; //input stream is set by isOpenFileSuccess()
					input.read(buffer);
					input.close();
					// Example for files a then b: H(H("" + a + salt) + b + salt), where H is
					// doSHA1.
					FSA_CODE = FSA_CODE + new String(buffer) + salt;
					FSA_CODE = sha1.doSHA1(FSA_CODE);
				}
			}
		} catch (Exception e) {e.printStackTrace();}

		Log.v("FS", "FileScanner:: scanned files = "+files.size());
		// An exception ends the loop and the hash built so far is returned; if no file opened, the
		// result is the empty string.
		return FSA_CODE;
	}
	
	private boolean isOpenFileSuccess(String file) {
		try {
			input = myAct.getAssets().open(file);
			return true;
		} catch (Exception e) {
			Log.v("FS", "FileScanner:: isOpenFileSuccess Faild, file name: "+file);
			return false;
		}
	}
	
	public boolean isAppSecure() {
		// currentHash is set by the scan thread, so calling this before performScan returns throws
		// a NullPointerException.
		boolean output = currentHash.equals(signature);
        Log.v("FS", "FileScanner:: isAppSecure = "+output);
		return output;
	}

	public void alertUnsecureAndStopApp() {	//called from the scan thread, therefore the dialog is shown via runOnUiThread()
		myAct.runOnUiThread(new Runnable() {
	         public void run() { onCreateDialog(1).show(); }
	    });
	}

	private Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myAct);
		builder.setMessage("התגלתה בעיית אבטחה - 600. נא להתקשר לתמיכה בטלפון 03-5550100")
		.setCancelable(false)
		.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog cannot be cancelled, so this button is its only way out.
				myAct.finish();
			}
		});
		return builder.create();
	}

    public FileScanner(Activity act, ArrayList<String> files, ArrayList<String> filesNoPath){
		myAct = act;
		isFilesListProvided = true;
		this.files = files;
        this.filesNoPath = filesNoPath;
        try {
            // These names are relative to assets/public; updateFilesListWithFilesNoPath adds the
            // public/ prefix.
            assetFiles = myAct.getAssets().list("public");
        } catch (IOException e) {
            Log.v("FS", "FileScanner:: CTOR error while accessing assets/public");
        }
    }
	
	public void runScan() {
		Log.v("FS", "FileScanner:: run started");
		// Scanner should run in thread due to UI lock
		new Thread() {
		     public void run() {
                 // This must run before performScan so the added public files are sorted and
                 // hashed with the rest.
                 updateFilesListWithFilesNoPath();
                 currentHash = performScan();
		    	 Log.v("FS", "FileScanner:: currentHash = "+currentHash);
		    	 if (currentHash!=null) { if (!isAppSecure()) alertUnsecureAndStopApp(); }
		     }
		 }.start();
	}

    private void updateFilesListWithFilesNoPath() {
        for(String s : assetFiles){
            String a = s;
            for(String s1 : filesNoPath){
                // An asset is added once for each filesNoPath entry it contains, so matching two
                // entries hashes it twice.
                if(a.contains(s1) && s.endsWith(".js")){
                    files.add("public/"+a);
                }
            }
        }
    }
}
