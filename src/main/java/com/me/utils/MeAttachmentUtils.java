/*
 * Lets the user browse the device's folders in a chain of modal list dialogs, pick a file and read
 * it into a Base64 string kept on the application object. getAttachment clears that string and
 * opens the first dialog at entityInfo's "filepath". Picking a folder reopens the dialog there,
 * and picking a file goes to doWithAttachment. That method fills the default-value map with the
 * file's size, extension, time and name and, when asked, starts a new-record screen for tablet or
 * phone.
 */
package com.me.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.phone.RecordNew;
import com.me.ui.tablet.TabRecordNew;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

public class MeAttachmentUtils {
	Activity superActivity;
	HashMap<String,String> entityInfo;
	boolean launchNewScreen;
	MeApp Me = new MeApp();
	HashMap<String,String> HashMap_defaults;
	/**
	 * Must run before the dialog methods, which read superActivity and entityInfo. Setting the
	 * shared attachment to null makes isCompleted false until a file is encoded or Cancel is
	 * pressed.
	 */
	public void getAttachment(Activity superAcivity, boolean launchNewScreen, HashMap<String,String> entityInfo){
		this.superActivity = superAcivity ;
		this.launchNewScreen = launchNewScreen;
		this.entityInfo = entityInfo;
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setAttachmentBase64(null);
		showFileListDialog(this.entityInfo.get("filepath"));
		
	}
	
	/**
	 * A map set here keeps its other entries, because doWithAttachment only adds or overwrites
	 * keys in it.
	 */
	public void setDefaultValueHash(HashMap<String,String> hash){
		HashMap_defaults = hash;
	}
	
	public HashMap<String,String> getDefaultValueHash(){
		return HashMap_defaults;
	}
	
	 /**
	  * The filter accepts every name. listFiles returns null when the path is not a readable
	  * directory, so that case and a missing path both yield an empty array.
	  */
	 private File[] loadFileList(String path) {
		 File[] folders;
		 File file = new File(path);
		    if (file.exists()) {
		    	FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return true;
					}
		        };
		        folders = file.listFiles(filter);
		        if (folders == null) {
		        	folders = new File[0];
		        }
		     }else {
		    	 folders = new File[0];
		     }

	        return folders;
	    }
	 private String filenameList[];
	 private File fileList[];
	 
	 public void showFileListDialog(String path){
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(superActivity);
		 File[] tempFileList = loadFileList(path);
		 // fileList and filenameList stay parallel, so the clicked index maps straight to a File.
		 // Below the root, slot 0 holds the parent folder shown as "..".
		 if(path.equals("/")){
			 fileList = new File[tempFileList.length];
			 filenameList = new String[tempFileList.length];
			 for(int i=0; i<tempFileList.length;i++){
				 fileList[i] = tempFileList[i];
				 filenameList[i] = tempFileList[i].getName();
			 }
		 }
		 else{
			 fileList = new File[tempFileList.length+1];
			 filenameList = new String[tempFileList.length+1];
			 fileList[0] =  new File(upOneDirectory(path));
			 filenameList[0] = "..";
			 for(int i=0; i<tempFileList.length;i++){
				 fileList[i+1] = tempFileList[i];
				 filenameList[i+1] = tempFileList[i].getName();
			 }
		 }
		 builder.setTitle("Choose your file: "+path);
		 builder.setItems(filenameList, new DialogInterface.OnClickListener() {
			 
			 public void onClick(DialogInterface dialog, int which) {
				 // Each choice opens a new dialog or ends the browse, so only one list is on
				 // screen at a time.
				 File selectedFile = fileList[which];
				 if (selectedFile.isDirectory()) {
					 showFileListDialog(selectedFile.getAbsolutePath());
				 }else {
					doWithAttachment(selectedFile.getAbsolutePath());
				}
			 }
		 });
		 
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		    	 // an empty attachment marks the selection as finished without a file
		    	 ((MobileEdgeApp) MeMain.me.getApplicationContext()).setAttachmentBase64("");
		    	 dialog.dismiss();
		     }
		 });		
		 
		 Dialog dialog = builder.create();
		 // With back-press cancelling turned off, the dialog closes only through a choice or the
		 // Cancel button, which sets the attachment.
		 dialog.setCancelable(false);
		 dialog.show();		 
	 }
	 
	 /**
	  * "/sdcard/Download" splits into "", "sdcard", "Download"; all but the last are kept, giving
	  * "/sdcard/". For "/sdcard/" the trailing empty piece is dropped, giving "/".
	  */
	 public String upOneDirectory(String path){
		 String [] pathList = path.split("/");
		 StringBuilder str = new StringBuilder("");
		 for(int i=0;i<pathList.length-1;i++){
			 str.append(pathList[i]).append("/");
		 }
		 return str.toString();
	 }
	 
	 public void doWithAttachment(String path){
		 File file = new File(path);
		 long length = file.length();
		 String filename = file.getName();
		 String type = "";
		 // "report.pdf" has its dot at 6, so type is "pdf". ".hidden" has its dot at 0 and keeps
		 // an empty type, while "notes." gives an empty type too.
		 int dot = filename.lastIndexOf('.');
		 if ((dot >0) && (dot <= filename.length()-1)) {
			 type = filename.substring(dot + 1);
          }
		 // Files of 2097160 bytes or more are rejected with a toast. Smaller ones fit in an
		 // int-sized buffer.
		 if(length <2097160){
			 byte [] bytes = new byte[(int)length];
			 try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();
			} catch (Exception e){
				e.printStackTrace();
				Toast.makeText(superActivity, "Sorry, the file could not be read", Toast.LENGTH_LONG).show();
				return;
			}
			 
			 String encodedBytes = Base64.encodeToString(bytes, Base64.DEFAULT);
			 if(HashMap_defaults == null)
				 HashMap_defaults = new HashMap<String, String>();
			 // Values are stored as strings: length in bytes, extension, a "New" label, the
			 // current time in milliseconds and the file name twice.
			 HashMap_defaults.put("CUSTTXT02", length+"");
			 HashMap_defaults.put("CUSTTXT03", type);
			 HashMap_defaults.put("CUSTTXT04", "New "+type);
			 HashMap_defaults.put("CUSTTXT05", System.currentTimeMillis()+"");
			 HashMap_defaults.put("CUSTTXT06", filename);
			 HashMap_defaults.put("CUSTTXT07", filename);
			 HashMap_defaults.put("filepath", path);
			 ((MobileEdgeApp) MeMain.me.getApplicationContext()).setAttachmentBase64(encodedBytes);
			if (launchNewScreen) {
				// Both branches send the same extras with moduletype "13" and differ only in the
				// target activity.
				if(Me.isTablet()){

					Intent intent = new Intent(superActivity, TabRecordNew.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("moduleid", entityInfo.get("moduleid"));
					intent.putExtra("moduletype", "13");
					intent.putExtra("defaultvalues", HashMap_defaults);
					intent.putExtra("parentId", entityInfo.get("parentId"));
					intent.putExtra("parentUID", entityInfo.get("parentUID"));
					intent.putExtra("menuname", entityInfo.get("menuname"));
					superActivity.startActivity(intent);
				}
				else {

					Intent intent = new Intent(superActivity, RecordNew.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("moduleid", entityInfo.get("moduleid"));
					intent.putExtra("menuname", entityInfo.get("menuname"));
					intent.putExtra("parentId", entityInfo.get("parentId"));
					intent.putExtra("parentUID", entityInfo.get("parentUID"));
					intent.putExtra("moduletype", "13");
					intent.putExtra("defaultvalues", HashMap_defaults);
					superActivity.startActivity(intent);
				}
			}
		 }
		 else {
			 Toast.makeText(superActivity, "Sorry, Attachment should be less than 2 MB", Toast.LENGTH_LONG).show();
		}
	 }
	 /**
	  * True after a file was encoded or after Cancel stored an empty string.
	  */
	 public boolean isCompleted(){
		 return ((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64() != null; 
	 }
	 
	 
}
