/*
 * Downloads an APK from the URL in the update_url preference, saves it in the external storage
 * download folder and hands it to the package installer. onCreate builds a progress dialog with
 * makedialog and starts the DownloadApk task. The task fills static flags and the static
 * outputFile from its worker thread, and onPostExecute reads them on the UI thread. It then either
 * launches the install intent or shows error dialogs and reveals the Retry button. Retry replaces
 * both the task and the dialog, because an AsyncTask can be executed only once.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class DownloadFile extends Activity
{
	/**
	 * Static so the Retry listener and the task's worker thread read the same URL that onCreate
	 * loaded.
	 */
	static String downloadfileurl=null;
	DownloadApk downloadApk;
	SharedPreferences appprefs;
	private static final String APP_PREFS="APP_PREFS";
	private static final String VERSIONNAME="VERSIONNAME";
	static File outputFile =null;
	ContextWrapper context=null;
	static ProgressDialog mProgressDialog;
	/**
	 * resultdown is the overall outcome; the other three flags start true in each run and are
	 * cleared by one specific failure each, so onPostExecute can pick which messages to show.
	 */
	static boolean resultdown;
	static boolean sdcardpresent,hostaddresscorrect,fileonserverpresent;
	/**
	 * Byte count assumed when the server sends no Content-Length; it only scales the progress bar.
	 */
	private final int SERVERFILESIZE=1650000; 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activitysplash);
         context= this;
        appprefs=getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        downloadApk=new DownloadApk();
        
        downloadfileurl=PreferenceManager.getDefaultSharedPreferences(this).getString("update_url", "http://updates.example/APK/app.apk");
        makedialog();
        downloadApk.execute( downloadfileurl);
	}
	
	 void makedialog()
    {
    	 mProgressDialog = new ProgressDialog(this);
         mProgressDialog.setMessage(getResources().getString(R.string.downloadingupdate));
         mProgressDialog.setIndeterminate(false);
         
         // The maximum stays 0 until doInBackground learns the length, since progress is counted
         // in kilobytes.
         mProgressDialog.setMax(0);
         mProgressDialog.setCancelable(false);
         mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
         // Retry starts a fresh task and dialog; execute runs onPreExecute at once, which already
         // shows the new dialog and hides its Retry button, and the lines below repeat that on the
         // same dialog.
         mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
          	 Log.v("Download",	"Retrying");
          	
           		  dialog.dismiss(); // <-- Manually close Dialog
           		 downloadApk=new DownloadApk();
           		 makedialog();
           		downloadApk.execute( downloadfileurl);
           		mProgressDialog.show();
           		mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
           }
       });
         mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
          	 Log.v("Download",	"Cancelled");
          	 // cancel(true) may interrupt the worker thread; the activity closes without waiting
          	 // for it.
          	 downloadApk.cancel(true);
        	  finish();
           }
       });
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         resultdown=false;
         
    }
	 public AlertDialog Showmsg(String message)
 	{
 		AlertDialog alert=new AlertDialog.Builder(context).create();
 		alert.setTitle(getResources().getString(R.string.downlaodfailed));
 		alert.setMessage(message);
 		alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
 				  @Override
 				public void onClick(DialogInterface dialog, int which) {
 					
 					dialog.dismiss();
 				}
 				});
 		return alert;
 		}
	private class DownloadApk extends AsyncTask<String, Integer, String> {

		   @Override
		   protected void onPreExecute() {

		        super.onPreExecute();
		        Log.w("Asyntask Download ", "preexecute called");
		       
		        mProgressDialog.show();
		       
		        // show has to come first, since the dialog's buttons are created only when it is
		        // shown.
		        mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
		   }

		   @Override
		   protected String doInBackground(String... sUrl) {

			   try {
				   
				   sdcardpresent=true;
				   hostaddresscorrect=true;
				   fileonserverpresent=true;
			        InputStream input = null;
			        OutputStream output = null;
			        HttpURLConnection connection = null;
			        try 
			        {
			            // Reads the static URL rather than sUrl; both callers pass that same
			            // value.
			            URL url = new URL(downloadfileurl);
			            connection = (HttpURLConnection) url.openConnection();
			            connection.setConnectTimeout(40000);
			            connection.connect();

			         
			            int lenghtOfFile ;
			            lenghtOfFile= connection.getContentLength();
			            Log.v("Downlaod file ", "length="+lenghtOfFile);
			            // getContentLength gives -1 when the length is unknown; SERVERFILESIZE is
			            // then used, so 1650000 / 1024 gives a bar maximum of 1611.
			            if(lenghtOfFile==-1)
			            {
			            	lenghtOfFile=SERVERFILESIZE;
			            	Log.v("Downlaod file ", "new length="+lenghtOfFile);
			            }
			            
			            mProgressDialog.setMax(lenghtOfFile/1024);
			           
			            
			            
			            // download the file
			            input = new BufferedInputStream(url.openStream());
			        }
			        catch(FileNotFoundException e)
			        {
			        	// These catches only record which step failed and the method carries on;
			        	// with input or output left null the copy loop throws, so the outer catch
			        	// sets resultdown to false while the specific flag stays for
			        	// onPostExecute.
			        	fileonserverpresent=false;
			        	Log.e("Download Asyntask", "Error! file on server Exception-->"+e);
			        }
			        catch(UnknownHostException unk)
			        {
			        	hostaddresscorrect=false;
			        	Log.e("Download Asyntask", "Error! unknown exception Exception-->"+unk);
			        }
			        
			        
			        try
			        {
			        	  String PATH =Environment.getExternalStorageDirectory()+ "/download/" ;

				            File file = new File(PATH);
				            file.mkdirs();
				            // The name uses the VERSIONNAME preference, giving RMTS_v1.0.apk when
				            // none is stored; an existing file of that name is overwritten.
				            outputFile= new File(file, "RMTS_v"+appprefs.getString(VERSIONNAME, "1.0")+".apk");
				            output = new FileOutputStream(outputFile);
		            
			        }
			        catch(FileNotFoundException f)
			        {
			        	sdcardpresent=false;
			        	Log.e("Download Asyntask", "Error! path Exception-->"+f);
			        }

			         
			        byte data[] = new byte[1024];
			        long total = 0;
			        int count;
			        // Copies in 1 KB blocks and reports whole kilobytes: after three full reads
			        // total is 3072 and progress is 3.
			        while ((count =input .read(data)) != -1) 
			        {
			            // stop when the task has been cancelled
			            if (isCancelled()) {
			            	
			            	// On cancel the loop exits early; onCancelled then runs in place of
			            	// onPostExecute, so the partial file is never installed.
			            	break;
			            }
			            total += count;
			            // publishing the progress....
			            publishProgress((int) (total / 1024));
			            
			            output.write(data, 0, count);
			            Log.w("Downloadfile", "count=" + count+" & total=" + total);
			           
			        }
			        output.flush();
			        output.close();
			        input.close();    
			        connection.disconnect();
			        resultdown=true;
			    }
			    catch (Exception e) 
			    {
			    	resultdown=false;
			    	 Log.e("Download Asyntask", "Error! Exception-->"+e);
			    }
		     
		        return null;
		    
		   }

		   @Override
		   protected void onProgressUpdate(Integer... progress) {

		        super.onProgressUpdate(progress);
		        mProgressDialog.setProgress(progress[0]);
		   }

		   @Override
		   protected void onCancelled() {

		        super.onCancelled();
		        mProgressDialog.setMessage(getResources().getString(R.string.downlaodcancelled));
		        Log.w("Downaload Asyntask", "Async cancelled");
		   }

		   @Override
		   protected void onPostExecute(String result) {
		       
		        super.onPostExecute(result);
		        
		        // Success path: opens the saved file with the APK MIME type so the system
		        // installer takes over, then closes the dialog and this activity.
		        if(resultdown)
		        {
			        mProgressDialog.setMessage(getResources().getString(R.string.downlaodfinished));
			        Log.w("Download result", "Done...........");
			        mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
			        mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        
			        Uri uri = Uri.fromFile(outputFile);
			        intent.setDataAndType(uri, "application/vnd.android.package-archive");
			        startActivity(intent);
			        mProgressDialog.dismiss();
			        finish();
		        }
		        else 
		        {
		        	
		        	// Each cleared flag shows its own dialog, so more than one message can appear;
		        	// a failure caught only by the outer catch shows none of them, just the failed
		        	// text.
		        	if (!hostaddresscorrect) 
		        	{
		                Showmsg(getResources().getString(R.string.unknownhostexception)).show();
					}
		        	if(!fileonserverpresent)
		        	{
		        		Showmsg(getResources().getString(R.string.filenotfound)).show();
		        	}
		        	if (!sdcardpresent) 
		        	{
		                Showmsg(getResources().getString(R.string.sdcardnotpresent)).show();
					}
		        
		        	mProgressDialog.setMessage(getResources().getString(R.string.downlaodfailed));
			        Log.w("Download result","Failed...........");

			      
			        
			        // Retry is revealed only after a failure; Cancel stays visible so the user can
			        // still leave.
			        mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				}
		       
		        
		       
		   }
		            
	}

}
