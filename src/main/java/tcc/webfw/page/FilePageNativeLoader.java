/*
 * Loads page templates from explicitly listed folders under a root directory, per language, and
 * returns the raw text unchanged with no label replacement. init must run first; it requires
 * TEMPLATE_DIR and builds the same language-to-folder-array map as list mode in FilePageLoader.
 * Each file is decoded with the charset named by TEMPLATE_ENCODING_<language>, defaulting to
 * ISO8859-1. That choice is cached in a static pool shared by every instance, so the first lookup
 * for a language fixes it for the life of the process.
 */
package tcc.webfw.page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

public class FilePageNativeLoader implements PageLoader
{
    public static final String TEMPLATE_ROOT = "TEMPLATE_ROOT";

    public static final String TEMPLATE_DIR = "TEMPLATE_DIR";

    public static final String TEMPLATE_EXT = "TEMPLATE_EXT";

    String _tmplExt = ".html";
    
    private String[] _defaultTmplDir = null;
  
    private Map _dirMap = new Hashtable();

    public void init() throws Exception
    {
        String templateRoot = PropertyManager.getString(TEMPLATE_ROOT,null);
        // The trailing separator keeps root + language + separator + folder well formed.
        if(!templateRoot.endsWith(File.separator))
        {
            templateRoot += File.separator;
        }

        String templateDir = PropertyManager.getString(TEMPLATE_DIR,null);

        if (templateDir == null)
        {
            throw new Exception("FilePageLoader - Cannot find property '" + TEMPLATE_DIR + "'");
        }

        String defaultLangDir = PagePref.getDefaultLanguageDir();

        String[] languageDirs = PagePref.getLanguageDirs();
        
        // Split on commas or semicolons; for every language each name becomes root + language +
        // separator + name, in listed order.
        StringTokenizer st = new StringTokenizer(templateDir, ",;");
		StringBuffer buf = new StringBuffer();
		
        String[] tmplDir = new String[st.countTokens()];

        int i = 0;
        while (st.hasMoreTokens())
        {
            tmplDir[i] = st.nextToken();
            i++;
        }

        for (int j = 0; j < languageDirs.length; j++)
        {
            String languageDir = languageDirs[j];
            String aTmplDir[] = new String[tmplDir.length];

            for (int k = 0; k < tmplDir.length; k++)
            {
                aTmplDir[k] = templateRoot + languageDir + File.separator + tmplDir[k];
                buf.append(aTmplDir[k]).append("\n");
			}
			buf.append("\n");
            _dirMap.put(languageDir, aTmplDir);
            // The default language's array is copied as the fallback for languages missing from
            // _dirMap.
            if (languageDir.equals(defaultLangDir))
            {
                _defaultTmplDir = new String[aTmplDir.length];
                System.arraycopy(aTmplDir, 0, _defaultTmplDir, 0, aTmplDir.length);
			}
        }

        String templateExt = 
            PropertyManager.getString(TEMPLATE_EXT,null);

        if(templateExt != null) 
        {
            _tmplExt = templateExt;
        }

		LogService.log(this,"init()","Loading templates from directory:\n" + buf.toString());
	}
    /**
     * Searches the language's folders in order and takes the first holding pageName + extension;
     * unmapped languages use the default array, and when nothing is found it logs and returns
     * null.
     */
    public String loadPage(String pageName, PagePref pagePref) throws Exception
    {
        File tmplFile = null;
        String languageDir = pagePref.getLanguageDir();
        String[] tmplDir = (String[]) _dirMap.get(languageDir);
        
        if (tmplDir == null)
        {
            tmplDir = _defaultTmplDir;
        }

        for (int i = 0; i < tmplDir.length; i++)
        {
            tmplFile = new File(tmplDir[i], pageName + _tmplExt);
            if(tmplFile.exists())
            {
                break;
            }
            else
            {
                tmplFile = null;
            }
        }

        if (tmplFile == null) 
        {
            LogService.err(this,"loadPage()","Template file does not exist - " + pageName + 
                " (" + languageDir + ")");
            return null;
        }

        return loadPage(tmplFile, pagePref);
    }
    /**
     * Caches language to charset name; it is static, so all loaders share it, and Properties'
     * synchronized get and set keep single accesses consistent across threads.
     */
    private static Properties encodingPool = new Properties();
    private String getEncoding(String lang)
    {
        String encoding = encodingPool.getProperty(lang);
        if (encoding == null)
        {   
        	// Example: a language "ja" reads TEMPLATE_ENCODING_ja and falls back to ISO8859-1 when
        	// the property is absent.
        	encoding = PropertyManager.getString("TEMPLATE_ENCODING_" + lang,"ISO8859-1");
            encodingPool.setProperty(lang, encoding);
        }
        return encoding;
    }
    private String loadPage(File tmplFile, PagePref pagePref) throws Exception
    {
        StringBuffer buf = new StringBuffer();

        BufferedReader in = null;
        int count = 1;
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(tmplFile), getEncoding(pagePref.getLanguage())));

            String s;        
            while ((s = in.readLine()) != null)
            {
                // Every line ends with "\n" regardless of the file's own line endings.
                buf.append(s).append("\n");
                count++;
            }
        }
        catch(Exception e)
        {
            LogService.err("Error in line : " + count);
            throw e;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }
        }

        return buf.toString();
    }
    /**
     * Uses the same folder search as loadPage and returns the file's last-modified time, or the
     * current time when no file matches; the session language mapping is not consulted.
     */
    public Timestamp getTimestamp(String pageName, PagePref pagePref)
        throws Exception
    {
        File tmplFile = null;

        String languageDir = pagePref.getLanguageDir();

        String[] tmplDir = (String[]) _dirMap.get(languageDir);
        
        if (tmplDir == null)
        {
            tmplDir = _defaultTmplDir;
        }

        for (int i = 0; i < tmplDir.length; i++)
        {
            tmplFile = new File(tmplDir[i], pageName + _tmplExt);
            if(tmplFile.exists())
            {
                break;
            }
            else
            {
                tmplFile = null;
            }
        }

        if (tmplFile != null) 
        {
            return new Timestamp(tmplFile.lastModified());
        }

        return new Timestamp(new Date().getTime());
    }
}
