/*
 * Marks a getter with the JSON key JsonMapper writes its value under and uses for decode typing.
 */
package com.ralrolor.mobihelp.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonGetter
{
	String jsonKey();
}
