/*
 * Fits the shared Manager flow to table data: it gives the data-type code, the version-type name
 * and the server sub-URLs that the base class uses, and it parses table XML into the shared model.
 * A single item is fetched with one URL; a batch is sent as a POST with its ID list.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.TableResponseParser;

import java.util.List;

public class TableManager extends Manager{

	public TableManager(Context context, ResourcesManager resourcesManager, Model model) {
		super(context, resourcesManager, model);
	}

	@Override
	protected int getDataType() {
		return Model.TABLE;
	}

	@Override
	protected String getVersionType() {
		return "tables";
	}

	@Override
	protected String getVersionsSubURL() {
		return "/wt_tables_versions?did=";
	}

	@Override
	protected String getItemSubURL() {
		return "/wt_table_item?did=";
	}
	
	 /**
	  * Each call makes a new parser bound to the model, so the parsed table lands in the model and
	  * not in this manager.
	  */
	 @Override
	 protected void loadDataItem(String deviceID, String versionString) throws BitServiceException, Exception {
	 	TableResponseParser loader = new TableResponseParser(model);
	 	loader.loadXML(buildItemRequestUrl(deviceID, versionString));
	 }

 	/**
 	 * The IDs go in the POST body; the URL carries only the device ID.
 	 */
 	@Override
    protected void loadDataItems(String deviceID, List<String> ids) throws BitServiceException, Exception {
 		TableResponseParser loader = new TableResponseParser(model);
 		loader.loadXMLPost(buildItemsRequestUrl(deviceID), ids);
 	}
}
