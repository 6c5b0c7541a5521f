package com.apple.eawt;

/**
 * This is a fake version of the MacOS class. It contains just
 * enough implementation to satisfy its callers.
 */
public class Application
{
    private static Application it;
    
    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static Application getApplication()
    {
	if (it == null)
	    {
		it = new Application();
	    }
	return it;
    }
    
    public void addApplicationListener(ApplicationListener l)
    {
	// a no-op.
    }
}
