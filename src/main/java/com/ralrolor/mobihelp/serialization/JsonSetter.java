/*
 * Marks a setter with the JSON key whose value JsonMapper passes to it when decoding.
 */
package com.ralrolor.mobihelp.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSetter
{
	String jsonKey();
}
