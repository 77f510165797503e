/*
 * Keeps one process-wide PageACIContorller in a static field: the init method stores it, the
 * getter returns it, and the getter returns null until init runs.
 */
package tcc.webfw.access;

public class PageACICollerllerFactory
{
    private static PageACIContorller _instance = null;


    public static void initPageACICollerllerFactory(PageACIContorller instance)
    {
        _instance = instance;
    }


    public static PageACIContorller getPageACIContorller()
    {
        return _instance;
    }
}
