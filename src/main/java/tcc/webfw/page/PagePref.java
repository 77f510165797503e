package tcc.webfw.page;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import tcc.utils.property.PropertyManager;

/**
 * This class is a value object containing the language preferences needed to
 * locate page templates.
 *
 */
public class PagePref
{

	private final static String DEFAULT_LANG_DIR = "DEFAULT_LANG_DIR";
	private final static String LANG_DIR_MAPPING = "LANG_DIR_MAPPING";

	private static Map _languageMap = new Hashtable();
	private static String _defaultLanguage = null;
	private static String _defaultLanguageDir = null;

	private String _language;
	private String _languageMapping;
	private String _path;

	/**
	 * DEFAULT_LANG_DIR must be "language:dir" and LANG_DIR_MAPPING a comma list of such pairs; a
	 * missing property throws at class load.
	 */
	static
	{
		// Get the defaults:
		String defaultLangDir = PropertyManager.getString( DEFAULT_LANG_DIR, null );
		String langDirMapping = PropertyManager.getString( LANG_DIR_MAPPING, null );
		// With no ':' index is -1, and substring(0, -1) throws.
		int index = defaultLangDir.indexOf( ':' );
		_defaultLanguage = defaultLangDir.substring( 0, index );
		_defaultLanguageDir = defaultLangDir.substring( index + 1 );

		StringTokenizer st = new StringTokenizer( langDirMapping, "," );
		String token = null;
		String language = null;
		String dir = null;
		while ( st.hasMoreTokens() )
		{
			token = st.nextToken();
			int idx = token.indexOf( ':' );
			// Splits on the first ':', so "en:tmpl/en" maps en to tmpl/en; a later duplicate
			// language overwrites the earlier one.
			language = token.substring( 0, idx );
			dir = token.substring( idx + 1 );
			_languageMap.put( language, dir );
		}
	}

	public static String[] getSupportedLanguages()
	{
		String[] languages = new String[_languageMap.size()];
		Iterator it = _languageMap.keySet().iterator();
		int i = 0;
		while ( it.hasNext() )
		{
			languages[i++] = (String)it.next();
		}
		return languages;
	}


	/**
	 * Several languages may share a directory; duplicates are removed so each cache bucket is
	 * registered once.
	 */
	public static String[] getLanguageDirs()
	{
		String[] dirs = new String[_languageMap.size()];
		Iterator it = _languageMap.values().iterator();
		int i = 0;
		while( it.hasNext() )
		{
			dirs[i++] = (String)it.next();
		}

		Set set = new HashSet();
		for ( int j = 0; j < dirs.length; j++ )
		{
			set.add( dirs[j] );
		}

		String[] uniqueDirs = new String[set.size()];
		it = set.iterator();
		i = 0;
		while ( it.hasNext() )
		{
			uniqueDirs[i++] = (String)it.next();
		}
		return uniqueDirs;
	}


	/**
	 * Return the defualt language ID.
	 * @return the default language ID.
	 */
	public static String getDefaultLanguage()
	{
		return _defaultLanguage;
	}


	/**
	 * Return the default language directory relative to the PagePath.
	 * @return the default language directory relative to the PagePath.
	 */
	public static String getDefaultLanguageDir()
	{
		return _defaultLanguageDir;
	}


	/**
	 * Empty initialization of PagePref implies the default languauge.
	 * @see #getDefaultLanguage
	 */
	public PagePref()
	{
		_language = _defaultLanguage;
	}


	/**
	 * Constructor initialization with a valid language id.
	 * @param language is the language id.
	 */
	public PagePref( String language )
	{
		_language = language;
	}


	/**
	 * Get the language id.
	 * @return the language id.
	 */
	public String getLanguage()
	{
		return _language;
	}


	/**
	 * Get the language directory.
	 * @return the language directory.
	 */
	public String getLanguageDir()
	{
		String dir = (String)_languageMap.get( _language );
		if ( dir == null )
		{
			// Unmapped languages fall back to the default directory.
			return _defaultLanguageDir;
		}
		return dir;
	}


	/**
	 * Set the path of the page for said PagePref.
	 * @param path is the path prefixed to the language dir.
	 */
	public void setPath( String path )
	{
		_path = path;
	}


	/**
	 * Get the path of the page for this prefence.
	 * @return the path is prefixed onto the lang dir.
	 */
	public String getPath()
	{
		return _path;
	}


	/**
	 * Set the language to langDir mapping.
	 * @param lang – the language to langDir mapping.
	 */
	public void setLanguageMapping( String lang )
	{
		_languageMapping = lang;
	}


	/**
	 * Get the language to langDir mapping.
	 * @return the language to langDir mapping.
	 */
	public String getLanguageMapping()
	{
		// Without an explicit mapping, the language itself is the cache key.
		return ( _languageMapping != null ? _languageMapping : _language );
	}


	/**
	 * Return whether the language and languageMapping match.
	 * @return whether the language and languageMapping match.
	 */
	public boolean isInSameLanguageMapping()
	{
		// Throws if _language is null; false when no mapping was set.
		return _language.equals( _languageMapping );
	}
}
