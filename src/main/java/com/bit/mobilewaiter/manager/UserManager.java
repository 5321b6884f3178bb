/*
 * Fits the shared Manager flow to user data, in the same way as the table manager, with
 * user-specific sub-URLs and parsers that write into the model. It also has two direct calls for
 * user messages: one fetches a user's messages and returns them, and the other confirms one
 * message. Neither message call goes through the versioned item loading.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.data.UserMessageData;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.ConfirmUserMessageResponseParser;
import com.bit.mobilewaiter.parser.UserMessagesResponseParser;
import com.bit.mobilewaiter.parser.UserResponseParser;

import java.util.List;

public class UserManager extends Manager{

	
	public UserManager(Context context, ResourcesManager resourcesManager, Model model) {
		super(context, resourcesManager, model);
	}
	

	@Override
	protected int getDataType() {
		return Model.USER;
	}

	@Override
	protected String getVersionType() {
		return "users";
	}

	@Override
	protected String getVersionsSubURL() {
		return "/wt_users_versions?did=";
	}

	@Override
	protected String getItemSubURL() {
		return "/wt_user_item?did=";
	}
	
	 @Override
	 protected void loadDataItem(String deviceID, String versionString) throws BitServiceException, Exception {
	 	UserResponseParser loader = new UserResponseParser(model);
	 	loader.loadXML(buildItemRequestUrl(deviceID, versionString));
	 }

 	@Override
    protected void loadDataItems(String deviceID, List<String> ids) throws BitServiceException, Exception {
 		UserResponseParser loader = new UserResponseParser(model);
 		loader.loadXMLPost(buildItemsRequestUrl(deviceID), ids);
 	}

	/**
	 * This parser is built without the model; the messages reach the caller only through the
	 * return value, which is read after the request finishes.
	 */
	public List<UserMessageData> getUserMessages(String deviceID, long userID) throws BitServiceException, Exception {
		UserMessagesResponseParser userMessagesResponseParser = new UserMessagesResponseParser();
		userMessagesResponseParser.userMessagesRequest(deviceID, userID);
		
		return userMessagesResponseParser.getUserMessages();
	}
	
	/**
	 * Nothing is returned; a failure comes out as an exception.
	 */
	public void confirmUserMessage(String deviceID, long userID, long userMessageID) throws BitServiceException, Exception {
		ConfirmUserMessageResponseParser confirmUserMessageResponseParser = new ConfirmUserMessageResponseParser(model);
		// The parser takes the message ID before the user ID, which is the reverse of this
		// method's parameter order.
		confirmUserMessageResponseParser.confirmUserMessage(deviceID, userMessageID, userID);
		
	}
}
