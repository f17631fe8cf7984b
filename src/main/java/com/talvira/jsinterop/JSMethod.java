package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents a method in the namespace of the applet.
 * 
 * This only need be applied when a method name cannot be used
 * in the namespace.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod
{
	/**
	 * The name of the method (and therefore the function). Without
	 * this annotation, the Java name is used.
	 * 
	 * @return the name of the method.
	 */
	String name() default "";
	
	/**
	 * Whether to treat the result of a function call as asynchronous.
	 * Default is false - i.e. return what is returned;
	 * 
	 * @return whether the function is asynchronous
	 */
	boolean async() default false;
	
	/**
	 * The callback value. This will determine how to proceed in the case
	 * of JavaScript callbacks that report 'ok'. false means 'stop callback',
	 * true means 'continue callback'.
	 * 
	 * @return the return value of ok_callbacks.
	 */
	boolean cbValue() default true;
}
