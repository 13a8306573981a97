/*
 * Process-wide cache mapping a module id string to its list of record maps, through a lazily
 * created singleton. Storing under an existing id replaces the earlier list, and an id never
 * stored reads back as null.
 */
package com.me.main;

import com.me.utils.DBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonStore {

	private static CommonStore instance;

	DBUtils dbutils;
	List<Map<String, ?>> records_of_module;
	HashMap<String,List<Map<String, ?>>> hashStore = new HashMap<String,List<Map<String, ?>>>();

	private CommonStore(){}

	public static CommonStore getInstance(){
		if(instance == null){
			synchronized(CommonStore.class) {     
				if(instance == null){     
					instance = new CommonStore();
				}
			}
		}
		return instance;
	}

	public List<Map<String, ?>> getlistofmodules(String moduleid){
		return hashStore.get(moduleid);// module_id as moduleid
	}

	public void setlistofmodules(String moduleid,List<Map<String, ?>> listss ){
		hashStore.put(moduleid, listss);
	}
}
