package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type of the error object to be deserialised.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSErrorType
{
	/**
	 * The type of the error class.
	 * 
	 * @return the type of the error class.
	 */
	Class<?> value();
}
