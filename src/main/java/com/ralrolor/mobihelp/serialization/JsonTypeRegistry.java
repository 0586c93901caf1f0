/*
 * Maps JSON type names to the classes JsonMapper can decode. A static initializer reads each
 * listed class's JsonType name into typeNames, and forJsonName looks names up there.
 * MobihelpService uses getJsonName to label retried requests.
 */
package com.ralrolor.mobihelp.serialization;

import com.ralrolor.mobihelp.service.message.ArticleVotedResult;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ArticleVote;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.DeleteFileRequest;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.InitAction;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.SendEventAction;
import com.ralrolor.mobihelp.service.request.SetTicketStatusRequest;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;
import com.ralrolor.mobihelp.service.request.SetupRequest;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.request.UserInfoRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsonTypeRegistry {
	public static final Map<String, Class> typeNames = new HashMap<String, Class>();
	
	/**
	 * Only classes listed here can be decoded by JsonMapper.createFromJson; a new request type
	 * must be added here as well as annotated.
	 */
	private static final CopyOnWriteArrayList<Class> registeredTypes = new CopyOnWriteArrayList<Class>(Arrays.asList(
				SetupRequest.class,
				ResetRequest.class,
				InitAction.class,
				SolutionsRequest.class,
				SendEventAction.class,
				SetTicketStatusRequest.class,
				CloseTicketRequest.class,
				ClearDataRequest.class,
				FileAttachment.class, 
				DeleteFileRequest.class,
				AddCustomDataRequest.class,
				ReconnectRequest.class, 
				SetUserIdRequest.class,
				TicketRequest.class,
				ArticleVotedResult.class,
				ArticleVote.class,
				UserInfoRequest.class));
	
	static {
		for (Class type :registeredTypes) {
			String jsonName = getJsonName(type);
			// Classes without JsonType are skipped. If two classes share a name, the later one in
			// the list replaces the earlier.
			if (jsonName != null) {
				typeNames.put(jsonName, type);
			}
			
		}
	}
	
	/**
	 * Returns null for a class without JsonType.
	 */
	public static String getJsonName (Class type) {
		JsonType jsonType = (JsonType) type.getAnnotation(JsonType.class);
		return jsonType == null ? null : jsonType.jsonName();
	}
	
	public static Class forJsonName(String key) throws ClassNotFoundException {
		if(typeNames.containsKey(key)) {
			return typeNames.get(key);
		}
		// Thrown without a message for any unknown name; JsonMapper wraps it into a
		// JsonMappingException.
		throw new ClassNotFoundException();
		
	}
}
