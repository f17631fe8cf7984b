package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The namespace in which to look for a function. Although Java
 * supplies the package of an interface, that will rarely map
 * directly to the Javascript package layout. This annotation 
 * can be applied to an interface to specify
 * the JSNamespace to use.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSNamespace 
{
	/**
	 * The namespace to use.
	 * 
	 * @return the namespace to use.
	 */
	String value();
}
