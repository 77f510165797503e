/*
 * Caches parsed page templates and XSL pages per language, loading them through loader classes
 * named by properties. initialize() must run first: it gives the page cache one map per configured
 * language directory, creates and initializes both loaders, and reads the cache lifetime. getPage
 * with a locale and includePage try the requested language and then the default language, each
 * through getPage(name, PagePref). That method serves a cached wrapper until it expires, then asks
 * the loader for a timestamp and rebuilds only when the source is newer. XSL pages take the same
 * path through a separate soft-reference cache under a read-write lock, and both caches share the
 * static _cacheTimeout, which propertyChanged keeps current.
 */
package tcc.webfw.page;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.None;
import tcc.utils.concurrent.ReadWriteLock;
import tcc.utils.concurrent.WriterPreferenceReadWriteLock;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.webfw.request.RequestManager;

/**
 * Only the static _instance is ever created here; it is what gets registered for changes to the
 * cache-lifetime property.
 */
public class PageManager implements PropertyListener
{
	public final static String LOADER_CLASS = "PageManager.PageLoader.class";
	/**
	 * Lifetime in seconds (wrappers multiply it by 1000); at 0 an entry goes stale once the clock
	 * passes its creation millisecond, so nearly every later lookup costs a timestamp check.
	 */
	public final static String TIMESTAMP_CACHE_PROPERTY = "fw.pagemanager.timestamp.cache";
	public final static String DEFAULT_XSL_LOADER_CLASS = "WebMan.fw.page.XSLPageLoader";
	public final static String DEFAULT_LOADER_CLASS = "WebMan.fw.page.EJBPageLoader";
	
	/**
	 * Initialize the page manager.
	 * <ol>
	 * <li>Looks up LOADER_CLASS in the property, if not found, then DEFAULT_LOADER_CLASS is used.
	 * <li>Initialize the pageLoader.
	 * </ol>
	 */
	public static void initialize() throws Exception
	{
		// Locking critSect makes concurrent callers run setup once; initialized is set only after
		// both loaders init without throwing, so a failed setup is retried in full on the next
		// call.
		synchronized ( critSect )
		{
			if ( initialized )
			{
				return;
			}
			// The language list is only logged; only the directories feed the cache.
			String[] languages = PagePref.getSupportedLanguages();
			String[] uniqueDirs = PagePref.getLanguageDirs();
			
			for ( int i=0; i<languages.length; i++ )
				LogService.log( "PagePref supported language = "+languages[i] );
			for ( int i=0; i<uniqueDirs.length; i++ )
			{
				// Calling this again replaces that directory's map with an empty one, dropping its
				// cached pages.
				pageCache.addLanguageDir( uniqueDirs[i] );
				LogService.log( "PagePref template directory = "+uniqueDirs[i] );
			}
			String classname = PropertyManager.getString( LOADER_CLASS, DEFAULT_LOADER_CLASS );
			Class loaderClass = Class.forName( classname );
			LogService.log( "PageManager.initialize(): PageLoader=" + classname );
			// The class needs an accessible no-argument constructor; any failure here propagates
			// and leaves initialized false.
			pageLoader = (PageLoader)loaderClass.newInstance();
			pageLoader.init();

			Class xslLoaderClass = Class.forName( PropertyManager.getString( "PageManager.PageXSLLoader.class", DEFAULT_XSL_LOADER_CLASS ) );
			xslPageLoader = (XSLPageLoader)xslLoaderClass.newInstance();
			xslPageLoader.init();
			
			initialized = true;
			
			// Defaults to 0 seconds when the property is absent.
			_cacheTimeout = PropertyManager.getLong(TIMESTAMP_CACHE_PROPERTY,0);
			PropertyManager.addPropertyListener(_instance, TIMESTAMP_CACHE_PROPERTY);
		}
	}

	public void propertyChanged(String key, String value)
	{
		// A non-numeric value throws NumberFormatException and keeps the old lifetime; a new value
		// affects only wrappers created or refreshed afterwards, since expirations are fixed when
		// set.
		if(key.equals(TIMESTAMP_CACHE_PROPERTY))
			_cacheTimeout = Long.valueOf(value).longValue();
	}

	/**
	 * Returns the page of the specified name using the specified language
	 * preferences.
	 * 
	 * @param name
	 *            the name of the page.
	 * @param locale
	 *            the currently registered locale.
	 * @return The page for the specified name.
	 */
	public static Page getPage( String name, Locale locale, SessionObj session )
	{
		Page page = null;
		String lang = null;
		PagePref pagePref = null;
		String langDir = null;

		// A null locale skips the requested-language attempt and goes straight to the default
		// language.
		if ( locale != null )
		{
			lang = locale.toString();
		}
		
		if ( lang != null )
		{
			pagePref = new PagePref( lang );
			pagePref.setLanguageMapping( lang );
			langDir = pagePref.getLanguageDir();
			page = getPage( name, pagePref );
		}

		if ( page == null )
		{
			String def = PagePref.getDefaultLanguage();
			pagePref = new PagePref( def );
			// The mapping stays the requested language, so with locale "fr" and default "en" the
			// "en" page is looked up and cached in the "fr" map; with a null locale the mapping is
			// null and getLanguageMapping falls back to the default language.
			pagePref.setLanguageMapping( lang );
			// Collects each directory tried, comma separated, for the error message below.
			langDir = langDir == null ? "" : langDir + ", ";
			langDir += pagePref.getLanguageDir();
			page = getPage( name, pagePref );
		}
		if(page==null) {
			HttpServletRequest req = RequestManager.getRequest();	
			LogService.err( "PageManager Error > name/lang/from:" + name + "/" + langDir+"/"+ (req==null ? "" : req.getQueryString()) );
		}
		return page;
	}
	
	/**
	 * Returns the page of the specified name using the preferred language
	 * settings of the user associated with request.
	 * 
	 * @param name
	 *            the name of the page.
	 * @param session
	 *            the SessionObj associated with the current transaction.
	 * @return The page for the specified name.
	 */
	public static Page getPage( String name, SessionObj session )
	{
		// Locale choice is delegated to pageLang.
		return getPage( name, getCurrentLocale( session ), session );
	}


	/**
	 * Same two-step language fallback as getPage with a locale, but each PagePref carries the
	 * path, so the page is cached as "path/name"; a null lang skips straight to the default
	 * language.
	 */
	public static Page includePage( String name, String path, String lang )
	{
		Page page = null;
		String langDir = null;
		PagePref pagePref = null;
		
		if ( lang != null )
		{
			pagePref = new PagePref( lang );
			pagePref.setPath( path );
			pagePref.setLanguageMapping( lang );
			langDir = pagePref.getLanguageDir();
			page = getPage( name, pagePref );
		}

		if ( page == null )
		{
			String def = PagePref.getDefaultLanguage();
			pagePref = new PagePref( def );
			pagePref.setPath( path );
			pagePref.setLanguageMapping( lang );
			langDir = langDir == null ? "" : langDir + ", ";
			langDir = langDir + pagePref.getLanguageDir();
			page = getPage( name, pagePref );
		}
		if(page==null) {
			HttpServletRequest req = RequestManager.getRequest();	
			LogService.err( "PageManager: Error include page " + name + " (" + langDir + ") in " + (req==null ? "" : req.getQueryString()) );
		}
		return page;
	}
	

	public static Page getPage( String name, PagePref pagePref )
	{
		// A null or blank name returns null without touching the cache or the loader.
		if( name==null || name.trim().length()==0 )
			return null;

		PageWrapper pageWrapper = pageCache.get( name, pagePref );
		if ( pageWrapper != null && !pageWrapper.isExpired() )
		{
			return pageWrapper.page;
		}
		if ( pageWrapper != null )
		{
			// An expired entry whose source is no newer gets its expiration pushed forward by
			// _cacheTimeout and is stored again under the same key.
			boolean needReload = checkTimestamp( pageWrapper.page, name, pagePref );
			if ( !needReload )
			{
				pageWrapper.setNewTimestamp(_cacheTimeout);
				pageCache.add( name, pagePref, pageWrapper );
				return pageWrapper.page;
			}
		}

		// Reached when there is no entry, or when the loader reports a newer source.
		Page page = buildPage( name, pagePref );
		String pagepath = pagePref.getPath();
		// When a page fails to build under a path, it is retried without the path; the path is
		// restored before caching, so the pathless page is stored under "path/name".
		if(None.isNonBlank(pagepath) && page == null )
		{
			pagePref.setPath(null);
			page = buildPage( name, pagePref );
			pagePref.setPath(pagepath); // restore path
		}
		// Failed builds are not cached, so each request for a missing page calls the loader again.
		if ( page == null )
		{
			return null;
		}
		pageWrapper = new PageWrapper( page, _cacheTimeout);
		pageCache.add( name, pagePref, pageWrapper );
		return pageWrapper.page;
	}

	
	/**
	 * Same flow as getPage(name, PagePref), except that only a null name is rejected, and cache
	 * errors are printed rather than propagated: a failed read acts as a miss and a failed add
	 * still returns the built page.
	 */
	public static XSLPage getXSLPage( String name, PagePref pagePref )
	{
		if ( name == null )
		{
			return null;
		}

		XSLWrapper xslWrapper = null;
		try
		{
			xslWrapper = xslCache.get( name, pagePref );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		if ( xslWrapper != null && !xslWrapper.isExpired() )
		{
			return xslWrapper.xslPage;
		}
		if ( xslWrapper != null )
		{
			boolean needReload = checkXSLTimestamp( xslWrapper.xslPage, name, pagePref );
			if ( !needReload )
			{
				try
				{
					xslWrapper.setNewTimestamp(_cacheTimeout);
					xslCache.add( name, pagePref, xslWrapper );
					return xslWrapper.xslPage;
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		XSLPage xslPage = buildXSLPage( name, pagePref );
		if ( xslPage == null )
		{
			LogService.err( "PageManager: Error building XSL page " + name + " (" + pagePref.getLanguageDir() + ")" );
			return null;
		}
		try
		{
			xslWrapper = new XSLWrapper( xslPage, _cacheTimeout);
			xslCache.add( name, pagePref, xslWrapper );
			return xslWrapper.xslPage;
		}
		catch ( Exception e )
		{
			// not cached, but built
			e.printStackTrace();
			return xslPage;
		}
	}


	/**
	 * Returns raw template text without caching or parsing; with a null session only the default
	 * language is tried, and no language mapping is set.
	 */
	public static String loadPage( String name, SessionObj session )
	{
		String lang = null;
		PagePref pagePref = null;
		String pageContent = null;
		if ( session != null )
		{
			Locale locale = getCurrentLocale( session );
			lang = locale.toString();
		}
		if ( lang != null )
		{
			pagePref = new PagePref( lang );
			pageContent = loadPage( name, pagePref );
		}

		if ( pageContent == null )
		{
			lang = PagePref.getDefaultLanguage();
			pagePref = new PagePref( lang );
			pageContent = loadPage( name, pagePref );
		}
		return pageContent;
	}


	public static String loadPage( String name, PagePref pagePref )
	{
		String content = null;
		try
		{
			// Any loader exception is logged and turned into null, the same result as a missing
			// page.
			content = pageLoader.loadPage( name, pagePref );
		}
		catch ( Exception e )
		{
			LogService.trace( pageLoader, "loadPage()", e, "Cannot load page." );
			return null;
		}
		return content;
	}


	/**
	 * Returns true when the loader has no timestamp, the page has none, or the page's is older
	 * (page 1000 ms, loader 2000 ms gives true); a missing or throwing loader gives false, so the
	 * cached page is kept and its expiration extended.
	 */
	public static boolean checkTimestamp( Page page, String name, PagePref pagePref )
	{
		boolean needReload = false;

		if ( pageLoader == null )
		{
			LogService.err( "PageManager(checkTimestamp): PageLoader not loaded." );
			return false;
		}

		Timestamp timestamp = null;
		Timestamp curTimestamp = page.getTimestamp();
		try
		{
			timestamp = pageLoader.getTimestamp( name, pagePref );
		}
		catch ( Exception e )
		{
			LogService.trace( pageLoader, "getTimestamp()", e, "Cannot get timestamp." );
			return false;
		}
		if ( timestamp == null || curTimestamp == null || curTimestamp.before( timestamp ) )
		{
			needReload = true;
		}
		return needReload;
	}


	/**
	 * Loads the template text, parses it, and stamps the page with the loader's timestamp for
	 * later checkTimestamp comparisons.
	 */
	protected static Page buildPage( String name, PagePref pagePref )
	{
		if ( pageLoader == null )
		{
			LogService.err( "PageManager(buildPage): PageLoader not loaded." );
			return null;
		}
		String pageTmplStr = null;
		try
		{
			pageTmplStr = pageLoader.loadPage( name, pagePref );
		}
		catch ( Exception e )
		{
			if ( name != null )
			{
				LogService.err( "PageManager(loadPage): Cannot load page - " + name );
			}
			return null;
		}

		Page page = PageParser.parseTemplate( name, pageTmplStr );
		try
		{
			page.setTimestamp( pageLoader.getTimestamp( name, pagePref ) );
		}
		catch ( NullPointerException ne )
		{
			return null;
		}
		catch ( Exception e )
		{
			LogService.trace( pageLoader, "getTimestamp()", e, "Cannot get timestamp." );
			return null;
		}
		return page;
	}


	/**
	 * The XSL loader builds the XSLPage itself; a null page returns before the timestamp is
	 * fetched, and any exception gives null.
	 */
	protected static XSLPage buildXSLPage( String name, PagePref pagePref )
	{
		if ( xslPageLoader == null )
		{
			LogService.err( "PageManager(buildXSLPage): PageLoader not loaded." );
			return null;
		}

		XSLPage xslPage = null;
		try
		{
			xslPage = xslPageLoader.loadXSLPage( name, pagePref );
			if ( xslPage == null )
			{
				return null;
			}
			xslPage.setTimestamp( xslPageLoader.getTimestamp( name, pagePref ) );
		}
		catch ( Exception e )
		{
			LogService.trace( e, "Cannot new XSLPage : " + name );
			return null;
		}
		return xslPage;
	}


	/**
	 * Raw XSL source, uncached; a failure is logged and yields null.
	 */
	public static String loadXSLPage( String name, PagePref pagePref )
	{
		if ( xslPageLoader == null )
		{
			LogService.err( "PageManager(loadXSLPage): PageLoader not loaded." );
			return null;
		}

		String xslSource = null;
		try
		{
			xslSource = xslPageLoader.loadPage( name, pagePref );
		}
		catch ( Exception e )
		{
			LogService.trace( e, "Cannot load XSLPage source : " + name );
		}
		return xslSource;
	}


	/**
	 * Same reload rule as checkTimestamp, using the XSL loader.
	 */
	public static boolean checkXSLTimestamp( XSLPage xslPage, String name, PagePref pagePref )
	{
		boolean needReload = false;

		if ( xslPageLoader == null )
		{
			LogService.err( "PageManager(checkTimestamp): PageLoader not loaded." );
			return false;
		}

		Timestamp timestamp = null;
		Timestamp curTimestamp = xslPage.getTimestamp();
		try
		{
			timestamp = xslPageLoader.getTimestamp( name, pagePref );
		}
		catch ( Exception e )
		{
			LogService.trace( xslPageLoader, "getTimestamp()", e, "Cannot get timestamp." );
			return false;
		}
		if ( timestamp == null || curTimestamp == null || curTimestamp.before( timestamp ) )
		{
			needReload = true;
		}
		return needReload;
	}


	/**
	 * Removes all instance of the specified page from any cache(s).
	 * 
	 * @param name
	 *            the name of the page to remove.
	 */
	public static void reloadPage( String name )
	{
		// Covers the plain name and every "path/name" key in all language maps; the XSL cache is
		// not touched.
		pageCache.remove( name );
	}


	//////////////////////////////////////////////////////////////////////////
	//inner classes

	static final class PageWrapper
	{
		/**
		 * Absolute time in milliseconds after which the wrapper counts as stale.
		 */
		long expiration;
		Page page;

		PageWrapper( Page page, long cacheTimeout )
		{
			this.page = page;
			// Seconds converted to milliseconds: a lifetime of 30 expires 30000 ms after creation.
			expiration = System.currentTimeMillis() + ( cacheTimeout * 1000 );
		}

		boolean isExpired()
		{
			long currentTime = System.currentTimeMillis();
			// Strictly greater, so the wrapper is still fresh in its exact expiration millisecond.
			boolean expired = currentTime > expiration;
			return expired;
		}

		void setNewTimestamp(long cacheTimeout)
		{
			expiration = System.currentTimeMillis() + ( cacheTimeout * 1000 );
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//static fields

	protected static PageCache pageCache = new PageCache();
	/**
	 * Null until initialize; buildPage and checkTimestamp check for that and return null or false.
	 */
	protected static PageLoader pageLoader = null;
	protected static Object critSect = new Object();
	protected static boolean initialized = false;
	
	/**
	 * Shared by both caches; read on each wrapper creation or refresh.
	 */
	public static long _cacheTimeout=0;
	protected static PageManager _instance = new PageManager();

	/**
	 * Two levels: language mapping to a Hashtable of page key to wrapper; the outer HashMap is
	 * written only by addLanguageDir during initialize.
	 */
	static class PageCache
	{
		private Map _dirMap = new HashMap();

		public void addLanguageDir( String languageDir )
		{
			_dirMap.put( languageDir, new Hashtable() );
		}


		public PageWrapper get( String name, PagePref pagePref )
		{
			String languageMapping = pagePref.getLanguageMapping();

			// A mapping with no registered directory gives a miss.
			Map map = (Map)_dirMap.get( languageMapping );
			if ( map != null )
			{
				return (PageWrapper)map.get( key( name, pagePref ) );
			}
			return null;
		}


		/**
		 * A page included from a path is kept apart from pages of the same name elsewhere, as
		 * "path/name".
		 */
		private static String key( String name, PagePref pagePref )
		{
			return pagePref.getPath() == null ? name : pagePref.getPath() + "/" + name;
		}


		public void add( String name, PagePref pagePref, PageWrapper pageWrapper )
		{
			String languageMapping = pagePref.getLanguageMapping();

			Map map = (Map)_dirMap.get( languageMapping );
			// With no map for the mapping, put throws and the exception is dropped, so the page is
			// returned to the caller but never cached.
			try {
				map.put( key( name, pagePref ), pageWrapper );
			}catch (Exception e) {
			}
		}


		public void remove( String name )
		{
			for ( Iterator it = _dirMap.values().iterator(); it.hasNext(); )
			{
				Map map = (Map)it.next();
				map.remove( name );
				for ( Iterator keys = map.keySet().iterator(); keys.hasNext(); )
				{
					// Catches every path-qualified copy: removing "menu" also drops "inc/menu" and
					// "a/b/menu".
					if ( ( (String)keys.next() ).endsWith( "/" + name ) )
					{
						keys.remove();
					}
				}
			}
		}
	}


	private static XSLCache xslCache = new XSLCache();
	/**
	 * Null until initialize; the XSL build, load and timestamp methods check for that.
	 */
	private static XSLPageLoader xslPageLoader = null;

	final static class XSLWrapper
	{
		XSLPage xslPage;
		long expiration;


		XSLWrapper( XSLPage xslPage, long cacheTimeout )
		{
			this.xslPage = xslPage;
			this.expiration = System.currentTimeMillis() + ( cacheTimeout * 1000 );
		}


		boolean isExpired()
		{
			long currentTime = System.currentTimeMillis();
			boolean expired = currentTime > expiration;
			return expired;
		}


		void setNewTimestamp(long cacheTimeout)
		{
			expiration = System.currentTimeMillis() + ( cacheTimeout * 1000 );
		}
	}



	/**
	 * Values are held through soft references so the garbage collector can drop XSL wrappers under
	 * memory pressure; cleared references land in _queue, and processQueue removes their map
	 * entries before each get and add.
	 */
	static class XSLCache
	{

		private static class SoftValue extends SoftReference
		{
			/**
			 * Kept so the map entry can still be found after the referent is cleared.
			 */
			private Object _key;


			private SoftValue( Object key, Object value, ReferenceQueue queue )
			{
				super( value, queue );
				this._key = key;
			}


			private static SoftValue create( Object key, Object value, ReferenceQueue queue )
			{
				// Gives null instead of a reference when either argument is null.
				if ( key == null || value == null )
				{
					return null;
				}
				else
				{
					return new SoftValue( key, value, queue );
				}
			}

		}

		private ReadWriteLock _rwLock;
		private Map _hashMap;
		private ReferenceQueue _queue;

		public XSLCache()
		{
			_rwLock = new WriterPreferenceReadWriteLock();
			_hashMap = new HashMap();
			_queue = new ReferenceQueue();
		}


		public XSLWrapper get( String name, PagePref pagePref ) throws Exception
		{
			String compositeKey = compositeKey( name, pagePref );
			try
			{
				// Purging takes the write lock, so every lookup briefly excludes other readers as
				// well.
				processQueue();
				XSLWrapper xslWrapper = null;
				SoftValue softValue = (SoftValue)read( compositeKey );
				if ( softValue != null )
				{
					// A reference cleared but not yet queued yields null, treated as a miss.
					xslWrapper = (XSLWrapper)softValue.get();
				}
				return xslWrapper;
			}
			catch ( InterruptedException ie )
			{
				// An interrupted lock wait is printed and treated as a miss.
				ie.printStackTrace();
				return null;
			}
		}


		public void add( String name, PagePref pagePref, XSLWrapper xslWrapper ) throws Exception
		{
			String compositeKey = compositeKey( name, pagePref );
			processQueue();

			SoftValue softValue = SoftValue.create( compositeKey, xslWrapper, _queue );
			// An interrupted lock wait propagates; getXSLPage then returns the built page
			// uncached.
			write( compositeKey, softValue );
		}


		/**
		 * Removes one entry under the write lock.
		 */
		public void staleStyleWrapper( String key, PagePref pagePref )
		{
			String compositeKey = compositeKey( key, pagePref );
			try
			{
				// An interrupted acquire returns before the try that releases the lock.
				_rwLock.writeLock().acquire();
			}
			catch ( InterruptedException ie )
			{
				ie.printStackTrace();
				return;
			}
			try
			{
				_hashMap.remove( compositeKey );
			}
			finally
			{
				_rwLock.writeLock().release();
			}

		}


		/**
		 * Name, mapping and path joined by "_", e.g. "menu_fr_null"; names containing "_" can
		 * collide with others.
		 */
		private static String compositeKey( String name, PagePref pagePref )
		{
			return name + "_" + pagePref.getLanguageMapping() + "_" + pagePref.getPath();
		}


		private void processQueue() throws InterruptedException
		{
			SoftValue softValue = null;

			_rwLock.writeLock().acquire();
			try
			{
				// poll never blocks; the loop drains everything queued so far.
				while ( ( softValue = (SoftValue)_queue.poll() ) != null )
				{
					_hashMap.remove( softValue._key );
				}
			}
			finally
			{
				_rwLock.writeLock().release();
			}
		}


		private Object read( Object key ) throws InterruptedException
		{
			Object obj = null;
			// Read locks are shared, so lookups run concurrently while no writer holds or waits
			// for the lock.
			_rwLock.readLock().acquire();

			try
			{
				obj = _hashMap.get( key );
			}
			finally
			{
				_rwLock.readLock().release();
			}
			return obj;
		}


		private void write( Object key, Object value ) throws InterruptedException
		{
			_rwLock.writeLock().acquire();
			try
			{
				_hashMap.put( key, value );
			}
			finally
			{
				_rwLock.writeLock().release();
			}
		}
	}
	
	/**
	 * Locale resolution for the session-based methods goes through this object.
	 */
	protected static PageLang pageLang = new DefaultPageLangImpl();

	/**
	 * Return the current locale class of the SessionObj.
	 * @param aSession
	 */
	protected static Locale getCurrentLocale(SessionObj aSession) 
	{ 
		return pageLang.getCurrentLocale(aSession);
	}

}
