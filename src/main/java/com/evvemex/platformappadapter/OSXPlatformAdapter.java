package com.evvemex.platformappadapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
* A Helper Class designed to register the Application object found in the
* com.apple.eawt package as a handler for ApplicationEvents.  Assuming the 
* system supports EAWT, this will register a set of listener hooks. Then,
* when an Application Menu item is selected, Apple's EAWT will notify this
* class, which will call the PlatformAdapterFrame's do* methods.
*/
public class OSXPlatformAdapter {
    
    /**
    * A reference to the PlatformAdapterFrame object.
    */
    private static PlatformAdapterFrame theAppFrame;
    /**
     * Only one adapter is ever built; later calls reuse it, and the cached reflection handles
     * below are also filled only once.
     */
    private static OSXPlatformAdapter theAdapter = null;
    
    /**
    * A reference to the Application object. This is used to access the methods
    * in com.apple.eawt.Application using Java Reflection.
    */
    private static Object appReflector;
    private static Class<?> appListenerClass;
    private static Method addListenerMethod;
    /**
    * Our constructor sets the reference to the PlatformAdapterFrame. Then, we create a
    * reference to the com.apple.eawt.Application class (if it exists) to call
    * methods in this set of libraries.
    *
    * @param theAppArg the PlatformAdapterFrame that contains
    *                  the handlers we would like to register.
    */
    public OSXPlatformAdapter (PlatformAdapterFrame theAppArg) 
    	throws Exception {
        Class<?> appClass;
        
        // Get a reference to the com.apple.eawt.Application class
        appClass = Class.forName("com.apple.eawt.Application");
        // This field is static, so a later constructor call replaces the frame that every handler
        // forwards to.
        theAppFrame = theAppArg;
       
       // Create an instance of the Application so that its non-static
       // methods can be called.
        if (null == appReflector) {
        	// The null arrays select and call the no-argument constructor.
        	appReflector = appClass.getConstructor((Class<?>[])null).newInstance((Object[])null);
        }
        
        // Load the ApplicationListener interface that the proxies implement.
        if (null == appListenerClass) {
        	appListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
        }
        
        // Look up Application.addApplicationListener(), used to register
        // the proxied ApplicationListener instances.
        if (null == addListenerMethod) {
        	addListenerMethod = appClass.getDeclaredMethod("addApplicationListener",appListenerClass);
        }
    }
    
    public static void registerOSXPlatformApplication(PlatformAdapterFrame theAppArg)
    	throws Exception {
    	if (null == theAdapter) {
    		theAdapter = new OSXPlatformAdapter(theAppArg);
    	}
    	// register runs on every call, even when the adapter is reused, so each call adds another
    	// full set of listeners.
    	theAdapter.register();
    }
    
    private void register() 
    		throws Exception {
        // Register one proxied ApplicationListener per handler, each delegating
        // to the matching do* method of the frame.
    	Class<?> handlerParams [] = {Object.class};
    	
		// Set handler for QUIT
		setHandler("handleQuit", "doQuit",handlerParams);
		
		// Set handler for ABOUT
		setHandler("handleAbout", "doAbout",handlerParams);
		// Enable the About menu
        appInvokeBoolean("setEnabledAboutMenu", true);
		
        // Set handler for PREFERENCES if it is present
        if (theAppFrame.hasPreferences()) {
        	setHandler("handlePreferences", "doPreferences",handlerParams);
        	// Enable the Preferences menu
			appInvokeBoolean("setEnabledPreferencesMenu", true);
        }
		
		// Set handler for OPEN APPLICATION
		setHandler("handleOpenApplication", "doOpenApplication",handlerParams);
		// Set handler for OPENFILE
		setHandler("handleOpenFile", "doOpenFile",handlerParams);
		// Set handler for PRINTFILE
		setHandler("handlePrintFile", "doPrintFile",handlerParams);
    }
    
    /**
     * Each proxy implements ApplicationListener but forwards only the one method named by
     * signature.
     */
    private void setHandler(String signature, String methodName, Class<?>[] paramTypes) 
    		throws Exception {
    	Method targetMethod = getAppMethod(methodName, paramTypes);
        
    	OSXEventAdapter adapter = new OSXEventAdapter(signature, theAppFrame, targetMethod);
        
    	Object proxy = Proxy.newProxyInstance(
                      OSXEventAdapter.class.getClassLoader(),
                      new Class[] { appListenerClass },
                      adapter);
        addListenerMethod.invoke(appReflector,proxy);
    }
    
    /**
     * Lookup covers the frame's class and then its direct superclass only. For SerialTerm's
     * AppFrame, doAbout is found on AppFrame and doQuit on PlatformAdapterFrame. If neither
     * declares the method, NoSuchMethodException aborts the whole registration.
     */
    private Method getAppMethod(String methodName, Class<?> paramTypes[]) 
    		throws Exception {
    	Method targetMethod;

    	try {
    		targetMethod = theAppFrame.getClass().getDeclaredMethod(methodName,paramTypes);
     } catch (NoSuchMethodException ex) {
     	targetMethod = null;
     }
     
     if (null == targetMethod) {
     	targetMethod = theAppFrame.getClass().getSuperclass().getDeclaredMethod(methodName,paramTypes);
     }
     return targetMethod;
    }
    
    private void appInvokeBoolean(String methodName, boolean b) 
    		throws Exception {
    	
    	try {
    		// getDeclaredMethod only sees methods declared on the exact runtime class of
    		// appReflector.
    		Method setEnableMethod = appReflector.getClass().getDeclaredMethod(methodName, boolean.class);
    		setEnableMethod.invoke(appReflector, b);
    	} catch (Exception ex) {
    		String msg = ex.getMessage();
    		Throwable throwable = ex.getCause();
    		String errmsg = "OSXPlatformAdapter could not access '" + methodName + "': " + msg;
    		// The exception is rethrown with the method name, keeping the original cause.
    		throw new Exception(errmsg, throwable);
    	}
    }
    
	public class OSXEventAdapter implements java.lang.reflect.InvocationHandler
	{
		protected Object targetObject;
		protected Method targetMethod;
		protected String proxySignature;

		protected OSXEventAdapter(String s, Object obj, Method m)
		{
			proxySignature = s;
			targetObject = obj;
			targetMethod = m;
		}

		// --------------------------------------------------------------------------------
		// INTERNAL INVOCATION MAGIC THAT MAKES IT ALL HAPPEN
		// --------------------------------------------------------------------------------

		protected boolean callTarget(Object appleEvent) 
							throws InvocationTargetException, IllegalAccessException
		{
			// A null result counts as handled. Any other result is parsed from its text, so only
			// "true", ignoring case, yields true.
			Object result = targetMethod.invoke(targetObject, appleEvent);

			if (result == null)
				return true;
			return Boolean.valueOf(result.toString()).booleanValue();
		}

		// --------------------------------------------------------------------------------
		// INVOCATION HANDLER
		// --------------------------------------------------------------------------------

		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
		{
			// Only the listener method this adapter was created for is forwarded
			if (isCorrectMethod(method, args)) {
				boolean handled = callTarget(args[0]);
				setApplicationEventHandled(args[0], handled);
			}

			// Every call on the proxy returns null, including calls it does not forward.
			return null;
		}

		protected boolean isCorrectMethod(Method method, Object[] args)
		{
			// The name test runs before args.length, so a no-argument call such as toString never
			// dereferences its null args array.
			return ((targetMethod != null) && (proxySignature.equals(method.getName())) && (args.length == 1));
		}

		// --------------------------------------------------------------------------------
		// CALL THROUGH TO com.apple.eawt.ApplicationEvent
		// --------------------------------------------------------------------------------

		protected void setApplicationEventHandled(Object event, boolean value)
		{
			if (event != null)
			{
				try
				{
					// setHandled(boolean) is looked up on the event's exact class. A failure is
					// logged, not rethrown, so the listener call still completes.
					Method setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class[] { Boolean.TYPE });
					setHandledMethod.invoke(event, Boolean.valueOf(value));
				}
				catch (Exception ex)
				{
					System.err.println("OSXEventAdapter was unable to handle an ApplicationEvent: " + event);
					ex.printStackTrace();
				}
			}
		}
	}
}
