/*
 * Shared codes for the app: alert kinds, module and record types, screen and request ids, option,
 * popup and button ids, field type codes, notification ids, list and polling settings, and image
 * file extensions. Groups reuse numbers, for example kAlertDeviceUpdate and kModuleAttachments are
 * both 7, so a code means something only within its group.
 */
package com.me.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface Constants {
	
	String urlActivation = "https://activate.crmvendor.example/activate/getservice";

	String kNotifAll = "notifall";
	String kNotifNew = "notifnew";
	String kNotifUpdate = "notifupdate";
	String kNotifRemove = "notifremove";		
	int kAlertLogin = 0;
	int kAlertInitload = 1;
	int kAlertDownload = 2;
	int kAlertCrmUpdate = 3;
	int kAlertCrmNew = 4;
	int kAlertCrmDelete = 5;
	int kAlertClear = 6;
	int kAlertDeviceUpdate = 7;
	int kAlertDeviceNew = 8;
	int kAlertDeviceDelete = 9;	
	int kModuleAttachments = 7;	
	int kModuleSettings = 2001;
	int kModuleSiganture = 5;	
	int kTypeCalendar = 6;
	int kTypeTasks = 8;
	
	/**
	 * Screen ids in the 1001 to 1014 range; EntityMain passes the literal 1001 as a request code,
	 * the same value as ENTITYDETAILS_ID.
	 */
	int MELOGIN_ID = 1010;	
	int MEACTIVATION_ID = 1011;	
	int ENTITYLIST_ID= 1008;
	int ENTITYCONTEXTLIST_ID = 1012;
	int ENTITYREFERENCE_ID = 1007;
	int ENTITYLOOKUP_ID=1005;
	int ENTITYLOOKUPLIST_ID=1006;
	int ENTITYRELATED_ID=1004;
	int ENTITYEDIT_ID=1003;
	int ENTITYNEW_ID=1002;
	int ENTITYDETAILS_ID=1001;
	int ENTITYMAIN_ID=1009;
	int ENTITYSEARCH = 1014;
	int MEOPTION_ID = 1013;
	
	int kOptionReset = 2100;
	int kOptionLogout = 2200;
	int kOptionAppinfo = 2300;
	
	int kPopupSort = 3200;
	int kPopupLookup = 3201;
	int kPopupNewActivity = 3202;
	int kPopupSearch = 3203;
	int kPopupActions = 3204;
	int kPopupCalendar = 3205;
	int kPopupCheckBox = 3206;
	
	int kFieldText=1;
	int kFieldNumeric=2;
	int kFieldDate=3;
	int kFieldReference=4;
	int kFieldKeyword=5;
	int kFieldOwner=6;
	int kFieldEmail=7;
	int kFieldTime=8;
	int kFieldMultiKeyword=9;
	int kFieldDateTime=10;
	int kFieldMultiLineText=11;
	int kFieldReferenceImplicit=12;
	int kFieldAttachments=13;
	int kFieldReferenceMulti=14;
	int kFieldCheckBox=15;
	int kFieldDeviceRowId=16;
	int kFieldDownloadNeeded=51;
	
	int kButtonAscending=3100;
	int kButtonDescending=3101;
	int kButtonLookup=3102;
	int kButtonLookupCancel=3103;
	int kButtonSearch=3104;
	int kButtonSearchCancel=3105;
	String kloopupSeperator="#sep#";
	int minimumListLoad=50;
	long kPollingInterval=600L;
	int kSyncNotificationId=1001122;
	int kSyncNotificationListId=1001123;
	
	/**
	 * Lookup is an exact string match, so only all-lowercase and all-uppercase forms are listed; a
	 * mixed-case extension such as "Jpg" is not contained.
	 */
	Set<String> imageExtensions = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "tiff", "JPG", "JPEG", "PNG", "TIFF"));	
	
	int exitTimeJScript = 200000000;
}
