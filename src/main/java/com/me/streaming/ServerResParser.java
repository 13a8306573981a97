/*
 * Turns the server's XML messages into actions on the device. A SAX parser feeds this handler. It
 * copies the text of each child element into a flat map chosen by the enclosing message element,
 * and when that element closes it dispatches the map to a processing method. The processing
 * methods write preferences and local database rows, add alert rows and notifications, start
 * activities, and post acknowledgements back to the server. Field state carries over between
 * callbacks: the current element name, the current message kind, whether text is still being
 * collected, and the mandatory-response map.
 */
package com.me.streaming;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.EntityMain;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.ClearAndLoadDialog;
import com.me.ui.common.ClearLoadingActivity;
import com.me.ui.common.InitloadTransView;
import com.me.ui.tablet.TabRecordList;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX callbacks reach this class through StreamInterface, so all state lives in instance fields
 * rather than in locals.
 */
public class ServerResParser implements StreamInterface {
	/**
	 * Local name of the most recently started element. endElement never resets it, so whitespace
	 * after a closing tag is still attributed to that tag.
	 */
	String _name = "";
	String lookupCount = "";
	/**
	 * Name of the message element currently open. characters() uses it to pick the map that
	 * receives text, and it stays set until another message element starts.
	 */
	String _response = "";
	/**
	 * Each map below is keyed by child element local name, so nesting is lost and a repeated tag
	 * keeps only its first occurrence. A map is created only when still null and nothing here
	 * clears it, so it lives as long as this instance.
	 */
	HashMap<String,String> response = null;
	HashMap<String,String> activationResponse = null;
	HashMap<String,String> loginResponse = null;
	HashMap<String,Object> crmUpdate = null;
	HashMap<String,String> pingRequest = null;
	HashMap<String,String> dataLoad = null;
	HashMap<String,Object> serverRequest = null;
	/**
	 * Fields returned inside a MandatoryResponse block of a Server_Resp. The New, Update and Rem
	 * handlers apply these to the record whenever the map is non-null.
	 */
	HashMap<String, String> mandatoryResponse = null;
	/**
	 * True between the start and end of a MandatoryResponse element. While it is set, text under
	 * Server_Resp is copied into mandatoryResponse as well as into response.
	 */
	boolean isMandatoryResponseExists = false;
	/**
	 * Set by keepText only when it stores the first chunk for a key. Because every start and end
	 * tag clears it, only the chunks of that first element are appended, while a later element
	 * with the same name is ignored.
	 */
	boolean _collecting = false;
	MeApp Me = new MeApp();
	/**
	 * Shared helper for the database reads and writes below. Some inserts create a fresh DBUtils
	 * instead.
	 */
	DBUtils dbutils = new DBUtils();
	@Override
	public void startDocument() throws SAXException {}

	/**
	 * Records the element name and picks the target map. It does not process anything; processing
	 * happens in endElement once the element's children have all been read.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		_name = localName;
		// Cleared so that text of a new element is never appended to the previous element's value.
		_collecting = false;
		
		// Only these message elements change _response. Any other element is treated as a child
		// field of the current message.
		if ("Server_Resp".equals(_name)) 
		{
			_response= _name;
			if (response == null)
				response = new HashMap<String,String>();
		} 
		else if ("ServerRequest".equals(_name)) 
		{
			_response= _name;
			if (serverRequest == null)
				serverRequest = new HashMap<String,Object>();
		}
		else if ("ActivationResponse".equals(_name)) 
		{
			_response= _name;
			if (activationResponse == null)
				activationResponse = new HashMap<String,String>();
		}
		else if ("Login_Resp".equals(_name)) 
		{
			_response= _name;
			if (loginResponse == null)
				loginResponse = new HashMap<String,String>();
		}
		else if ("CRMUpdate".equals(_name)) 
		{
			_response= _name;
			if (crmUpdate == null)
				crmUpdate = new HashMap<String,Object>();
		}
		else if ("Ping".equals(_name)) 
		{
			_response= _name;
			if (pingRequest == null)
				pingRequest = new HashMap<String,String>();
		}
		else if ("DataLoad".equals(_name)) 
		{
			_response= _name;
			if (dataLoad == null)
				dataLoad = new HashMap<String,String>();
		}
		else if ("MandatoryResponse".equals(_name)) 
		{
			// MandatoryResponse does not change _response, so its child values still reach the
			// Server_Resp map too. The flag only adds the second copy.
			isMandatoryResponseExists = true;
			if (mandatoryResponse == null)
				mandatoryResponse = new HashMap<String,String>();
		}
	}


	/**
	 * Dispatch happens on the closing tag, when the map for that message has all its child text.
	 * Message kinds without a map here are acted on directly.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		_collecting = false;
		if ("Server_Resp".equals(localName)) 
		{
			processServerResp(response);
		} 
		else if ("ServerRequest".equals(localName)) 
		{
			processServerRequest();
		} 
		else if ("ActivationResponse".equals(localName)) 
		{
			processActivationServerResp();
		} 
		else if ("Login_Resp".equals(localName)) 
		{
			processLoginServerResp();
		} 
		else if ("CRMUpdate".equals(localName)) 
		{
			processCRMUpdate();
		} 
		else if ("Ping".equals(localName)) 
		{
			processPingrequest();
		}
		else if ("ClearDevice".equals(localName)) 
		{
			// A standalone ClearDevice element clears without any map contents. The same handling
			// can also arrive as a ServerRequest Action.
			processClearRequest("ClearDevice");
		}
		else if ("ClearCadAndData".equals(localName)) 
		{
			processClearCadAndDataRequest();
		} 
		else if ("DataLoad".equals(localName)) 
		{
			// processDataLoad reads its Status from serverRequest, not from the dataLoad map.
			processDataLoad();
		} 
		else if ("MandatoryResponse".equals(localName)) 
		{
			// The map is kept after the block closes because the operation handlers in
			// processServerResp read it later.
			isMandatoryResponseExists = false;
		} 
	}

	/**
	 * SAX may split one element's text across several calls. The maps therefore build values chunk
	 * by chunk through keepText, and whitespace between tags arrives here too.
	 */
	@Override
	//This method is used to process the data which is there between the tags
	public void characters(char[] ch, int start, int length)	throws SAXException {
		String text=new String(ch, start, length);
		if(_response.equals("Server_Resp"))
		{
			keepText(response, text);
			// This runs after keepText, so on a second chunk _collecting is already true and the
			// text is appended. On the first chunk for a name the whole chunk is stored.
			if(isMandatoryResponseExists && !mandatoryResponse.containsKey(_name))
			{
				mandatoryResponse.put(_name,text);
			}
			else if(isMandatoryResponseExists && _collecting)
			{
				mandatoryResponse.put(_name, mandatoryResponse.get(_name) + text);
			}
		}
		else if(_response.equals("ServerRequest"))
		{
			keepText(serverRequest, text);
		}
		else if(_response.equals("ActivationResponse"))
		{
			keepText(activationResponse, text);
		}
		else if(_response.equals("Login_Resp"))
		{
			keepText(loginResponse, text);
		}
		else if(_response.equals("CRMUpdate"))
		{
			keepText(crmUpdate, text);
		}
		else if(_response.equals("Ping"))
		{
			keepText(pingRequest, text);
		}
		else if(_response.equals("DataLoad"))
		{
			keepText(dataLoad, text);
		}
	}

	// The first element seen for a tag name is kept; later chunks of that element's text are
	// appended.
	private void keepText(HashMap<String, ? super String> map, String text)
	{
		if (!map.containsKey(_name))
		{
			map.put(_name,text);
			// Only the element that created the key may extend it. For example,
			// <Status>1</Status><Status>2</Status> leaves Status as "1".
			_collecting = true;
		}
		else if (_collecting)
		{
			map.put(_name, map.get(_name) + text);
		}
	}

	@Override
	public void endDocument() throws SAXException {}

	/**
	 * Handles a ServerRequest whose Action child selects the command. An unknown or missing Action
	 * does nothing.
	 */
	public void processServerRequest()
	{
		String action = (String)serverRequest.get("Action");
		if("ClearDevice".equals(action)) 
		{
			processClearRequest(action);
		}
		else if("ClearCadAndData".equals(action)) 
		{
			processClearCadAndDataRequest();
		}
		else if("Ping".equals(action)) 
		{
			processPingrequest();
		}
		else if("ReloadDevice".equals(action)) 
		{
			// ReloadDevice shares the clear path with ClearDevice. It also sets continuous action
			// so that EmptyBisResponse keeps polling afterwards.
			processClearRequest(action);//ReloadDevice
			CommonInstance.commonthreads.setNeedContinousAction(true);			
		}
		else if("DataLoad".equals(action)) 
		{
			processDataLoad();
		}
		else if("ClearAndLoad".equals(action)) //Start ClearAndLoad Dialog with Intervel if there, else with an empty value
		{
			// Defaults to an empty string so the dialog always receives the extra, even when the
			// server sends no Intervel.
			String s = "";
			if(serverRequest.get("Intervel") != null)
				s = serverRequest.get("Intervel").toString();
			
			Context context = MeMain.me;
			Intent intnt = new Intent(context, ClearAndLoadDialog.class);	
			intnt.putExtra("Intervel", s);
			context.startActivity(intnt);
		}
		else if("DataBaseRequest".equals(action)) 
		{
			Me.appLog("Client got DataBase Request...");
			
			// The upload does network and file I/O, so it runs in an AsyncTask instead of on the
			// parsing thread.
			backgroundDatabaseUpload bgClear = new backgroundDatabaseUpload();
			// From API 11 plain execute() uses a serial executor shared with other tasks. The
			// thread pool executor lets the upload run alongside them.
			if (Build.VERSION.SDK_INT >= 11)
				bgClear.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
			else
				bgClear.execute();	
		}

	}

	
	/**
	 * Routes a Server_Resp by its Oper child. Status is the server's result code, and Type is the
	 * module id used to pick tables and menu names. Most branches end by writing one me_alertdata
	 * row and, if the user allows it, a notification.
	 */
	public void processServerResp(HashMap<String,String> response) {
		String status = (String)response.get("Status");
		String operation = (String)response.get("Oper");
		String moduleid = (String)response.get("Type");
		
		// Stored without clearing the preferences file, so other activation keys survive.
		// processActivationServerResp later clears this same file.
		if ("DeviceRequest".equals(operation)) 
		{
			Me.appLog("Received DeviceRequest...");
			String UserHostCrmId = (String)response.get("UserHostCrmId");
			String UserId = (String)response.get("UserId");
			String CompatibilityVersion = (String)response.get("CompatibilityVersion");
			
			SharedPreferences deviceRequestPref = MeMain.me.getSharedPreferences("activation_information", 0);
			SharedPreferences.Editor prefsEditor= deviceRequestPref.edit();
			
			prefsEditor.putString("DeviceRequestStatus",status);
			prefsEditor.putString("UserHostCrmId",UserHostCrmId);
			prefsEditor.putString("UserId",UserId);
			prefsEditor.putString("CompatibilityVersion",CompatibilityVersion);
			
			prefsEditor.commit();
		} 
		else if ("Init_Resp".equals(operation)) 
		{
			// IsCompleted must be present, because equals is called on it directly.
			Me.appLog("Received Initload Response: "+response);
			String isCompleted = response.get("IsCompleted");
			
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			SharedPreferences.Editor prefsEditor= pref.edit();
			
			// The initloadstatus file holds a single status key that the progress screen reads.
			// Clearing it first removes any earlier position text.
			prefsEditor.clear();
			prefsEditor.putString("status", isCompleted);
			
			prefsEditor.commit();
			if (isCompleted.equals("Yes")) 
			{
				String title = Me.getMessage("initload.completed", R.string.initialdownload_completed);
				String downloadMode = response.get("DownLoadMode");
				String Status;
				// A Status in the message takes priority. Otherwise the stored download_status is
				// used, defaulting to "0", and it is removed so the next load starts fresh.
				if(response.get("Status") != null)
					Status = response.get("Status");
				else
				{
					SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", 0);
					Status = download_countPref.getString("download_status", "0");
					
					SharedPreferences.Editor device_pinPrefEditor= download_countPref.edit();
					device_pinPrefEditor.remove("download_status");
					device_pinPrefEditor.commit();
				}
				// A respStatus of 1 chooses the error titles. For example, DownLoadMode "801" with
				// Status "0" gives the reload-completed title, and the same mode with Status "1"
				// gives the reload-error title.
				int respStatus = Integer.parseInt(Status);
				// Any mode outside the listed values keeps the initial download-completed title.
				// DownLoadMode must be numeric, or parseInt throws.
				if(800 == Integer.parseInt(downloadMode))					//InitLoad
				{
					if(respStatus == 1)
						title = Me.getMessage("initload.completed.error", R.string.initload_completed_error);
				}
				else if(801 == Integer.parseInt(downloadMode))				//Reload
				{
					if(respStatus == 1)
						title = Me.getMessage("reload.completed.error", R.string.reload_completed_error);
					else
						title = Me.getMessage("reload.completed", R.string.reload_completed);
				}
				else if(802 == Integer.parseInt(downloadMode))				//ReplaceLoad
				{
					title = Me.getMessage("replaceload.completed", R.string.replaceload_completed);
				}
				else if(803 == Integer.parseInt(downloadMode) || 807 == Integer.parseInt(downloadMode))				//Getupdates
				{
					title = Me.getMessage("updatesload.completed", R.string.updatesload_completed);
				}
				else if(804 == Integer.parseInt(downloadMode))				//RELOADALL
				{
					title = Me.getMessage("reload.completed", R.string.reload_completed);
				}
				else if(805 == Integer.parseInt(downloadMode))				//Recent Load
				{
					title = Me.getMessage("recentload.completed", R.string.recentload_completed);
				}
				
				ContentValues cv = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));

				// The fixed uid ties the load-completion alert to one identifier rather than to a
				// record.
				cv.put("uid", "initloadcompleted");
				cv.put("alert_type", Integer.valueOf(1));
				cv.put("module_id", "0");
				cv.put("title", title);
				cv.put("received_date", currentTime);
				cv.put("details", "");
				cv.put("status", Me.getMessage("success", R.string.Success));
				cv.put("message", "");
				
				ArrayList<ContentValues> v = new ArrayList<ContentValues>();
				v.add(cv);
				new DBUtils().insert("me_alertdata", v);
				if(dbutils.isNotificationsNeeded("0", "notifall"))
				{
					CommonInstance.commonthreads.meNotification(title, "", title, null, null);
				}
				// Clears the processing flag that processDataLoad set when the load began.
				CommonInstance.commonthreads.setInitloadProcessing(false);
			}
			// Status must be a numeric string, because processStatus parses it. An auth-related
			// code here sends the user back to login.
			processStatus(status);
		}
		else if ("DataDownLoadResponse".equals(operation)) 
		{
			// Unlike Init_Resp, this branch commits the cleared initloadstatus only inside its
			// branches, and it may also show per-module counts.
			Me.appLog("Received DataDownLoadResponse Response: "+response);
			String isCompleted = response.get("IsCompleted");
			String action = response.get("Action");
			
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			SharedPreferences.Editor prefsEditor= pref.edit();
			
			prefsEditor.clear();
			if (isCompleted.equals("Yes")) 
			{
				prefsEditor.putString("status", isCompleted);
				prefsEditor.commit();
				// Records that the lookup download finished. This flag lives separately from
				// initloadstatus.
				if("download".equals(action))
				{
					SharedPreferences lookupPref = MeMain.me.getSharedPreferences("lookupPref", 0);
					SharedPreferences.Editor prefsEditorr=lookupPref.edit();
					prefsEditorr.putString("downloadStatus", "Completed");
					prefsEditorr.commit();
				}
				// A getupdates completion skips the alert and notification and only refreshes the
				// list further down.
				if(!"getupdates".equals(action))
				{
					String title = Me.getMessage("initload.completed", R.string.initialdownload_completed);
						
					String downloadMode = response.get("DownLoadMode");
					String Status;
					String ErrorMsg = "";
					if(response.get("Status") != null)
						Status = response.get("Status");
					else
					{
						SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", 0);
						Status = download_countPref.getString("download_status", "0");
					}
					
					if(response.get("ErrorMessage") != null)
						ErrorMsg = response.get("ErrorMessage");
						
						
					int respStatus = Integer.parseInt(Status);
					if(respStatus == 1)
						title = Me.getMessage("initload.completed.error", R.string.initload_completed_error);
					// DownloadRecords sets its own title, but a matching DownLoadMode below
					// overrides it.
					if("DownloadRecords".equals(action))
						title = Me.getMessage("download.completed", R.string.download_completed);
					
					if(800 == Integer.parseInt(downloadMode))					//InitLoad
					{
						if(respStatus == 1)
							title = Me.getMessage("initload.completed.error", R.string.initload_completed_error);
					}
					else if(801 == Integer.parseInt(downloadMode))				//Reload
					{
						if(respStatus == 1)
							title = Me.getMessage("reload.completed.error", R.string.reload_completed_error);
						else
							title = Me.getMessage("reload.completed", R.string.reload_completed);
					}
					else if(802 == Integer.parseInt(downloadMode))				//ReplaceLoad
					{
						title = Me.getMessage("replaceload.completed", R.string.replaceload_completed);
					}
					else if(803 == Integer.parseInt(downloadMode) || 807 == Integer.parseInt(downloadMode))				//Getupdates
					{
						title = Me.getMessage("updatesload.completed", R.string.updatesload_completed);
					}
					else if(804 == Integer.parseInt(downloadMode))				//RELOADALL
					{
						title = Me.getMessage("reload.completed", R.string.reload_completed);
					}
					else if(805 == Integer.parseInt(downloadMode))				//Recent Load
					{
						title = Me.getMessage("recentload.completed", R.string.recentload_completed);
					}
					

					// Maps module id to display name, which turns the counts stored in
					// download_count into readable details.
					HashMap<String, String> hashcount = dbutils.getModuleNames();
					String details = "";
					
					SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", 0);
					// Every key in download_count except download_status is taken as a module id
					// with an int count. For example, {"3": 12, "5": 0} with module 3 named
					// Accounts yields "Accounts 12, ", because zero counts are left out.
					Map<String,Object> prefs = (Map<String,Object>) download_countPref.getAll();
					for (Map.Entry<String, Object> entry : prefs.entrySet()) 
					{
						String key = entry.getKey();
						if(!"download_status".equals(key))
			            {
							int countt = download_countPref.getInt(key, 0);
							if( countt > 0)
								details = details + hashcount.get(key) +" "+ countt + ", ";

							if("getupdates".equals(action))
							{
								changeRefreshStatusOfModule(key, true);
							}
			            }
			        }
					
					// Strips the trailing ", ". When nothing was added, lastIndexOf returns -1,
					// substring throws, and the catch leaves details empty.
					try{details = details.substring(0, details.lastIndexOf(", "));}catch(Exception e){}
					String strStatus = Me.getMessage("success", R.string.Success);
					// On failure the counts are not shown and the alert is marked failed, but the
					// server's ErrorMessage is still stored.
					if(respStatus == 1)
					{
						details = "";
						strStatus = Me.getMessage("failed", R.string.Failed);
					}
					
					ContentValues cv = new ContentValues();
					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));

					cv.put("uid", "initloadcompleted");
					cv.put("alert_type", Integer.valueOf(1));
					cv.put("module_id", "0");
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", strStatus);
					cv.put("message", ErrorMsg);
					
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					new DBUtils().insert("me_alertdata", v);
					
					// The counts are cleared only after they have gone into the alert, so the next
					// load starts from zero.
					SharedPreferences.Editor device_downloadPrefEditor= download_countPref.edit();
					device_downloadPrefEditor.clear();
					device_downloadPrefEditor.commit();
					
					if(dbutils.isNotificationsNeeded("0", "notifall"))
					{
						CommonInstance.commonthreads.meNotification(title, details, title, null, null);
					}
				}
				// Runs for every completed download, including getupdates. Turning off continuous
				// action means EmptyBisResponse then stops polling.
				CommonInstance.commonthreads.setInitloadProcessing(false);
				CommonInstance.commonthreads.setNeedContinousAction(false);
				
				if("getupdates".equals(action))
				{
					try
					{
						// Exists only when the tablet main activity holds that fragment. On a
						// phone the lookup fails and the exception is ignored.
						TabRecordList tabRecordList = (TabRecordList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
						tabRecordList.refreshListAfterDownload();
					}catch(Exception e){}
				}
				else if("DownloadRecords".equals(action))
				{
					// download_records holds a "?"-separated list of pending downloads. The entry
					// whose text contains this LoadId is removed.
					String loadid = response.get("LoadId");
					SharedPreferences downloadPrefs = MeMain.me.getSharedPreferences("download_records", 0);
					String downloadinglist = downloadPrefs.getString("downloadinglist", "");
					// A LoadId missing from the list leaves the list and the caches untouched.
					if(downloadinglist.contains(loadid))
					{
						String strDelete = "";
						String[] dr = downloadinglist.split(Pattern.quote("?"));
						for(int d=0; d < dr.length; d++)
						{
							if(dr[d].contains(loadid))
							{
								strDelete = dr[d];
								break;
							}
						}
						
						try{
							strDelete = strDelete.trim();
							// Takes the last character of the trimmed entry as the module id, so
							// this path only handles entries that end in a single-character module
							// id.
							String mid = strDelete.substring(strDelete.length() - 1);
							
							changeRefreshStatusOfModule(mid, true);
							
							((MobileEdgeApp) MeMain.me.getApplicationContext()).clearMeModuleRecordStore();
							((MobileEdgeApp) MeMain.me.getApplicationContext()).clearParentHeading();
							
							// The entry is passed to replaceAll as a regular expression. Whatever
							// remains with fewer than seven characters is saved as an empty list.
							downloadinglist = downloadinglist.replaceAll(strDelete, "").trim();
							if(downloadinglist.length() < 7)
								downloadinglist = "";
							SharedPreferences.Editor prefsEditor1 = downloadPrefs.edit();
							prefsEditor1.putString("downloadinglist", downloadinglist);
							prefsEditor1.commit();
						}catch(Exception e){}
					}
				}
			}
			else
			{ 
				// Position is expected as "done|total". For example, "40|120" is stored as "40 of
				// 120" for the progress screen, and a value without "|" throws when reading
				// pos[1].
				String Position = response.get("Position");
				String[] pos = Position.split(Pattern.quote("|"));
				prefsEditor.putString("status",pos[0] + " of " +pos[1]);
				prefsEditor.commit();
			}
			
		}
		else if ("Dnload_Resp".equals(operation)) 
		{
			// Status and status read the same Status key. Status must be numeric, since any
			// non-zero value counts as a failed download.
			Me.appLog("Received Dnload_Resp Response: "+response);
			String Status = response.get("Status");
			String UID = response.get("UID");
			
			String downloadStatus = Me.getMessage("download.completed", R.string.download_completed);
			Object errorMsg = response.get("ErrorMessage");
			// The session check runs only for a successful download.
			if(Integer.parseInt(Status) != 0)
			{
				downloadStatus = Me.getMessage("download.failed", R.string.download_failed);
			}
			else
			{
				processStatus(status);
			}
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime = Long.toString(now.toMillis(false));

			cv.put("uid", UID);
			cv.put("alert_type", "1");
			cv.put("module_id", "0");
			cv.put("title", downloadStatus);
			cv.put("received_date", currentTime);
			cv.put("details", "");
			// Success is judged by the literal text "0", so a padded value such as "00" is
			// reported as failed even though parseInt above reads it as zero.
			cv.put("status", ("0".equalsIgnoreCase(Status)) ?  Me.getMessage("success", R.string.Success):  Me.getMessage("failed", R.string.Failed));
			cv.put("message", (errorMsg == null) ? "" : errorMsg.toString());
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata", v);
			if(dbutils.isNotificationsNeeded("0", "notifall"))
			{
				CommonInstance.commonthreads.meNotification(downloadStatus, "", downloadStatus, null, null);
			}
		}
		else if ("New".equals(operation)) 
		{
			Me.appLog("Received Action New Response: "+response);
			
			// UID is the device-side id of the record. CrmId is the id the server assigned, if
			// any.
			String UID = (String)response.get("UID");
			String crmId =  response.get("CrmId");
			String mode =  response.get("Mode");
			
			String details = null;
			// When the server discarded the new record, its heading is saved before removal so the
			// alert can still name it. The local uid then stands in as the id for everything
			// below.
			if(mode != null && "discarded".equals(mode))
			{
				details = dbutils.getEntityHeading(moduleid, UID);
				dbutils.removeEntity(moduleid, UID);
				dbutils.removeDataRelation(UID);
				crmId = UID;
			}
			else if (crmId != null) 
			{
				// Replaces the local uid with the server id, so later reads in this branch use
				// crmId.
				dbutils.updateUIDandStatus(moduleid, UID, crmId);
			}
			else
				crmId = UID;
			
			// Applied with crmId because, after the update above, the record is stored under that
			// id.
			if(mandatoryResponse != null) //Apply the fields returned by the server to the record
			{
				dbutils.updateMandatoryResponse(moduleid, crmId, mandatoryResponse);
			}
			
			processStatus(status);
			
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime = Long.toString(now.toMillis(false));
			
			String title = operation +" "+dbutils.getModuleMenuName(moduleid);
			String statusss;
			if ("0".equalsIgnoreCase(status)) 
				statusss = Me.getMessage("success", R.string.Success);
			else
				statusss = Me.getMessage("failed", R.string.Failed);
			
			// For a discarded record the heading was saved before removal. Otherwise it is read
			// now, under the final id.
			if(details == null)
				details = dbutils.getEntityHeading(moduleid, crmId);
			Object errorMsg = response.get("ErrorMessage");

			cv.put("uid", crmId);
			cv.put("alert_type", Integer.valueOf(8));
			cv.put("module_id", moduleid);
			cv.put("title", title);
			cv.put("received_date", currentTime);
			cv.put("details", details);
			cv.put("status", statusss);
			cv.put("message", (errorMsg == null) ? "" : errorMsg.toString());
			
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata", v);
			// The phone UI is sent back to EntityMain with CLEAR_TOP because the record it may be
			// showing no longer exists. On a tablet only a log line is written.
			if(mode != null && "discarded".equals(mode))
			{
				Context context = MeMain.me;
				if(Me.isTablet())
				{
					Me.appLog("BUG BUG BUG BUG BUG BUG BUG BUG");
	    		}
	    		else
	    		{
	    			Intent intentact = new Intent(context, EntityMain.class);
	    			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	    			
	    			context.startActivity(intentact);
	    		}
			}
			// Any Mode, not only queued, triggers the acknowledgement that processRecordWithMode
			// sends.
			if(mode != null)
			{
				processRecordWithMode(mode, moduleid, crmId, UID,response);
			}
			if(dbutils.isNotificationsNeeded(moduleid, "notifnew"))
			{
				title = statusss + ", " + title;
				CommonInstance.commonthreads.meNotification(title, details, title, moduleid, crmId);
			}
		} 
		else if ("Update".equals(operation)) 
		{
			Me.appLog("Received Action Update Response: "+response);
			// Unlike New, the session check runs before any local change.
			processStatus(status);
			String UID = (String)response.get("UID");
			String mode =  response.get("Mode");
			// A discarded update is undone locally through rollbackDetails keyed by UID.
			if(mode != null && "discarded".equals(mode))
			{
				dbutils.rollbackDetails(UID);
			}
			
			if(mandatoryResponse != null) //Apply the fields returned by the server to the record
			{
				dbutils.updateMandatoryResponse(moduleid, UID, mandatoryResponse);
			}

			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime = Long.toString(now.toMillis(false));
			// Update alerts use alert_type 7. The alert title starts with the raw operation word
			// "Update", not a localized string.
			String title = operation +" "+dbutils.getModuleMenuName(moduleid);
			String statusss;
			if ("0".equalsIgnoreCase(status)) 
				statusss = Me.getMessage("success", R.string.Success);
			else
				statusss = Me.getMessage("failed", R.string.Failed);
			
			String details =  dbutils.getEntityHeading(moduleid, UID);
			Object errorMsg = response.get("ErrorMessage");

			cv.put("uid", UID);
			cv.put("alert_type", Integer.valueOf(7));
			cv.put("module_id", moduleid);
			cv.put("title", title);
			cv.put("received_date", currentTime);
			cv.put("details", details);
			cv.put("status", statusss);
			cv.put("message", (errorMsg == null) ? "" : errorMsg.toString());
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata", v);
			
			if(mode != null)
			{
				processRecordWithMode(mode, moduleid, UID, UID, response);
			}
			
			if(dbutils.isNotificationsNeeded(moduleid, "notifupdate"))
			{
				title = statusss + ", " + title;
				CommonInstance.commonthreads.meNotification(title, details, title, moduleid, UID);
			}
		} 
		else if ("Rem".equals(operation)) 
		{
			Me.appLog("Received Action Rem Response: "+response);
			// The record is already gone locally, so its heading cannot be read from the database.
			processStatus(status);
			String UID = (String)response.get("UID");
			
			if(mandatoryResponse != null) //Apply the fields returned by the server to the record
			{
				dbutils.updateMandatoryResponse(moduleid, UID, mandatoryResponse);
			}
			
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime = Long.toString(now.toMillis(false));
			
			String title = Me.getMessage("alert.remove", R.string.alert_remove) +" "+dbutils.getModuleMenuName(moduleid);
			String statusss;
			if ("0".equalsIgnoreCase(status)) 
				statusss = Me.getMessage("success", R.string.Success);
			else
				statusss = Me.getMessage("failed", R.string.Failed);
			
			Object errorMsg = response.get("ErrorMessage");

			cv.put("uid", UID);
			cv.put("alert_type", Integer.valueOf(9));
			cv.put("module_id", moduleid);
			cv.put("title", title);
			cv.put("received_date", currentTime);

			// deletecache holds each record's heading under its UID and is filled elsewhere before
			// deletion. A missing entry gives empty details.
			SharedPreferences deletePrefs = MeMain.me.getSharedPreferences("deletecache", 0);
			String details = deletePrefs.getString(UID, null);
			if(details != null)
				cv.put("details", details);
			else
				cv.put("details", "");
			cv.put("status", statusss);
			cv.put("message", (errorMsg == null) ? "" : errorMsg.toString());
			// Removed once read so the cache does not keep entries for finished deletions.
			SharedPreferences.Editor prefsEditor= deletePrefs.edit();
			prefsEditor.remove(UID);
			prefsEditor.commit();
			
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata", v);
			if(dbutils.isNotificationsNeeded(moduleid, "notifremove"))
			{
				title = statusss +", " + title;
				CommonInstance.commonthreads.meNotification(title, details, title, moduleid, UID);
			}
		} 
		else if ("PollingRequest".equals(operation)) 
		{
			// Polling replies only need the session check.
			processStatus(status);
		} 
		else if ("EmptyBisResponse".equals(operation)) 
		{
			// An empty poll keeps polling only while continuous action is on. ReloadDevice turns
			// it on, and a completed DataDownLoadResponse turns it off.
			CommonInstance.commonthreads.setNeedToPollAgain(CommonInstance.commonthreads.isNeedContinousAction());
		}
	}
	/**
	 * For queued records, copies the mandatory-response fields into the record through
	 * updateRecordFromQueue using both ids. Then, for any mode, acknowledges the response to the
	 * server.
	 */
	private void processRecordWithMode(String mode, String moduleid,
			String crmId, String UID, HashMap<String,String> response) {
		if("queued".equals(mode))
		{
			if(mandatoryResponse != null) {
				try {
					// Each MandatoryResponse child name becomes a column name in the
					// ContentValues. An exception from the update is logged, and the
					// acknowledgement is still sent.
					Iterator<Map.Entry<String, String>> it = mandatoryResponse.entrySet().iterator();
					ContentValues cvc = new ContentValues();
					
					while (it.hasNext()) {
						Map.Entry<String, String> pair = it.next();
						cvc.put(pair.getKey(), pair.getValue());
					}
					dbutils.updateRecordFromQueue(moduleid, crmId, UID, cvc);
				} catch (Exception e) {
					Me.appLog("Exception: " + e.getMessage());
				}
			}
		}
		
		// The acknowledgement always carries status "0" and is built from the full response map.
		XMLUtils xml = new XMLUtils();
	    String xmlack =  xml.getClientAckResponse("0", response);
	    
	    final String _xmlack = xmlack;
	    
	    // Sent on a new thread so this handler returns without waiting for the send. The final
	    // copy of the XML is needed because the anonymous class captures it.
	    Thread t = new Thread() {
			  public void run() {
				  CrmSendData sd = new CrmSendData();
				  sd.sendData(Me.getServerURL()+"/CRMRecords", _xmlack);
			   }
			};
		t.start();
	}

	/**
	 * Parses the status as an int, so null or non-numeric text throws NumberFormatException. Only
	 * the listed codes act; every other code, including 0, does nothing.
	 */
	private void processStatus(String status) 
	{
		int respStatus = Integer.parseInt(status);
		if(respStatus == 401 || respStatus == 402 || respStatus == 403 || respStatus == 407 || respStatus == 430 || respStatus == 431 || respStatus == 432 || respStatus == 433)
		{
			Me.appLog("Received Re Login Request... Clearing login details and starting Login process");
			
			CommonInstance.commonthreads.stopPollingthread();
			
			// Marks the stored login as no longer valid, so the login screen has to authenticate
			// again.
			dbutils.execute("update me_login set isvalid = '-1'");  							//Sets  isValid to -1 in ME_LOGIN TABLE
			
			Context context = MeMain.me;
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The login screen is started by component name rather than by class, with an action
			// extra telling it that the login failed.
			intent.setComponent(new ComponentName("com.velbenia.oraclecrmod", "com.me.ui.common.MeLogin"));
			intent.putExtra("action", "loginfailed");
			context.startActivity(intent);
		}
	}

	/**
	 * Replaces everything in activation_information, including values stored by DeviceRequest,
	 * with the activation result. On status "0" it also stores the server URL and registration
	 * data.
	 */
	private void processActivationServerResp()
	{
		SharedPreferences preference = MeMain.me.getSharedPreferences("activation_information", 0);
		SharedPreferences.Editor prefsEditor= preference.edit();
		prefsEditor.clear();
		String status = activationResponse.get("Status");
		String Protocol = activationResponse.get("Protocol");
		String ServerName = activationResponse.get("ServerName");
		String Port = activationResponse.get("Port");
		String Context = activationResponse.get("Context");
	
		prefsEditor.putString("Status", status);
		prefsEditor.putString("Description", activationResponse.get("Description"));
		// Status must be present here. Only "0" builds the server URL; other statuses keep only
		// Status and Description.
		if (status.equals("0")) 
		{
			String serverURL = "";
			// Defaults to http only on the success path. On failure Protocol stays null and later
			// reaches cad_options as the text "null".
			if(Protocol == null)
			Protocol="http";
			serverURL=serverURL+Protocol+"://"+ServerName;
			if(Port != null && Port.trim().length() > 0)
			serverURL=serverURL+":"+Port;
			serverURL=serverURL+"/"+Context;
			prefsEditor.putString("serverURL", serverURL);
			prefsEditor.putString("ConnectionMode", activationResponse.get("ConnectionMode"));
			prefsEditor.putString("RegistrationURL", activationResponse.get("RegistrationURL"));			
		}
		prefsEditor.commit();
		// Runs whatever the status, so cad_options is rebuilt even after a failed activation.
		createCadOptionTableAndUpdateURL(Protocol, ServerName, Port, Context);
	}
	
	/**
	 * Rebuilds cad_options from scratch and stores one row holding only the four connection
	 * fields. The other option columns stay null.
	 */
	private void createCadOptionTableAndUpdateURL(String Protocol, String ServerName, String Port, String context){
		 
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			String query_remove = "DROP TABLE IF EXISTS cad_options";
			// A failed drop is only logged, and creation is still attempted. If the table could
			// not be dropped, the CREATE below fails and throws.
			try{
				db.execSQL(query_remove);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			String query_create = "CREATE TABLE cad_options(protocol varchar(30), server_name text," + 
					" server_port varchar(30), server_context varchar(30), UniqueID varchar(30), copy_contacts varchar(1),"+
					" copy_leads varchar(1), copy_calendar varchar(1), copy_task varchar(1)," +
					" isdownloadonelevel varchar(5), DevicePollIntervel varchar(10), IsGpsOn varchar(1)," +
					" GpsPollIntervel varchar(10), IsHideShowPassword varchar(1), IsHideAlertScreen varchar(10)," +
					" IsDownloadSingleReference varchar(10), AppLogo varchar(50), RememberClientLogin varchar(1)," +
					" CompatibilityVersion varchar(10))";
			
			db.execSQL(query_create);
			
			String insertquery = "insert into cad_options (protocol, server_name, server_port, server_context) values " +
					"(?,?,?,?)";
			
			// String.valueOf turns a null argument into the text "null" rather than storing SQL
			// NULL.
			db.execSQL(insertquery, new Object[]{String.valueOf(Protocol), String.valueOf(ServerName), String.valueOf(Port), String.valueOf(context)});
			
		} catch (SQLException sqle) {
			// Rethrown so the caller sees the failure, while finally still closes the helper.
			throw sqle;
		}
		finally
		{
			dbHelper.close();
		}
	}

	/**
	 * Clears login_information and stores the result under new key names: UserHostCrmId as User
	 * and UserId as Userid.
	 */
	private void processLoginServerResp()
	{
		SharedPreferences loginPref = MeMain.me.getSharedPreferences("login_information", 0);
		SharedPreferences.Editor prefsEditor= loginPref.edit();
		prefsEditor.clear();
		prefsEditor.putString("Status", loginResponse.get("Status"));
		prefsEditor.putString("User", loginResponse.get("UserHostCrmId"));
		prefsEditor.putString("Userid", loginResponse.get("UserId"));
		
		prefsEditor.commit();
	}

	/**
	 * Applies a record change pushed by the server to medata_<Type>. Each child tag is turned into
	 * a column value according to its cad_formfields definition, and the change is acknowledged
	 * with the row index so the server can match it.
	 */
	private void processCRMUpdate() {
		Me.appLog("Received CRM Update: "+crmUpdate);

		// Opt must be present and is matched case-sensitively below against "new", "update" and
		// "Delete". Any other value changes no record, but the module cache is still reset.
		String operation = (String)crmUpdate.get("Opt");
		String moduleid = (String)crmUpdate.get("Type");
		String uid = (String)crmUpdate.get("UID");
		String RowIndex = (String) crmUpdate.get("RowIndex");
		// Parent-child rows for me_datarelation. They are written only when a new record is
		// inserted.
		ArrayList<ContentValues> relation_queries = new ArrayList<ContentValues>();
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		// Every collected tag is checked, including Opt, Type, UID and RowIndex. A tag becomes a
		// column only if cad_formfields has a field with that xml_tag.
		for(Object k : crmUpdate.keySet())
		{
			String key = k.toString();
			String value = (String)crmUpdate.get(key);

			String query = "select field_type, field_length from cad_formfields where xml_tag = ?";

			ArrayList<HashMap<String, String>> v = dbutils.getValues(query, new String[]{key});
			if(v.size() > 0)
			{
				int field_type = Integer.parseInt(v.get(0).get("field_type"));
				String field_length = v.get(0).get("field_length");
				// Picklist values arrive as ids and are stored as their keyword.
				if(field_type == 5) //Picklist
				{
					String val = dbutils.getKeywordFromId(value, key);
					cv.put(key, val);
				}
				else if(field_type == 4) //ReferenceField
				{
					// For reference fields, field_length holds the parent module id. It is used to
					// resolve the display value and as parenttype in the relation.
					String val = dbutils.getReferenceFieldValue(field_length, value);
					cv.put(key, val);

					ContentValues relation_cv = new ContentValues();
					relation_cv.put("parentid", value);
					relation_cv.put("childid", (String)crmUpdate.get("UID"));
					relation_cv.put("parenttype", field_length);
					relation_cv.put("childtype", (String)crmUpdate.get("Type"));
					relation_queries.add(relation_cv);
				}
				else if(field_type == 12) //ImplicitId
				{
					// Implicit ids arrive as "uid|moduleid". For example, "A17|3" links this
					// record to parent A17 in module 3, and a value without "|" throws on
					// implicitId[1].
					String [] implicitId = value.split(Pattern.quote("|")); 
					String impl_uid = implicitId[0];
					String impl_moduleid = implicitId[1];
					String val = dbutils.getReferenceFieldValue(impl_moduleid, impl_uid);
					cv.put(key, val);
					
					String parentType = impl_moduleid;
					String childType = (String)crmUpdate.get("Type");
					String parentId = impl_uid;
					String childId = (String)crmUpdate.get("UID");
					
					ContentValues relation_cv = new ContentValues();
					relation_cv.put("parentid", parentId);
					relation_cv.put("childid", childId);
					relation_cv.put("parenttype", parentType);
					relation_cv.put("childtype", childType);
					relation_queries.add(relation_cv);
					
					// Also copies each parent of the implicit record onto this record. For
					// example, if A17 is a child of C2, this record becomes a child of C2 too.
					String qq = "select * from me_datarelation where childid=?";
					ArrayList<HashMap<String, String>> parentDetails  = dbutils.getValues(qq, new String[]{implicitId[0]});

					for (int id=0;id<parentDetails.size();id++) 
					{
						HashMap<String, String> HashMap1 = parentDetails.get(id);
						
						ContentValues relation_cv1 = new ContentValues();
						relation_cv1.put("parentid", HashMap1.get("parentid"));
						relation_cv1.put("childid", childId);
						relation_cv1.put("parenttype", HashMap1.get("parenttype"));
						relation_cv1.put("childtype", childType);
						relation_queries.add(relation_cv1);
					}
				}
				else
				{
					cv.put(key, value);
				}
			}
		}
		
		if (operation.equals("new")) 
		{
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			// The relations, alert and acknowledgement follow only when the insert does not return
			// -1.
			if(dbutils.insert("medata_"+moduleid, v) != -1)
			{
				//Inserting Record to me_datarelation
				if(relation_queries.size() > 0)
					dbutils.insert("me_datarelation", relation_queries);
				
				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));
				String title = MeMain.me.getString(R.string.Alert_CrmNew) +" "+ dbutils.getModuleMenuName(moduleid);
				String details =  dbutils.getEntityHeading(moduleid, uid);
				String statuss = Me.getMessage("success", R.string.Success);
				Object errorMsg = crmUpdate.get("ErrorMessage");
				
				cval.put("uid", uid);
				cval.put("alert_type", Integer.valueOf(4));
				cval.put("module_id", moduleid);
				cval.put("title", title);
				cval.put("received_date", currentTime);
				cval.put("details", details);
				cval.put("status", statuss);
				cval.put("message", (errorMsg == null) ? "" : errorMsg.toString());
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata", vec);
				if(dbutils.isNotificationsNeeded(moduleid, "notifnew"))
				{
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid, uid);
				}
				
				// The acknowledgement option codes differ from Opt: New, Upd and Rem.
				sendCRMUpdateResponse("New", moduleid, uid, RowIndex);
			}
		} 
		else if (operation.equals("update")) 
		{
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			// Matched on uid. The record is not re-linked, because relation_queries is only
			// written for new records.
			if(dbutils.update("medata_"+moduleid,cv,"uid",uid) != -1)
			{
				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));
				String title = MeMain.me.getString(R.string.Alert_CrmUpdate) +" "+ dbutils.getModuleMenuName(moduleid);
				String details =  dbutils.getEntityHeading(moduleid, uid);
				Object  errorMsg = crmUpdate.get("ErrorMessage");
				
				cval.put("uid", uid);
				cval.put("alert_type", Integer.valueOf(3));
				cval.put("module_id", moduleid);
				cval.put("title", title);
				cval.put("received_date", currentTime);
				cval.put("details", details);
				cval.put("status", Me.getMessage("success", R.string.Success));
				cval.put("message", (errorMsg == null) ? "" : errorMsg.toString());
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata", vec);
				if(dbutils.isNotificationsNeeded(moduleid, "notifupdate"))
				{
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid, uid);
				}
				
				sendCRMUpdateResponse("Upd", moduleid, uid, RowIndex);
			}
		} 
		else if (operation.equals("Delete")) 
		{
			// Read before removal so the alert can still show the record's name.
			String details =  dbutils.getEntityHeading(moduleid, uid);
			if(dbutils.removeEntity(moduleid, uid) != -1)
			{
				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));
				String title = MeMain.me.getString(R.string.Alert_CrmDelete) +" "+ dbutils.getModuleMenuName(moduleid);
				Object errorMsg = crmUpdate.get("ErrorMessage");
				
				cval.put("uid", uid);
				cval.put("alert_type", Integer.valueOf(5));
				cval.put("module_id", moduleid);
				cval.put("title", title);
				cval.put("received_date", currentTime);
				cval.put("details", details);
				cval.put("status", Me.getMessage("success", R.string.Success));
				cval.put("message", (errorMsg == null) ? "" : errorMsg.toString());
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata", vec);
				
				if(dbutils.isNotificationsNeeded(moduleid, "notifremove"))
				{
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid,uid);
				}
				sendCRMUpdateResponse("Rem", moduleid, uid, RowIndex);
			}
		}
		
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null);
		// Runs for every operation. The cached records for the module are dropped and the module
		// is flagged in updatelist so its list reloads.
		changeRefreshStatusOfModule(moduleid, true);
	}
	
	public void sendCRMUpdateResponse(String option, String moduleid, String uid, String RowIndex)
	{
		XMLUtils xml = new XMLUtils();
	    final String xmldata = xml.getCRMUpdateResponse(option,moduleid,uid,RowIndex);
	    Me.appLog("Sending CRM Update Response: " +xmldata);
	    // The XML is built on the calling thread and only the send runs on the new thread.
	    Thread t = new Thread() {
			  public void run() {
				  CrmSendData sd = new CrmSendData();
				  sd.sendData(Me.getServerURL()+"/CRMRecords", xmldata);
			   }
			};
		t.start();
	}

	/**
	 * Unlike the acknowledgements, the ping reply is sent on the calling thread. It includes the
	 * device data and the app's compatibility version.
	 */
	private void processPingrequest() 
	{
		HashMap<String, String> hash = dbutils.getPingResponsedata();
		XMLUtils xml = new XMLUtils();
	    String xml1 = xml.getPingResponse(hash,MeMain.me.getString(R.string.compatibilityVersion));
	    Me.appLog("Sending Ping Response: " + xml1);
	    new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",xml1);
	}
	
	/**
	 * Turns polling off before handing control to ClearLoadingActivity. The action extra tells the
	 * activity whether the request was ClearDevice or ReloadDevice.
	 */
	private void processClearRequest(String action) {
		Me.appLog("Received Clear Data Request...");
		CommonInstance.commonthreads.setNeedToPollAgain(false);
		CommonInstance.commonthreads.stopPollingService();
		
		Intent intent = new Intent(MeMain.me, ClearLoadingActivity.class);
		intent.putExtra("action", action);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MeMain.me.startActivity(intent);
	}
	
	private void processClearCadAndDataRequest() 
	{
		Me.appLog("Received Clear CAD And Data Request...");
		
		// Read before resetApplication runs, so the reply uses the URL held before the reset.
		String serverurl = Me.getServerURL();
		Me.resetApplication();
		XMLUtils xml = new XMLUtils();
	    String xmldata = xml.getClearDeviceDataResponse("ClearDevice");
	    Me.appLog("Clear Response to server: " + xmldata);
	    new CrmSendData().sendData(serverurl+"/CRMRecords",xmldata);
	}

	/**
	 * Always replies to the DataLoad request first. The request's Status then decides whether an
	 * initial load starts ("1") or pauses ("2"); any other value does nothing more.
	 */
	private void processDataLoad() 
	{
		Me.appLog("Recieved DataLoad Request.. " + serverRequest);
		
		XMLUtils xml = new XMLUtils();
		String xml1 = xml.getDataLoadResponse();
		Me.appLog("DataLoad Response to server: " + xml1);
		
		new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords", xml1);
		
		// Read from serverRequest, which is null if no ServerRequest element has been parsed by
		// this instance.
		String status = (String) serverRequest.get("Status");

		// Sets up the state that the DataDownLoadResponse and Init_Resp handlers later read: the
		// processing flag, initloadstatus "starting", and an empty download_count.
		if("1".equals(status))//Start InitLoad
		{
			CommonInstance.commonthreads.setInitloadProcessing(true);
			CommonInstance.commonthreads.setNeedContinousAction(false);

			CommonInstance.commonthreads.clearMeNotifications();
			
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.clear();
			prefsEditor.putString("status", "starting");
			prefsEditor.commit();
			
			SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", 0);
			SharedPreferences.Editor device_pinPrefEditor= download_countPref.edit();
			device_pinPrefEditor.clear();
			device_pinPrefEditor.commit();

			Context context = MeMain.me;
			Intent intnt = new Intent(context, InitloadTransView.class);	
			context.startActivity(intnt);
		}
		else if("2".equals(status)) //Pause initload
		{
			// Writing "Yes" makes readers of initloadstatus treat the load as finished.
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.clear();
			prefsEditor.putString("status", "Yes");
			prefsEditor.commit();
			CommonInstance.commonthreads.setInitloadProcessing(false);
		}
		
	}
	
	/**
	 * updatelist stores one boolean per module id. True marks the module's list for reloading.
	 */
	private void changeRefreshStatusOfModule(String moduleid, boolean status)
	{
		SharedPreferences preference = MeMain.me.getSharedPreferences("updatelist", 0);
		SharedPreferences.Editor prefsEditor= preference.edit();
		prefsEditor.putBoolean(moduleid, status);
		prefsEditor.commit();
	}
	
	/**
	 * Uploads the local database file with an XML reply to UploadServlet as a two-part multipart
	 * POST. Returns the server's body with line breaks removed, or "error" on any exception.
	 */
	public String multipartRequest() throws ParseException, IOException {
		
		//Pause Polling before uploading..
		CommonInstance.commonthreads.setNeedToPollAgain(false);
		
        String filepath = "/data/data/com.velbenia.oraclecrmod/databases/MobileEdge.sqlite";
        String urlServer = Me.getServerURL()+"/UploadServlet";
        String twoHyphens = "--";
        // Each part starts with "--" plus this boundary and CRLF, and the body ends with "--" plus
        // the boundary plus "--".
        String boundary =  "SENDINGFILESTOSERVER";
        String lineEnd = "\r\n";
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Caps each read at 1 MiB, so the whole file is never held in memory at once.
        int maxBufferSize = 1*1024*1024;
        String responseFromServer;
        
        try
        {
        	File file = new File(filepath);
        	
            fileInputStream = new FileInputStream(file);
            URL url = new URL(urlServer);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());
            
            XMLUtils xml = new XMLUtils();
            // The RequestId from the ServerRequest is echoed in the XML part and in the uploaded
            // file name.
            String reqId = (String) serverRequest.get("RequestId");
            String responseXml = xml.getDatabaseUploadResponse("DataBaseRequest", reqId);
            Me.appLog("Database Upload response: "+responseXml);
            
            String type = "application/xml";
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"xmldata\"" + lineEnd);
            outputStream.writeBytes("Content-Type: " + type + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(responseXml);
            outputStream.writeBytes(lineEnd);
            
            //Add Filename
            String deviceId = Me.getUniqueDeviceID();
            // For example, device "D9" and request "42" upload as "D9-42.sqlite".
            String filename = deviceId + "-" + reqId+".sqlite";
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + filename + "\"" +lineEnd);
            outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            outputStream.writeBytes(lineEnd);
            
            
            // Each chunk's size comes from available(), limited to the 1 MiB cap. The loop stops
            // when a read returns 0 or -1.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) 
            {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            
            // Reading the response is what completes the request; a non-2xx status makes
            // getInputStream throw, which leads to the "error" result.
            InputStream is = connection.getInputStream();
            responseFromServer = convertStreamToString(is);

            fileInputStream.close();
            is.close();
            outputStream.flush();
            outputStream.close();
            Me.appLog("Database upload completed...");
            return responseFromServer;
            
           }
        	catch(Exception e){
            e.printStackTrace();
            }
		return "error";
        }

	/**
	 * Joins the stream's lines without their line breaks and always closes the stream. A read
	 * error returns what was read up to that point.
	 */
	private String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Runs multipartRequest off the UI thread. The result is discarded, and failures are only
	 * printed.
	 */
	private class backgroundDatabaseUpload extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(String... params) {
			// Any exception is caught here so that a failed upload does not crash the background
			// thread.
			try{multipartRequest();}catch(Exception e){e.printStackTrace();}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {}
	}

}
