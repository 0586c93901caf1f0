/*
 * Converts annotated objects to and from JSON by reflection. Encoding requires a JsonType class:
 * each JsonGetter method is invoked, its value is put under its key, and nested objects are
 * converted recursively. The result is wrapped in an outer object keyed by the JsonType name.
 * Decoding reverses this: the outer key picks a class from JsonTypeRegistry, a no-arg instance is
 * made, and each inner key is passed to the JsonSetter with that key. The matching getter's return
 * type decides array and number conversion. The getter and setter maps are rebuilt by reflection
 * on every call.
 */
package com.ralrolor.mobihelp.serialization;

import android.util.Log;

import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.MobihelpUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {
	/**
	 * Matched against simple type names, so boxed types and String count alongside primitives;
	 * values of these types go into JSON unchanged.
	 */
	private static final CopyOnWriteArrayList<String> primitiveTypeNames = new CopyOnWriteArrayList<String>(Arrays.asList("Boolean", 
	        "Byte", "Short", "Integer", "Long", "Float", "Double", "Character", "String",
	        "boolean", "byte", "short", "int", "long", "float", "double", "char"));
	
	private static final Class getterAnnotation = JsonGetter.class;
	private static final Class setterAnnotation = JsonSetter.class;
	private static final Class typeAnnotation = JsonType.class;
	
	private boolean isPrimitiveTypeName(String typeName) {
	    return primitiveTypeNames.contains(typeName);
    }
	
	/**
	 * getDeclaredMethods ignores inherited methods, so annotated getters or setters in a
	 * superclass are never mapped.
	 */
	private HashMap getAnnotatedMethods(Class clazz, Class annotClass) {
        Method[] methods = clazz.getDeclaredMethods();
        List<Method> matchedMethods = new ArrayList<Method>();

        for (Method method : methods) {
        	if (method.isAnnotationPresent(annotClass)) {
        		matchedMethods.add(method);
        	}
        }
        return mapMethodsByKey(matchedMethods, annotClass);
    }
	
	private HashMap mapMethodsByKey(List methodCollection, Class annotClass) {
		HashMap resultMap = new HashMap();
		
		if (methodCollection.isEmpty()) {
			return resultMap;
		}
		// Every method in the list was filtered by the same annotation class, so the first one's
		// annotation tells which type all of them carry. If two methods share a key, the later one
		// replaces the earlier.
		Annotation annot =  ((Method) methodCollection.get(0)).getAnnotation(annotClass);
		
		if (annot instanceof JsonSetter) {
			for (Method m : (List<Method>) methodCollection) {
				JsonSetter jsonSetter = (JsonSetter) m.getAnnotation(annotClass);
				resultMap.put(jsonSetter.jsonKey(), m);
			}
		} else {
			for (Method m : (List<Method>) methodCollection) {
				JsonGetter jsonGetter = (JsonGetter) m.getAnnotation(annotClass);
				resultMap.put(jsonGetter.jsonKey(), m);
			}
		}
		
		return resultMap;

	}

	/**
	 * Returns null for a null object. Every failure, including the missing-annotation one, leaves
	 * as a JsonMappingException wrapping its cause.
	 */
	public JSONObject toJson(Object obj) throws JsonMappingException {
		if (obj == null) {
			return null;
		}
		try {
			Class clazz = obj.getClass();
			if (!clazz.isAnnotationPresent(typeAnnotation)) {
				throw new JsonMappingException("Annotation is not present for the class " + clazz.getName());
			}
			
			JSONObject json = new JSONObject();
		
	        HashMap methods = getAnnotatedMethods(clazz, getterAnnotation);
	        for (Object keyObj : methods.keySet()) {
	        	String key = (String) keyObj;
	        	Method method = (Method) methods.get(key);
	        	
	        	Class returnType = method.getReturnType();
	        	String returnTypeSimpleName= returnType.getSimpleName();
	        	
	        	Object methodReturnValue = method.invoke(obj);
	        	// org.json's put removes the key for a null value, so a null String or boxed value
	        	// is left out of the output.
	        	if (isPrimitiveTypeName(returnTypeSimpleName)) {
	        		json.put(key, methodReturnValue);
	        	} else if (methodReturnValue != null && method.getReturnType().isArray()) {
	        		JSONArray jsonArray;
	        		// Example: the simple name "int[]" splits to "int", and "String[]" to
	        		// "String", so both take the wrapped path; arrays of other types are converted
	        		// element by element.
	        		if (isPrimitiveTypeName(returnTypeSimpleName.split("\\[\\]")[0])) {
	        			// A primitive array is stored as the single element of an outer array
	        			jsonArray = new JSONArray(Arrays.asList(methodReturnValue));
	        		} else {
	        			jsonArray = new JSONArray();
	        			for (Object element : (Object[]) methodReturnValue) {
	        				jsonArray.put(toJson(element));
	        			}	
	        		}
	        		json.put(key, jsonArray);
	        	} else {
	        		// A null nested object gives toJson(null) == null, so the key is omitted. A
	        		// nested class without JsonType makes the whole call fail.
	        		json.put(key, toJson(methodReturnValue));
	        	}
	        }
	        
			JSONObject mobiObject = new JSONObject();
			// Produces {jsonName: {key: value, ...}}, the one-key shape createFromJson expects.
			mobiObject.put(((JsonType) clazz.getAnnotation(typeAnnotation)).jsonName(), json);
			
			MobihelpUtils.logDebug(mobiObject.toString());
			return mobiObject;

		} catch (Exception e) {
			throw new JsonMappingException(e);
		}
	}
	
	public Object fromJsonString(String jsonString) throws JsonMappingException {
		return fromJsonObject(new ApiResponse(jsonString).getJson());
	}
	
	public Object fromJsonObject(JSONObject jsonObject) throws JsonMappingException {
		try {
			return createFromJson(jsonObject);
		} catch (Exception e) {
			throw new JsonMappingException(e);
		}
	}
	
	private Object createFromJson(JSONObject jsonObject) throws Exception {
		try {
			// Only the first key is read; any others are ignored. An empty object throws
			// NoSuchElementException here, which is not caught but is wrapped by fromJsonObject.
			// An unregistered name throws ClassNotFoundException, and the class needs an
			// accessible no-arg constructor.
			String typeKey = jsonObject.keys().next();
			JSONObject typeObject = jsonObject.getJSONObject(typeKey);
			Class clazz = JsonTypeRegistry.forJsonName(typeKey);
			Object obj = clazz.newInstance();
			populateObject(obj, typeObject);
			return obj;
		} catch (JSONException e) {
			// A JSONException, such as a value that is not an object, is only logged, and the
			// caller gets null.
			Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the same object it fills, so convertJsonArray can store the result straight into an
	 * array slot.
	 */
	private Object populateObject(Object obj, JSONObject jsonObject) throws Exception {
		Iterator keys = jsonObject.keys();
		HashMap getterMap = getAnnotatedMethods(obj.getClass(), getterAnnotation);
		HashMap setterMap = getAnnotatedMethods(obj.getClass(), setterAnnotation);
		while(keys.hasNext()) {
			Object keyObj = keys.next();
			String key = keyObj.toString();
			// A JSON null reaches the setter as null, not as the JSONObject.NULL marker.
			Object value = jsonObject.isNull(key) ? null : jsonObject.opt(key);
			if (value != null && value instanceof JSONObject) {
				// Nested objects must use the same one-key type wrapping; if their decode hits a
				// JSONException, the setter receives null.
				value = createFromJson((JSONObject) value);
			}
			Method getter = (Method) getterMap.get(key);
			Method setter = (Method) setterMap.get(key);
			invokeSetter(obj, getter, setter, value);
		}
		return obj;
	}
	
	/**
	 * The component type decides the path: listed type names unwrap the inner array written by
	 * toJson. Other types expect each element as {jsonName: {...}}, using the component type's own
	 * JsonType name and decoding without the registry.
	 */
	private Object convertJsonArray(Object value, Class clazz, boolean isPrimitiveType) throws Exception {
		JSONArray jsonArray = (JSONArray) value;
		JSONArray objArray = null;
		Object returnArray = null;
		try {
			if (isPrimitiveType) {
				// Primitive arrays arrive wrapped as the first element of an outer array
				objArray = (JSONArray)jsonArray.get(0);
				int length = objArray.length();
				returnArray = Array.newInstance(clazz,length);	
				for(int i=0;i<length;i++) {
			         Array.set(returnArray, i, objArray.get(i));
			     }
			} else {
				int length = jsonArray.length();
				returnArray = Array.newInstance(clazz,length);	
				for(int i=0;i<length;i++) {
					String typeKey = ((JsonType) clazz.getAnnotation(typeAnnotation)).jsonName();
					Object obj = clazz.newInstance();
					Array.set(returnArray, i, populateObject(obj, jsonArray.getJSONObject(i).getJSONObject(typeKey)));
				}
			}
			
		} catch (JSONException e) {
			// Returns what was built so far: null if the failure came before allocation, otherwise
			// an array whose later slots stay unset.
			Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
		} 
		return returnArray;
	}

	/**
	 * The getter is needed only to learn the target type. A JSONArray is converted only when that
	 * type is an array; otherwise it is passed to the setter unchanged. A number, parsed as Integer,
	 * Long or Double, is converted when that type is float, long or double, primitive or boxed.
	 */
	private void invokeSetter(Object obj, Method getter, Method setter, Object value) throws Exception {
		Object valueToBeInvoked = value;
		// A key needs both a getter and a setter with that key; otherwise its value is dropped
		// without error.
		if (getter != null && setter != null) {
			if (value instanceof JSONArray) {
				Class inType = getter.getReturnType();
				String methodTypeSimpleName= inType.getSimpleName();
				if (inType.isArray()) {
					valueToBeInvoked = convertJsonArray(value, inType.getComponentType(), isPrimitiveTypeName(methodTypeSimpleName.split("\\[\\]")[0]));
				}
			} else if (value instanceof Number) {
				// Example: a getter returning Float gives "float", so a JSON 3 parsed as Integer
				// becomes 3.0f. Int and Integer targets fall through unchanged.
				String typeName = getter.getReturnType().getSimpleName().toLowerCase(Locale.ENGLISH);
				if (typeName.equals("float")) {
					valueToBeInvoked = ((Number) value).floatValue();
				} else if (typeName.equals("long")) {
					valueToBeInvoked = ((Number) value).longValue();
				} else if (typeName.equals("double")) {
					valueToBeInvoked = ((Number) value).doubleValue();
				}
			}
			
			// A null value sent to a primitive parameter makes invoke throw
			// IllegalArgumentException, which fromJsonObject wraps.
			setter.invoke(obj, valueToBeInvoked);
		}
	}
}
