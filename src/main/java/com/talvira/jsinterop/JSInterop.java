package com.talvira.jsinterop;

import java.applet.Applet;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import netscape.javascript.JSObject;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class that sets up the communication between the applets JavaScript
 * namespace and the outside JavaScript world. 
 * 
 * The applet JavaScript namespace is where our Java methods live. The 
 * outside JavaScript namespace is the page in which the actual applet is
 * embedded.
 */
public class JSInterop implements InvocationHandler
{	
    /** The callback endpoint. */
    private static final String CALLBACK_ENDPOINT = "MFWAInteropCBEndpoint";

    /** The error callback endpoint. */
    private static final String ERROR_ENDPOINT = "MFWAInteropCBErrorEndpoint";

    /** The call endpoint. */
    private static final String CALL_ENDPOINT = "MFWAInteropCallEndpoint";

    /** The javascript object used for the call endpoint. */
	private JSObject jso;
	
	/** The executor to use for JavaScript calls. */
	private Executor jsExecutor;
	
	/** The executor to use for Java callbacks. */
	private Executor javaExecutor;
	
	/** The enpoint for incoming method calls. */
	private Object endpoint;
	
	/** A map of method names to Java methods. */
	private Map<String, Method> methods;
	
	/** The error reporter to use. */
	private ErrorReporter errorReporter;
	
	/**
	 * Moves work from the JavaScript thread onto jsExecutor, so the browser thread never runs
	 * endpoint code itself.
	 */
	private Thread jsDetacher;
	/**
	 * Unbounded, so add() from the JavaScript thread never refuses a call that comes before the
	 * previous runnable has been taken.
	 */
	private BlockingQueue<Runnable> jsDetachee;
	
	/**
	 * Counter to number callbacks so they can be registered in a map. 
	 */
	private static AtomicInteger m_callbackCounter = new AtomicInteger(1);
	
	/**
	 * A map used to retrieve callbacks added to the 'callback' namespace. Most of
	 * the time, there will only be one, as a Callback request blocks until a callback
	 * is returned. However, some calls may return multiple callbacks over time.  
	 */
	private static Map<Integer, JavaScriptCallbacks> m_callbacks = 
		Collections.synchronizedMap(new HashMap<Integer, JavaScriptCallbacks>());
	
	/**
	 * Creates a new instance of the JavaScript-Java interop
	 * 
	 * @param applet to use to explore the JavaScript DOM
	 * @param errorReporter the error reporter to use for giving messages back
	 * @param endpoint the endpoint for incoming calls. This will have a map
	 * 				   of all its method names
	 */
	public JSInterop(final Applet applet, ErrorReporter errorReporter, Object endpoint)
	{			
		this.endpoint = endpoint;
		this.errorReporter = errorReporter;
		
		// Get the browser window object
		jso = JSObject.getWindow(applet);
		
		// Executors to use
		jsExecutor = Executors.newCachedThreadPool();
		// Outgoing calls run one at a time in submission order. An async call holds this thread
		// until one of its callbacks fills the result queue.
		javaExecutor = Executors.newSingleThreadExecutor();

		// Build a list of all the methods and their names
		methods = new HashMap<String, Method>();
		// Keyed by name only, so overloaded endpoint methods collapse into one entry and the
		// survivor depends on getMethods order.
		for (Method m : endpoint.getClass().getMethods())
			methods.put(m.getName(), m);
		
		// Hands work queued from the JavaScript thread over to the JavaScript executor
		jsDetachee = new LinkedBlockingQueue<Runnable>();
		jsDetacher = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs forever; interrupts are printed and ignored. This thread is not a daemon,
				// so it keeps the JVM alive.
				while (true) {
					try { jsExecutor.execute(jsDetachee.take()); } 
		    		catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		});
		jsDetacher.start();
	}
	
	/**
	 * Invokes a registered callback from JavaScript and waits for its result.
	 * 
	 * The callback itself runs on a separate thread.
	 * 
	 * @param szCallbackIndex the index of the registered callbacks
	 * @param szCallbackType the type of callback to call
	 * @param jsonArgs the value to pass to the callback
	 * @return the result of the callback, or false if it failed
	 */
	public boolean invokeCallback(final String szCallbackIndex, final String szCallbackType, final String jsonArgs) {
		final int callbackIndex = Integer.valueOf(szCallbackIndex);
		// Null once call() has finished and removed the index. The runnable then fails and the
		// result is false.
		final JavaScriptCallbacks callbacks = m_callbacks.get(callbackIndex);
		
		final BlockingQueue<Object> asyncResult = new ArrayBlockingQueue<Object>(1);
		
		// JavaScript-Java co-operation wrapped in a runnable so it will run
		// on a different thread than the JavaScript thread. This is because
		// certain methods that block do not have to happen on the JavaScript
		// thread - some will deadlock!
		jsDetachee.add(new Runnable() {
			
    		@Override
    		public void run() {
    		    	
    			try {
    					int callbackType = Integer.valueOf(szCallbackType);
    					boolean result = callbacks.callback(callbackType, jsonArgs);
    					asyncResult.put(result);
    					
    			} catch (Exception e) {
					// Guards against a second put if the failure happened after the result was
					// stored.
					if (asyncResult.isEmpty())
    					try { asyncResult.put(false); }
    					catch (InterruptedException e1) { e1.printStackTrace(); }
    					reportError(e);
    			}
    			
    		} // run()	    		
		}); // Runnable().run
		
		boolean result = false;
		// The JavaScript thread blocks here until the runnable answers. An interrupt returns
		// false.
		try { result = (Boolean)asyncResult.take(); } 
		catch (InterruptedException e) {}
		
		return result;
	}
	
	/**
	 * Invokes a method on the endpoint on behalf of JavaScript.
	 * 
	 * The method runs on a separate thread; its result is passed back
	 * through the callback endpoints.
	 * 
	 * @param methodName the name of the endpoint method
	 * @param callbackId the id of the JavaScript callback
	 * @param jsonArgs a JSON array of JSON strings, one per argument
	 */
	public void invoke(final String methodName, final String callbackId, final String jsonArgs) {
		
		// JavaScript-Java co-operation wrapped in a runnable so it will run
		// on a different thread than the JavaScript thread. This is because
		// certain methods that block do not have to happen on the JavaScript
		// thread - some will deadlock!
		jsDetachee.add(new Runnable()
		{
    		@Override
			public void run() {
    			
    			ObjectMapper om = new ObjectMapper();
    			// Access modifiers are not overridden, and unknown JSON properties are ignored.
    			om.configure(org.codehaus.jackson.map.SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
    			om.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
    			om.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			
    			// Find method or complain
    			Method method = methods.get(methodName);
    			// Answered through the error endpoint, so the JavaScript caller is not left waiting.
    			if (method == null) {
    				errorCallback(callbackId, om, new NullPointerException("Method: '" + methodName + "' not found."));
    				return;
    			}
    			
    			// Populate arguments or complain
    			ArrayList<Object> parameters = new ArrayList<Object>();
    			try {
    				// Work out the arguments
    				// The return value is an array of json strings
    				// that need to be individually parsed
    				String args[] = om.readValue(jsonArgs, String[].class);
    				
    				// Try to map the supplied json to the method parameters
    				Class<?>[] parameterTypes = method.getParameterTypes();
    				for (int i = 0; i < args.length; ++i) {
    					
    					// Parse each parameter
    					Class<?> parameterType = parameterTypes[i];
    					parameters.add(om.readValue(args[i], parameterType));
    				}
    				
    			} catch (Exception e) {
    				// Arguments that do not parse, or more than the method takes, are answered as an
    				// error instead of calling the method with part of them.
    				errorCallback(callbackId, om, e);
    				return;
    			}
    			
    			// Invoke method and get return value
    			// returnValue will be null if the method returned void
    			Object returnValue;
    			StringWriter writer = new StringWriter();
				try {
					// A void method returns null, which is serialised as JSON null.
					returnValue = method.invoke(endpoint, parameters.toArray());
				} catch (IllegalArgumentException e) {
					// Fewer arguments than the method takes.
					errorCallback(callbackId, om, e);
					return;
				} catch (IllegalAccessException e) {
					throw fatal(e);
				} catch (InvocationTargetException e) {
					
    				try {
    					
    					// The actual exception thrown we need to reflect to the
    					// JavaScript level, and we might have saved some additional parts
    					// to pass on into the existing MFWAError if we find one
    					MFWAError errorOld = tryGetMFWAError(e);
    					MFWAError error = null;
    					if (errorOld == null)
    						error = new MFWAError(e.getCause());
    					else
    						error = new MFWAError(errorOld, e.getCause());
    					
						om.writeValue(writer, error);
					} catch (Exception e1) {
						throw fatal(e1);
					}
    				
    				// Report error and then exit.
    				errorCallback(callbackId, writer.toString());
    				
    				// Only the error endpoint is called; the success endpoint is skipped.
    				return;
				}
				
				// Serialise return value
				try {
					om.writeValue(writer, returnValue);
				} catch (Exception e) {
					throw fatal(e);
				}

				// Let JavaScript know we are done			
				callback(callbackId, writer.toString());
    		} // run()	    		
		}); // Runnable().run
	}
	
	/**
	 * Takes a class with annotations, uses them to determine the target of
	 * the dynamic proxy object, furnishes it and returns that.
	 * @param iproxy the interface to map onto JavaScript
	 * @return the JavaScript proxy object
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProxy(Class<T> iproxy) {
		// Uses a single interface, which the proxy invoke relies on through getInterfaces()[0].
		return (T)Proxy.newProxyInstance(iproxy.getClassLoader(), new Class<?>[] { iproxy }, this);
	}
	
	/**
	 * InvocationHandler.invoke
	 * 
	 * This function does two things:
	 * 1) Use the original interface on which the dynamic proxy was
	 *    created to determine namespace and function names
	 * 2) Use the arguments the system provides to serialise objects
	 *    into JSON
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Get the namespace from the interface
		Class<?> iface = proxy.getClass().getInterfaces()[0];
		// Without @JSNamespace the fully qualified interface name is the namespace.
		JSNamespace namespaceAnnotation = iface.getAnnotation(JSNamespace.class);
		String namespace;
		if (namespaceAnnotation != null)
			namespace = namespaceAnnotation.value();
		else
			namespace = iface.getName();
		
		// Get the method or use its Java-given name
		JSMethod methodAnnotation = method.getAnnotation(JSMethod.class);
		String methodName;
		boolean async;
		boolean callbackValue;
		// An annotation that leaves name() at its empty default keeps the Java name.
		if (methodAnnotation != null)
		{
			methodName = methodAnnotation.name().isEmpty() ? method.getName() : methodAnnotation.name();
			async = methodAnnotation.async();
			callbackValue = methodAnnotation.cbValue();
		}
		else
		{
			methodName = method.getName();
			// Unannotated methods are synchronous and let OK callbacks continue.
			async = false;
			callbackValue = true;
		}
		
		// Get any error type information
		Class<?> errorType = null;
		JSErrorType errorAnnotation = method.getAnnotation(JSErrorType.class);
		if (errorAnnotation != null)
			errorType = errorAnnotation.value(); 
		
		// All the plumbing is above this line. Firstly, we get the values
		// of the things we need to make a call.
		
		MFUtilities.println("Calling " + methodName);
		Future<Object> future = call(namespace + "." + methodName, async, callbackValue, errorType, args);
		
		// Below this line we call now, and get the result
		Object value;
		try {
			// Waits 10 seconds, logs a possible timeout, then waits without limit.
			value = future.get(10, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			System.err.printf("Possible timeout on %s.%s\n", namespace, methodName);
			value = future.get();			
		}
		
		// Resolve
		MFUtilities.println(value);
		// Failures come back as values, not as an ExecutionException. They include JSError,
		// JSException and call()'s RuntimeException.
		if (value instanceof Exception) {
			MFUtilities.println("Error");
			throw (Exception)value;
		}
		
		// The call above returns null if the expected return value is
		// void (null works here as primitive void has no value)
		if (method.getReturnType().equals(void.class))
			return null;
		
		// Otherwise, deserialise the result into the requested form
		ObjectMapper om = new ObjectMapper();
		om.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		om.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		om.configure(org.codehaus.jackson.map.SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		// The value must be a JSON string, which is deserialised into the declared return type.
		return om.readValue((String)value, method.getReturnType());
	}
	
	/**
	 * Given a function name, call a function in the JavaScript namespace (e.g. 
	 * MF.MFDirectory.Read) with any number of parameters passed as a JSON 
	 * string, and wait asynchronously for the result.
	 * @param methodName the function to call in the JavaScript namespace
	 * @param params the parameters to pass to the function
	 * @return the return value from the function
	 */
	public Future<Object> call(final String methodName, final boolean async, boolean callbackValue, final Class<?> errorType, final Object... params) 
	{
		System.out.printf("Calling %s\n", methodName);
				
		// JavaScript-Java co-operation wrapped in a runnable so it will run
		// on a different thread than the JavaScript thread. This is because
		// certain methods that block do not have to happen on the JavaScript
		// thread - some will deadlock!
		FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>()
		{
		    @Override
			public Object call() throws Exception {
				
		    	try {
					// Used throughout to transform JSON / Java objects
		    		ObjectMapper jsonMapper = new ObjectMapper();
		    		jsonMapper.configure(org.codehaus.jackson.map.SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		    		jsonMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		    		jsonMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		    		StringWriter writer = new StringWriter();
		    		jsonMapper.writeValue(writer, params);
		    		System.out.printf("Executing call %s(%s)\n", methodName, writer.toString());
		    		
		        	// Parameters to Javascript method
		        	ArrayList<Object> paramList = new ArrayList<Object>();
		        	// Arguments to the call endpoint, in order: function name, JSON array of
		        	// parameters, callback index and the async flag (1 or 0).
		        	paramList.add(methodName);
		        	paramList.add(writer.toString());
		        	
		        	final BlockingQueue<Object> asyncResult = new ArrayBlockingQueue<Object>(1);
		        	
		        	CallbackWrapper okCallback = null, errorCallback = null;
		        	int callbacksDefined = 0;
		        	if (async) {
		            	okCallback = new CallbackWrapper(new JSCallback() {
    						@Override
    						public boolean callback(Object value) {
    			    			MFUtilities.println("Success callback: ", value);
    							// The queue holds one item. A second result before take() makes
    							// add throw.
    							asyncResult.add(value);
    							return callbackValue;
    						}	
    					});
		            	errorCallback = new CallbackWrapper(new JSCallback() {
    						@Override
    						public boolean callback(Object error) {
    			    			MFUtilities.println("Error callback: ", error);
    							// A JSError wrapping the error deserialised as errorType, or as plain
    							// JSON values without one. If that fails, the parse exception itself is
    							// queued.
    							try { asyncResult.add(new JSError(jsonMapper.readValue(error.toString(), (Class<?>) (errorType != null ? errorType : Object.class)))); }
    							catch (Exception e) { asyncResult.add(e); }
    							return false;
    						}
    					});
		            	callbacksDefined = 1;
		        	} else {	        		
		            	okCallback = null;
		            	errorCallback = null;
		            	callbacksDefined = 0;
		        	}

		        	CallbackWrapper fatalCallback = null;

		        	// Registered even for synchronous calls, so JavaScript exceptions raised
		        	// during jso.call reach the poll below.
		        	fatalCallback = new CallbackWrapper(new JSCallback() {
						@Override
						public boolean callback(Object exception) {
			    			MFUtilities.println("Exception callback: " + exception.toString());
							asyncResult.add(JSException.construct(exception));
							return false;
						}	
					});

		        	JavaScriptCallbacks callbacks = 
		        		new JavaScriptCallbacks(okCallback, errorCallback, fatalCallback);
		        	   
		        	// Add the callback reference to the map
		        	int callbackIndex = m_callbackCounter.getAndIncrement();
		        	paramList.add(String.valueOf(callbackIndex));
		        	paramList.add(String.valueOf(callbacksDefined));
		        	try {
		        		m_callbacks.put(callbackIndex, callbacks);
		        		
		        		// Runs on the JavaScript side. For synchronous calls its return value is
		        		// the result.
		        		Object value = jso.call(CALL_ENDPOINT, paramList.toArray());
		        		if (async)
		        			value = asyncResult.take();
		        		else {
		        			// In synchronous mode, a queued fatal exception replaces the returned
		        			// value.
		        			Object error = asyncResult.poll();
		        			if (error != null)
		        				value = error;
		        		}
		        		
		        		System.out.printf("Return value: '%s'\n", value);
		        		return value;
		        	}
		        	finally {
		        		// Removed even on failure. Later callbacks with this index then get false
		        		// from invokeCallback.
		        		m_callbacks.remove(callbackIndex);
		        	}
		        	
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	// Returned rather than thrown, so future.get() yields it as a value.
			    	return new RuntimeException(e);
			    }
		    }
		});
		javaExecutor.execute(future);
		return future;	
	}

	
	/**
	 * Given a function name, call a function in the JavaScript namespace (e.g. 
	 * MF.MFDirectory.Read) with any number of parameters passed as a JSON 
	 * string, and wait asynchronously for the result.
	 * @param methodName the function to call in the JavaScript namespace
	 * @param params the parameters to pass to the function
	 * @return the return value from the function
	 */
	public Future<Object> callAsync(final String methodName, final Object... params) 
	{
		System.out.printf("Calling %s\n", methodName);
				
		// JavaScript-Java co-operation wrapped in a runnable so it will run
		// on a different thread than the JavaScript thread. This is because
		// certain methods that block do not have to happen on the JavaScript
		// thread - some will deadlock!
		FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
		    @Override
			public Object call() throws Exception {
		    	try {
		    		ObjectMapper jsonMapper = new ObjectMapper();
		    		StringWriter writer = new StringWriter();
		    		jsonMapper.writeValue(writer, params);
		    		System.out.printf("Executing call %s(%s)\n", methodName, writer.toString());
		    		
		    		// No callbacks are registered and only the name and JSON parameters are
		    		// passed. Exceptions are rethrown, so future.get() throws ExecutionException.
		    		Object value = jso.call(CALL_ENDPOINT, new Object[] { methodName, writer.toString() }); 
		    		System.out.printf("Return value: '%s'\n", value);
		    		return value;
		    	} catch (Exception e) {
			    	e.printStackTrace();
			    	throw e;
			    }
			    
		    }
		});
		javaExecutor.execute(future);
		return future;	
	}
	
	/**
	 * Passes a return value back to JavaScript through the callback endpoint.
	 * @param callbackId the id of the JavaScript callback; empty means none
	 * @param returnValue value passed to the callback function
	 */
	protected void callback(final String callbackId, Object returnValue)
	{
		// An empty id means JavaScript expects no result.
		if (callbackId.equals(""))
			return;
		
		// Goes through the single-thread executor, so it queues behind any pending outgoing calls.
		Future<Object> future = call(CALLBACK_ENDPOINT, false, true, null, callbackId, returnValue);
				
		MFUtilities.println("Callback");
		try {			
			// Wait for the JavaScript callback endpoint to finish.
			Object value;
			try {
				value = future.get(10, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				System.err.printf("Possible timeout on callback\n");
				value = future.get();			
			} 
			MFUtilities.println(value);
			
			// Make sure the callback was executed
			MFUtilities.println(value);
			// call() returns failures as values, so they are reported here.
			if (value instanceof Exception) {
				reportError((Exception)value);
			}
		} catch (Exception e) {
			reportError(e);
		}
	}
	
	/**
	 * Passes an error back to JavaScript through the error callback endpoint.
	 * @param callbackId the id of the JavaScript callback; empty means none
	 * @param returnValue the serialised error passed to the callback function
	 */
	protected void errorCallback(final String callbackId, Object returnValue)
	{
		if (callbackId.equals(""))
			return;
		
		// Does not wait for the result, unlike callback().
		call(ERROR_ENDPOINT, false, true, null, callbackId, returnValue);
	}
	
	/**
	 * Passes an exception that kept the endpoint method from being called back to JavaScript, as
	 * MFWAError JSON through the error callback endpoint.
	 */
	private void errorCallback(final String callbackId, ObjectMapper om, Exception e)
	{
		e.printStackTrace();
		StringWriter writer = new StringWriter();
		try {
			om.writeValue(writer, new MFWAError(e));
		} catch (Exception e1) {
			throw fatal(e1);
		}
		errorCallback(callbackId, writer.toString());
	}
	
	/**
	 * Dealing with an exception in the Java world.
	 * 
	 * Prints the stack trace and wraps the exception in a runtime exception
	 * for the caller to throw.
	 * 
	 * @param e the exception
	 * @return the wrapping runtime exception
	 */
	public static RuntimeException fatal(Exception e) {
		// Callers must throw the returned exception themselves.
		e.printStackTrace();
		return new RuntimeException(e);
	}
	
	/**
	 * Reports an error through the error reporter.
	 * @param e the exception to report
	 */
	protected void reportError(Exception e) {
		errorReporter.report(e);
	}
	
	private MFWAError tryGetMFWAError(Throwable t) {
		MFWAError error = null;
		Throwable currentThrowable = t;
		// stop on a throwable that is its own cause
		while ((error == null) && (currentThrowable != null) && 
			   (currentThrowable != currentThrowable.getCause())) {
			
			if (currentThrowable instanceof MFWAErrorException) {
				MFWAErrorException mee = (MFWAErrorException)currentThrowable;
				// A message-only MFWAErrorException holds null here, so the search continues up
				// the chain.
				error = mee.getMFWAError();
			}
			
			currentThrowable = currentThrowable.getCause();
		}
		return error;
	}
	
}
