/*
 * Derives a page prefix, "page" or "page.trigger", from request parameters, splits such a prefix
 * back into page and trigger, and stores per-page session values under "page.key".
 */
package tcc.webfw.page;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.session.SessionObj;

public class PagePrefixString
{
	/**
	 * Default key for setPageSuffix, giving session keys such as "pg.TmplTg".
	 */
	final static String _TMPL_TG = "TmplTg";

	/**
	 * An explicit "pfx" or "pagePrefix" parameter wins; otherwise pg=home with tg=login gives
	 * "home.login", and tg=home gives just "home".
	 */
	public static String getPagePrefix( HttpServletRequest req )
	{
		String pagePrefix = req.getParameter( "pfx" );
		if ( pagePrefix == null )
		{
			pagePrefix = req.getParameter( "pagePrefix" );
		}

		if ( pagePrefix == null )
		{
			String triggerPage = getTriggerPage( req );
			String page = getPage( req );
			if ( page != null )
			{
				if ( triggerPage != null && !page.equals( triggerPage ) )
				{
					pagePrefix = page + "." + triggerPage;
				}
				else
				{
					pagePrefix = page;
				}
			}
		}

		return pagePrefix;
	}


	/**
	 * Takes text after the last dot: "a.b.c" gives "c"; with no dot the whole string is returned,
	 * so a plain page name is its own trigger.
	 */
	public static String getTriggerPage( String pagePrefix )
	{
		int idx = -1;
		if ( pagePrefix != null && ( idx = pagePrefix.lastIndexOf( "." ) ) != -1 )
		{
			return pagePrefix.substring( idx + 1 );
		}

		return pagePrefix;
	}


	/**
	 * Takes text before the first dot: "a.b.c" gives "a".
	 */
	public static String getPage( String pagePrefix )
	{
		int idx = -1;
		if ( pagePrefix != null && ( idx = pagePrefix.indexOf( "." ) ) != -1 )
		{
			return pagePrefix.substring( 0, idx );
		}

		return pagePrefix;
	}


	public static void setPageSuffix( SessionObj session, String pg, String val )
	{
		setPageSuffix( session, pg, _TMPL_TG, val );
	}


	public static void setPageSuffix( SessionObj session, String pg, String key, String val )
	{
		session.setPageSessionValue( pg + "." + key, val );
	}


	public static String getTriggerPage( HttpServletRequest req )
	{
		String triggerPage = req.getParameter( "tg" );

		if ( triggerPage == null )
		{
			triggerPage = req.getParameter( "triggerPage" );
		}

		// With no trigger parameter and more than one parameter of any name, the page itself
		// becomes the trigger; a request with only "pg" gets null.
		if ( triggerPage == null )
		{
			Enumeration en = req.getParameterNames();
			int cnt = 0;

			while ( en.hasMoreElements() )
			{
				en.nextElement();
				cnt++;
			}

			if ( cnt > 1 )
			{
				triggerPage = getPage( req );
			}
		}

		return triggerPage;
	}


	public static String getPage( HttpServletRequest req )
	{
		String page = req.getParameter( "pg" );
		if ( page == null )
		{
			page = req.getParameter( "page" );
		}
		return page;
	}

	/**
	 * Unlike getPagePrefix, ignores "pfx"/"pagePrefix" and the parameter-count rule, so only
	 * explicit trigger parameters add a suffix.
	 */
	public static String findPagePrefix(HttpServletRequest req) {
		String pagePrefix=null;
		String page = req.getParameter( "pg" );
		if ( page == null )
		{
			page = req.getParameter( "page" );
		}
		String triggerPage = req.getParameter( "tg" );
		if ( triggerPage == null )
		{
			triggerPage = req.getParameter( "triggerPage" );
		}
		if ( page != null )
		{
			if ( triggerPage != null && !page.equals( triggerPage ) )
			{
				pagePrefix = page + "." + triggerPage;
			}
			else
			{
				pagePrefix = page;
			}
		}
		
		return pagePrefix;
	}
}
