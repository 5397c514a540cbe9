/*
 * Checks the packaged web assets against a fixed digest. runScan works on a background thread:
 * unless a list was given, it collects the html and js files under www, then sorts them, folds
 * their contents into one chained hash and compares the result with signature. On a mismatch it
 * posts a non-cancelable dialog to the UI thread whose only button finishes the activity.
 * currentHash is written by the scan thread and read by isAppSecure, so isAppSecure needs
 * performScan to have finished first.
 */
package matrix.cordova.filescanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CordovaActivity;

public class FileScanner {

    private boolean isFilesListProvided;
    private ArrayList<String> files;
    private String currentHash;
    /**
     * signature is compared with the final hex digest; salt is appended to each file's text before
     * that file's hashing step.
     */
    private String signature = "802dfa4bf5932292c3b448f1f5fb461cf72f74ac85f4aaf394e3398332d49f46";
    private String salt = "Z1@7jK!";

    private CordovaActivity myAct;


    public FileScanner(CordovaActivity activity){
        this.myAct = activity;
        this.isFilesListProvided = false;
        this.files = new ArrayList<String>();
    }

    public FileScanner(CordovaActivity activity, ArrayList<String> files){
        this.myAct = activity;
        this.isFilesListProvided = true;
        this.files = files;
    }



    /**
     * Walks the asset tree recursively, treating a path with children as a folder and one with
     * none as a file, so an empty folder is filtered out by the extension test. An IOException
     * stops the walk with false, and files already found stay in the list.
     */
    private boolean listAssetFiles(String path) {
        String[] list;
        try {
            list = myAct.getAssets().list(path);
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    if (!listAssetFiles(path + "/" + file))
                        return false;
                }
            } else {
                // This is a file
                // if the extention is html or js... add it
                if((getExtention(path).equals("html") || getExtention(path).equals("js")))files.add(path);
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the dot is
     * the first character; www/app.js gives js, and .js gives an empty string.
     */
    private String getExtention(String path){
        String ext = "";
        int p = path.lastIndexOf(".");

        if (p > 0){
                ext = path.substring(p + 1, path.length());
            }

        return ext;
    }


    /**
     * Sorts first so the result doesn't depend on listing order. Each step hashes the previous hex
     * digest plus the file text plus the salt, so files a then b give H(H(a+salt)+b+salt). Bytes
     * are read as text in the platform default charset, and an exception returns the digest
     * reached so far.
     */
    private String performScan(){
        String hash = "";
        InputStream input;
        SHA1 sha1 = new SHA1();

        Log.v("FS", "FileScanner:: scan started");

        try {
            Collections.sort(files);
            for(int i=0;i<files.size();i++) {
                input = myAct.getAssets().open(files.get(i));

                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();

                // Convert the buffer into a string.
                String text = new String(buffer);

                // add text to hash
                hash += text + this.salt;
                hash = sha1.doSHA1(hash);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("FS", "FileScanner:: scanned files = " + files.size());

        return hash;
    }

    /**
     * Requires the scan thread to have set currentHash before this is called.
     */
    public boolean isAppSecure(){
        boolean secure = currentHash.equals(this.signature);
        Log.v("FS", "FileScanner:: isAppSecure = " + secure);

        return secure;
    }

    public void alertUnsecureAndStopApp(){

        myAct.runOnUiThread(new Runnable() {
            public void run()
            {
                // launch the alert
                Dialog alertDialog = onCreateDialog(1);
                alertDialog.show();
            }
        });
    }

    /**
     * The id argument isn't read; setCancelable(false) keeps the back key from dismissing the
     * dialog, so its button, which finishes the activity, is the only way out.
     */
    private Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(myAct);
        builder.setMessage("התגלתה בעיית אבטחה - 600. נא להתקשר לתמיכה בטלפון 03-5550123")
                .setCancelable(false)
                .setPositiveButton("אישור", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        myAct.finish(); }
                });
        AlertDialog alert = builder.create();
        return alert;
    }

    public void runScan(){

        Log.v("FS", "FileScanner:: run started");

        final FileScanner me = this;

        // Scan in background
        Thread thread = new Thread() {
            @Override
            public void run() {

                // The one-argument constructor leaves isFilesListProvided false, so the www assets
                // are listed; otherwise the scanned set is exactly the list given.
                if(!me.isFilesListProvided) listAssetFiles("www");

                // perform the scan
                me.currentHash = me.performScan();
                Log.v("FS", "FileScanner:: currentHash = " + me.currentHash);

                if(!me.isAppSecure()) me.alertUnsecureAndStopApp();
            }
        };

        thread.start();
    }
}
