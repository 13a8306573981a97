/*
 * Connects JavaScript running in a WebView to native Android actions. The page calls the
 * @JavascriptInterface methods, which run on a WebView background thread. Most of that text goes
 * to executeFromHtml. There it is either parsed as a JSON array of action objects, or matched
 * against plain-text commands. Results and follow-up calls reach the page by loading "javascript:"
 * URLs, and every view or dialog change is posted with runOnUiThread. recordValues is supplied
 * from outside through updateRecordValues and feeds every "select" query, so it should be filled
 * before the page asks for data.
 */
package com.me.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.Time;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.ui.tablet.TabModuleList;
import com.me.ui.tablet.TabRecordNew;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity and WebView it drives; one instance is expected per page, since recordValues
 * and the view are per-instance state.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MeHTMLInterface {
	/**
	 * Used to reach the UI thread, build dialogs, start activities and locate the app files
	 * directory.
	 */
	Activity actcontext;
	/**
	 * Context values handed to every select query; replaced wholesale by updateRecordValues.
	 */
	HashMap<String, Object> recordValues = new HashMap<String, Object>();
	DBUtils dbutils = new DBUtils();
	WebView webViewHtml;
	/**
	 * Source of localized messages, device id, request ids, the demo flag and logging for every
	 * branch below.
	 */
	MeApp Me=new MeApp();

	public MeHTMLInterface(Activity _context, WebView html) {
		webViewHtml=html;	
		actcontext=_context;
	}
	   /**
	    * Prepends the "retValue" marker so executeFromHtml takes the JSON-action path; the page
	    * sends only the JSON array itself.
	    */
	   @JavascriptInterface  
	    public void retValue(String text) 
	    {  
	        String s="retValue"+text;
	        executeFromHtml(s);
	    }
	   /**
	    * Passes text through unchanged, so text that already starts with "retValue" also reaches
	    * the JSON path, and anything else goes to the plain-text command checks.
	    */
	   @JavascriptInterface  
	    public void execute(String text) 
	    {  
	        executeFromHtml(text);
	    }
	   /**
	    * Messages logged by the page are accepted and discarded.
	    */
	   @JavascriptInterface  
	    public void log(String message) 
	    {  
	    }
	    /**
	     * The path is resolved by openFileFromAssets against a fixed folder on external storage.
	     */
	    @JavascriptInterface
	    public void openFile(String path) {
	    	openFileFromAssets(path);
	    }
	   /**
	    * The dialog is built inside runOnUiThread because this call arrives off the UI thread. A
	    * leading "$" turns the rest into a message key, for example "$saved" shows
	    * Me.getMessage("saved").
	    */
	   @JavascriptInterface  
	    public void retAlertValue(final String text) 
	    {
	    	 actcontext.runOnUiThread(new Runnable() {
	    	 public void run() {
	    	 AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(actcontext);
			 if(text.startsWith("$")) {
				 String subs=text.substring(1);
				 dlgAlert.setMessage(Me.getMessage(subs));
			 } else {
				 dlgAlert.setMessage(text);
			 }
        	dlgAlert.setTitle(actcontext.getString(R.string.app_name));
        	dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK), null);
        	dlgAlert.setCancelable(true);
        	dlgAlert.create().show();
	    	 }
	    	 });
	    }
	/**
	 * Clearing first means keys absent from the new map do not survive from an earlier record.
	 */
	public void updateRecordValues(HashMap<String, ?> values) {
		recordValues.clear();
		recordValues.putAll(values);
	}

	/**
	 * Checks run in a fixed order: the "retValue" prefix first, then substring tests, so the first
	 * command found wins. For example, text containing both "executeFunction" and "showAlert" only
	 * runs the function.
	 */
	@SuppressLint("DefaultLocale")
	public void executeFromHtml(String strHtml) {
		if (strHtml.startsWith("retValue")) {
			// Removes only the leading marker; since the prefix was just checked, the first match
			// is that prefix and the rest is the JSON array.
			String jsonString = strHtml.replaceFirst("retValue", "");
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				// Actions are handled in array order with separate if checks rather than else-if.
				// Because the try surrounds the whole loop, a missing key or a failure in one
				// element stops all later elements.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject arrayElement = jsonArray.getJSONObject(i);
					String action = arrayElement.getString("action");
					if ("select".equals(action)) {
						String invoke = arrayElement.getString("invoke");
						JSONArray parameters=arrayElement.getJSONArray("parameters");
						// One map per "parameters" entry: each module id maps to its field list,
						// plus optional "formatquery" and "frommodules" keys.
						ArrayList<HashMap<String, String>> hashModuleDetails=new ArrayList<HashMap<String, String>>();
						for(int j=0; j<parameters.length(); j++) {
							JSONObject obj=parameters.getJSONObject(j);
							JSONArray modulefields=obj.getJSONArray("modulefields");
							HashMap<String, String> _hash=new HashMap<String, String>();
							for(int k=0; k<modulefields.length(); k++) {
								JSONObject objModule=modulefields.getJSONObject(k);
								String module=objModule.getString("module");
								String fields=objModule.getString("fields");
								_hash.put(module, fields);
							}
							// "filter" is always put, as an empty string when absent, so every
							// query map carries that key.
							String _fflter="";
							if(obj.has("filter")) {
								_fflter=obj.getString("filter");	
							} 
							_hash.put("filter", _fflter);
							if(obj.has("formatquery")) {
								_hash.put("formatquery", obj.getString("formatquery"));	
							}
							if(obj.has("frommodules")) {
								_hash.put("frommodules", obj.getString("frommodules"));	
							}
							hashModuleDetails.add(_hash);
						}
						// The result list is indexed in step with hashModuleDetails;
						// sendSelectDataJsonToHtml pairs them by position.
						final ArrayList<ArrayList<HashMap<String, String>>> moduleData=dbutils.getSelectDataForHtml(hashModuleDetails, recordValues);
						sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
					} if("exitpage".equals(action)) {
						// The view is cleared and hidden before the activity finishes, all on the
						// UI thread.
						actcontext.runOnUiThread(new Runnable() {
				            public void run() {
				    			webViewHtml.clearView();
				    			webViewHtml.setVisibility(View.GONE);
				    			actcontext.finish();
				            }
				                     });
					} if("launchscreen".equals(action)) {
						String htmlpage = arrayElement.getString("htmlpage");
						HashMap<String, String> dataHtml=dbutils.getHtmlComponenets("0", htmlpage);
						final String htmlpath=dataHtml.get("subfolder")+"/"+dataHtml.get("file_name");
						actcontext.runOnUiThread(new Runnable() {
				            public void run() {
				    			webViewHtml.clearView();
				    			webViewHtml.loadUrl("file://"+actcontext.getFilesDir()+"/HtmlComponents/"+htmlpath);
				    			webViewHtml.setVisibility(View.VISIBLE);
				            }
				                     });
					} if("validate".equals(action)) {
						// validation requests are ignored
					} if("devicemessage".equals(action)) {
						// Builds one object mapping each requested key to its message and wraps it
						// in a one-element array. For example, keys ["ok","cancel"] call
						// invoke([{"ok":…,"cancel":…}]).
						final String deviceMsginvoke = arrayElement.getString("invoke");
						JSONArray keys=arrayElement.getJSONArray("keys");
						JSONArray retMsg=new JSONArray();
						JSONObject obj =new JSONObject();
						for(int i1=0; i1<keys.length(); i1++) {
							// The per-key try lets one failing key be skipped without losing the
							// others.
							try {
								String key = keys.getString(i1);
								obj.put(key, Me.getMessage(key));
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}
						retMsg.put(obj);
						final String _strJsonToHtml=retMsg.toString();
						actcontext.runOnUiThread(new Runnable() {
				            public void run() {
		                        webViewHtml.loadUrl("javascript:"+deviceMsginvoke+"("+_strJsonToHtml+");");
				            }
				                     });
					} if("showcontactme".equals(action)) {
						// Tablets and phones open different registration screens;
						// FLAG_ACTIVITY_NEW_TASK is set on both intents.
						if (Me.isTablet()) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setComponent(new ComponentName("com.velbenia.oraclecrmod",
									"com.me.ui.tablet.TabMeRegistration"));
							actcontext.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setComponent(new ComponentName("com.velbenia.oraclecrmod",
									"com.me.ui.common.MeRegistration"));
							actcontext.startActivity(intent);
						}
					} if("update".equals(action)) {
						// The XML list always starts with Type, UID, PIN and requestId in that
						// order, followed by each field. The same field/value pairs go into the
						// ContentValues for the local update.
						String moduleid = arrayElement.getString("module");
						String uid = arrayElement.getString("uid");
						JSONArray fields=arrayElement.getJSONArray("fields");
						String pin = Me.getUniqueDeviceID();
						// The same request id goes into the XML and the queue row, tying the
						// queued request to this change.
						String requestId = "CRIDANDR"
								+ Me.getClientRequestId();
						HashMap<String, String> HashMap_towrite;
						ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
						HashMap_towrite = new HashMap<String, String>();
	                	HashMap_towrite.put("xml_tag", "Type");
						HashMap_towrite.put("value", moduleid);
						towriteXml.add(HashMap_towrite);
						HashMap_towrite = new HashMap<String, String>();
	                	HashMap_towrite.put("xml_tag", "UID");
						HashMap_towrite.put("value", uid);
						towriteXml.add(HashMap_towrite);
						HashMap_towrite = new HashMap<String, String>();
						HashMap_towrite.put("xml_tag", "PIN");
						HashMap_towrite.put("value", pin);
						towriteXml.add(HashMap_towrite);
						HashMap_towrite = new HashMap<String, String>();
						HashMap_towrite.put("xml_tag", "requestId");
						HashMap_towrite.put("value", requestId);
						towriteXml.add(HashMap_towrite);
						ContentValues cvv=new ContentValues();
						for(int k=0; k < fields.length(); k++) {
							JSONObject objModule=fields.getJSONObject(k);
							String _field=objModule.getString("field");
							String _value=objModule.getString("value");
							cvv.put(_field, _value);
							HashMap_towrite = new HashMap<String, String>();
							HashMap_towrite.put("xml_tag", _field);
							HashMap_towrite.put("value", _value);
							towriteXml.add(HashMap_towrite);
						}
						// The local table name is "medata_" plus the module id, matched on the uid
						// column. A request is queued only outside demo mode and only when the
						// returned value is positive.
						long rowId=dbutils.update("medata_"+moduleid, cvv, "uid", uid);
						if(!Me.isDemo() && rowId>0) {
							String xmldata = new XMLUtils().writeXml(
									"Update", towriteXml);
							Me.appLog("Adding request to QUEUE(Update): "
									+ xmldata);
							ContentValues cv=new ContentValues();
							cv.put("uid", uid);
							cv.put("requestId", requestId);
							cv.put("operation_type", "Update");
							cv.put("module_id", moduleid);
							cv.put("xml_data", xmldata);
							
							
							ArrayList<ContentValues> vc=new ArrayList<ContentValues>();
							vc.add(cv);
							// The queue row is written before the send starts, so the sender finds
							// it. Sending runs on a new thread so the bridge call returns at once.
							dbutils.insert("me_requestqueue", vc);
							
							
							Thread t = new Thread() {

								public void run() {
									Me.sendToServerUsingService();
								}
							};
							t.start();
						}
						
					} if("goToURL".equals(action)) {
						// Only URLs containing "ModuleLaunch" act. For example,
						// "...ModuleLaunch?ModuleId=5&Id=abc" yields moduleid "5" and uid "abc"; a
						// missing parameter stays null and other parameters are ignored.
						String url = arrayElement.getString("url");
						if (url.contains("ModuleLaunch")) {
							List<NameValuePair> params = URLEncodedUtils.parse(
									new URI(url), "UTF-8");
							String moduleid = null;
							String uid = null;
							for (NameValuePair param : params) {
								if ("ModuleId".equals(param.getName())) {
									moduleid = param.getValue();
								} else if ("Id".equals(param.getName())) {
									uid = param.getValue();
								} 
							}
							try {
								
								// Any failure finding or casting the list fragment on the tablet
								// main activity is printed and the action is dropped.
								TabModuleList alertlist = (TabModuleList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabModuleList);
								alertlist.clearWebViewAndOpenNewRecords(moduleid, uid);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							

						}
					} if("delete".equals(action)) {
						// "upsync" is required; "deletefromcrm" defaults to "yes", and only an
						// explicit "no" changes it.
						final String moduleid = arrayElement.getString("module");
						final String uid = arrayElement.getString("uid");
						final String upsync= arrayElement.getString("upsync");
						String deleteFrmCRM= "yes";
						if(arrayElement.has("deletefromcrm") && "no".equals(arrayElement.getString("deletefromcrm"))) {
							deleteFrmCRM= "no";
						}
						final String _deleteFrmCRM=deleteFrmCRM;
						// Database work runs on its own thread. The heading is read before removal
						// because it is still needed after the row is gone.
						Thread t = new Thread() {
							public void run() {
								String details=dbutils.getEntityHeading(moduleid, uid);
								long rowid=dbutils.removeEntity(moduleid, uid);
								// Children, data relations and the usage counter are touched only
								// when removeEntity did not return -1.
								if(rowid!=-1) {
									dbutils.removeChildren(uid);
									dbutils.removeDataRelation(uid);
									dbutils.updateDeviceUsageTable("records_deleted", "1");
								}
								// Outside demo mode, and unless upsync is "no", a Remove request
								// is queued. The heading is kept in the "deletecache" preferences
								// under the uid, and sending starts on this same background
								// thread.
								if (!Me.isDemo() && !"no".equals(upsync)) {
									ContentValues cv=new ContentValues();
									String requestId = "CRIDANDR"
											+ Me.getClientRequestId();
									String xmldata = new XMLUtils()
											.getRemoveRecordRequest(moduleid,
													uid, requestId, _deleteFrmCRM);
									cv.put("uid", uid);
									cv.put("requestId", requestId);
									cv.put("operation_type", "Remove");
									cv.put("module_id", moduleid);
									cv.put("xml_data", xmldata);
									
									
									ArrayList<ContentValues> vc=new ArrayList<ContentValues>();
									vc.add(cv);
									dbutils.insert("me_requestqueue", vc);
									
									//saving delete details in cache
									SharedPreferences deletePrefs = MeMain.me.getSharedPreferences(
											"deletecache", 0);
									SharedPreferences.Editor prefsEditor = deletePrefs.edit();
									prefsEditor.putString(uid, details);

									prefsEditor.commit();

									Me.sendToServerUsingService();
								} else {
									ContentValues cv = new ContentValues();
									Time now = new Time();
									now.setToNow();
									String currentTime = Long.toString(now
											.toMillis(false));
									String title = Me.getMessage("alert.remove",R.string.alert_remove)+" "+dbutils.getModuleMenuName(moduleid);
									String statuss = Me.getMessage("success",R.string.Success);
									cv.put("uid", uid);
									cv.put("alert_type", 9);
									cv.put("module_id", moduleid);
									cv.put("title", title);
									cv.put("received_date", currentTime);
									cv.put("details", details);
									cv.put("status", Me.getMessage("success",R.string.Success));
									cv.put("message", "");
									ArrayList<ContentValues> v = new ArrayList<ContentValues>();
									v.add(cv);
									DBUtils _dbutils = new DBUtils();
									_dbutils.insert("me_alertdata", v);
									if(dbutils.isNotificationsNeeded(moduleid, "notifremove")) {
										
										title=statuss+", "+title;
										CommonInstance.commonthreads.meNotification(title,"",title,moduleid,uid);
									}
								}
							}
						};
						t.start();
					} if("insert".equals(action)) {
						// Parent module and parent uid are optional and stay null when absent;
						// "upsync" must be present.
						String module = arrayElement.getString("module");
						String parentmodule=null;
						String parentuid=null;
						if(arrayElement.has("parentmodule")) {
						     parentmodule = arrayElement.getString("parentmodule");	
						}
						if(arrayElement.has("parentuid")) {
						     parentuid = arrayElement.getString("parentuid");
						}
					     
						
						String upsync = arrayElement.getString("upsync");
						String showui = "";
						if(arrayElement.has("showui")) {
						    showui = arrayElement.getString("showui");
						}
						// "yes" in any letter case opens the new-record screen with each field as
						// a string extra and request code 1002, so the result returns to the
						// activity's onActivityResult. Otherwise the record is stored directly
						// without any UI.
						if (showui.toUpperCase().equals("YES"	)) {
							JSONArray FieldsArray = arrayElement.getJSONArray("fields");
							Bundle bundle = new Bundle();
							for (int n = 0; n < FieldsArray.length(); n++) {
							    JSONObject object = FieldsArray.getJSONObject(n);
							    bundle.putString(object.getString("field"),object.getString("value"));
							}
							Intent intent = new Intent(actcontext,TabRecordNew.class);;
							intent.putExtra("moduleid", module);
							intent.putExtra("moduletype",dbutils.getModuleType(module));
							intent.putExtra("base64String", "");
							if(parentmodule != null){
							   intent.putExtra("parentId", parentmodule);
							}
							if(parentuid != null){
							   intent.putExtra("parentUID", parentuid);
							}
							intent.putExtra("menuname", dbutils.getModuleMenuName(module));
							intent.putExtras(bundle);
							actcontext.startActivityForResult(intent, 1002);
							
							
							
						} else {
							
								
							
						HashMap<String, String> HashMap_towrite;
					    ArrayList<HashMap<String, String>> towriteXml=new ArrayList<HashMap<String, String>>();
					    ContentValues contentNew=new ContentValues();
					    JSONArray FieldsArray = arrayElement.getJSONArray("fields");
                	    for (int n = 0; n < FieldsArray.length(); n++){
                		    JSONObject object = FieldsArray.getJSONObject(n);
                		    String xmltag=object.getString("field");
                		    String value=object.getString("value");
                		    HashMap_towrite = new HashMap<String, String>();
                		    HashMap_towrite.put("xml_tag", xmltag);
                		    HashMap_towrite.put("value", value);
                		    towriteXml.add(HashMap_towrite);
                		    contentNew.put(xmltag,value);	
                	    }
                	    
                	    //add parent info
                	    
                	    if(parentuid != null && parentmodule!=null){
                	       String pXMLTag= dbutils.getRefFieldXml(module, parentmodule);
                	       HashMap_towrite = new HashMap<String, String>();
               		       HashMap_towrite.put("xml_tag", pXMLTag);
               		       HashMap_towrite.put("value", parentuid);
               		       towriteXml.add(HashMap_towrite);
               		       contentNew.put(pXMLTag,parentuid);	
                	    }

                	    
                	    
                	    JSONUtils jsutil=new JSONUtils();
                	    // The same values go in two forms: ContentValues for the table and
                	    // tag/value pairs for the XML request.
                	    jsutil.insertRecord(module, upsync, parentuid, parentmodule, contentNew, towriteXml);
                	    
					  }   
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (strHtml.contains("executeFunction")) {
			// The name runs from one character past the marker up to and including the first ")"
			// in the whole string. For example, "executeFunction:load(3)" calls
			// "javascript:load(3);".
			String lastStr = "executeFunction";
			// skips the marker and the one separator character after it
			final String methodName = strHtml.substring(strHtml.indexOf(lastStr)
					+ lastStr.length() + 1, strHtml.indexOf(")") + 1);
			Me.appLog("Calling Html Method: " + methodName);
			actcontext.runOnUiThread(new Runnable() {
				public void run() {
					webViewHtml.loadUrl("javascript:" + methodName + ";");
				}
			});
		} else if (strHtml.contains("showAlert")) {
			// Unlike executeFunction, the separator is part of the marker. The text ends at and
			// includes the first ")", so "showAlert:Saved)" shows "Saved)".
			String lastStr = "showAlert:";
			String alertMsg = strHtml.substring(strHtml.indexOf(lastStr) + lastStr.length(),
					strHtml.indexOf(")") + 1);
			Me.appLog("Displaying HTML Alert: " + alertMsg);
			actcontext.runOnUiThread(new Runnable() {
				public void run() {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(actcontext);
			if (alertMsg.startsWith("$")) {
				dlgAlert.setMessage(Me.getMessage(alertMsg.substring(1)));
			} else {
				dlgAlert.setMessage(alertMsg);
			}
			dlgAlert.setTitle(Me.getMessage("app.name", R.string.app_name));
			dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
				}
			});
		} else if (strHtml.contains("printPage")) {
			Me.appLog("PrintPage Calling");
			// WebView print adapters need API 19, so older devices only get a toast.
			if (Build.VERSION.SDK_INT >= 19) {
				createWebPrintJob(webViewHtml);
			} else {
				Toast.makeText(
						actcontext,
						"Sorry, Your current Android version can not support this feature; Required Android 4.4.0 and above..",
						Toast.LENGTH_LONG).show();
			}

		} else if (strHtml.contains("emailPage")) {
			// The whole page picture, not just the visible area, is drawn into a bitmap of the
			// same size.
			Picture picture = webViewHtml.capturePicture();
			Bitmap b = Bitmap.createBitmap(picture.getWidth(),
					picture.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			picture.draw(c);
			// The image is written to a fixed file name, so each email replaces the previous
			// image. PNG is lossless, so the quality value 85 has no effect.
			String filepath = actcontext.getFilesDir() + "/img.png";
			try {
				File file = new File(filepath);
				FileOutputStream fOut = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.PNG, 85, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (b != null) {
				File F = new File(filepath);
				// The file is made readable by everyone so the chosen mail app can open it through
				// the file URI.
				F.setReadable(true, false);
				Uri U = Uri.fromFile(F);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(Intent.EXTRA_STREAM, U);
				i.putExtra(Intent.EXTRA_SUBJECT, "Swift MEAP- Attachment");
				actcontext.startActivity(Intent.createChooser(i, "Email:"));
			}
		}
	}

	/**
	 * Despite the name, the file comes from a fixed folder on external storage and is always
	 * opened as a PDF viewer intent.
	 */
	private void openFileFromAssets(String filepath) {
		String demoPath=Environment.getExternalStorageDirectory().toString()
				+ "/Swift MEAP/com.velbenia.demo";
		File pdfFile = new File(demoPath, filepath);
		Uri path = Uri.fromFile(pdfFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setDataAndType(path, "application/pdf");
		actcontext.startActivity(intent);
	}
	
	@TargetApi(19)
	private void createWebPrintJob(final WebView webView) {
		Me.appLog("createWebPrintJob Calling");
		actcontext.runOnUiThread(new Runnable() {
			public void run() {
				PrintManager printManager = (PrintManager) actcontext
						.getSystemService(Context.PRINT_SERVICE);

				PrintDocumentAdapter printAdapter = webView
						.createPrintDocumentAdapter();

				String jobName = " Document 12";
					
				printManager.print(jobName, printAdapter,
								new PrintAttributes.Builder().build());

			}
		});



	}
	/**
	 * For each query i, builds a JSON array with one object per row of moduleData[i]. Each row
	 * object holds one entry per key of the query map, such as module ids and filter, and each
	 * entry is a copy of the whole row. The arrays become separate arguments, for example
	 * invoke([..],[..]) for two queries, so at least one query is expected.
	 */
	public void sendSelectDataJsonToHtml(final String invoke, ArrayList<HashMap<String, String>> hashModuleDetails,
			ArrayList<ArrayList<HashMap<String, String>>> moduleData) {
		String strJsonToHtml="";
		for(int i=0;i<hashModuleDetails.size(); i++) {
			JSONArray jsonArray=new JSONArray();
			HashMap<String, String> moduleDetails=hashModuleDetails.get(i);
 	    	ArrayList<HashMap<String, String>> data=moduleData.get(i);
	    	  for(int jj=0;jj<data.size(); jj++) {
				HashMap<String, String> hash = data.get(jj);
				JSONObject objJson=new JSONObject();
				for (String key : moduleDetails.keySet()) {
					  // A fresh copy per key means renaming "_key.uid" to "uid" for one key leaves
					  // the other entries' copies untouched.
					  JSONObject obj=new JSONObject(hash);
					  if(obj.has("_"+key+".uid")) {
						  try {
							obj.put("uid", obj.get("_"+key+".uid"));
							obj.remove("_"+key+".uid");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					  }
					try {
						// Numeric keys get a leading underscore, for example key "12" becomes
						// "_12", while other keys are kept as they are.
						if (dbutils.isNumeric(key)) {
							objJson.put("_" + key, obj);
						} else {
							objJson.put(key, obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jsonArray.put(objJson);
			}
    	  strJsonToHtml=strJsonToHtml+jsonArray.toString()+",";
		}
    	  // Drops the trailing comma left by the last array.
    	  final String _strJsonToHtml=strJsonToHtml.substring(0, strJsonToHtml.length()-1);
  			
	    	  actcontext.runOnUiThread(new Runnable() {
		            public void run() {
	            	webViewHtml.loadUrl("javascript:"+invoke+"("+_strJsonToHtml+");");
		            }
		                     });
	    	  
		}

}
