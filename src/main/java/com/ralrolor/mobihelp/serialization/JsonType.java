package com.ralrolor.mobihelp.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation element {@code jsonName} denotes the 
 * name of the type expected from the json server/client.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonType {
	/**
	 * Used as the registry key and as the outer wrapper key, so it should be unique among
	 * registered types.
	 */
	String jsonName();
}
