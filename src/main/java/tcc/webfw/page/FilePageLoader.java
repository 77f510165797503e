/*
 * Finds page templates on disk for each language directory and returns either their text, after
 * label replacement, or their modification time. init must run first. It requires TEMPLATE_ROOT
 * and builds _dirMap, which maps each language to an ordered array of search directories. That
 * array comes from the TEMPLATE_DIR list, or, when that property is absent, from a walk of every
 * subfolder under each language folder, skipping names listed in TEMPLATE_EXCLUDED_DIR. loadPage
 * and getTimestamp search those arrays in order, and the first file named pageName plus the
 * extension wins. A language with no entry falls back to the default language's array. When
 * PagePref carries a path, only that one folder under root/language is checked.
 */
package tcc.webfw.page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

public class FilePageLoader implements PageLoader {
    public static final String TEMPLATE_ROOT = "TEMPLATE_ROOT";

    public static final String TEMPLATE_DIR = "TEMPLATE_DIR";

    private static final String TEMPLATE_EXT = "TEMPLATE_EXT";

	public static final String TEMPLATE_EXCLUDED_DIR = "TEMPLATE_EXCLUDED_DIR";

    /**
     * Appended to every page name when building file names; init replaces it with TEMPLATE_EXT
     * when that property is set.
     */
    String _tmplExt = ".html";
    
    /**
     * Own copy of the default language's search array, used for languages missing from _dirMap; it
     * stays null unless init meets the default language among the language dirs.
     */
    protected String[] _defaultTmplDir = null;
  
    /**
     * Language directory name mapped to a String[] of search directories in priority order; filled
     * only by init.
     */
    protected Map _dirMap = new Hashtable();

	/**
	 * After init this always ends with File.separator, so root + language concatenates into a
	 * valid path.
	 */
	protected String templateRoot = null; 
	
    public void init() throws Exception {
        String defaultLangDir = PagePref.getDefaultLanguageDir();
        String[] languageDirs = PagePref.getLanguageDirs();

		templateRoot = PropertyManager.getString(TEMPLATE_ROOT,null);

        if (templateRoot == null) {
            throw new Exception("FilePageLoader - Cannot find property '" + TEMPLATE_ROOT + "'");
        }

		// Example: "/tmpl" becomes "/tmpl/", so list mode builds "/tmpl/en/pages" rather than
		// "/tmplen/pages".
		if(!templateRoot.endsWith(File.separator)){
			templateRoot += File.separator;
		}

        // A set TEMPLATE_DIR fixes the folders explicitly; otherwise every subfolder found on disk
        // becomes a search directory.
        String templateDir = PropertyManager.getString(TEMPLATE_DIR,null);
		if(templateDir != null){
			loadTmplDirFromList(templateDir,languageDirs,defaultLangDir);
		}else{
			loadTmplDirFromRoot(languageDirs,defaultLangDir);		
		}

		String templateExt = PropertyManager.getString(TEMPLATE_EXT,null);

		if(templateExt != null) {
            _tmplExt = templateExt;
        }
    }

	/**
	 * Depth-first walk: each non-excluded directory's full path is added before its children, so a
	 * parent is searched before its subfolders. An excluded name prunes its whole subtree, plain
	 * files are ignored, and a null listing adds nothing.
	 */
	private void loadDirs(File[] fileList,List list,Hashtable hs,StringBuffer buf){
		String fileName = null;
		File file = null;
		if(fileList != null){
			for(int i = 0;i < fileList.length;i++){
				file = fileList[i];
				if(file.isDirectory()){
					fileName = file.getName();
					// hs stores each excluded name as both key and value, so this value test
					// matches on the folder's simple name.
					if(hs != null && hs.contains(fileName)){
						continue;
					}else{
						fileName = file.toString();
						list.add(fileName);
						buf.append(fileName).append("\n");
						loadDirs(file.listFiles(),list,hs,buf);
					}
				}
			}
		}
	}

	private void loadTmplDirFromRoot(String[] languageDirs,String defaultLangDir){
		Hashtable hs = null;
		// Names are split on commas only and not trimmed, so "a, b" excludes "a" and " b".
		String exDir = PropertyManager.getString(TEMPLATE_EXCLUDED_DIR,null);

		if(exDir != null){
			StringTokenizer stk = new StringTokenizer(exDir,",");
			if(stk.countTokens() > 0){
				hs = new Hashtable();
				String s = null;
				while(stk.hasMoreTokens()){
					s = stk.nextToken();
					hs.put(s,s);
				}
			}
		}

		StringBuffer buf = new StringBuffer();

		buf.append("load template folders from root.\n");

		for (int j = 0; j < languageDirs.length; j++) {
            String languageDir = languageDirs[j];
            
			String aTmplDir[];
            List list = new ArrayList();
            File langFolder = new File(templateRoot + File.separator + languageDir);
            File[] fileList = langFolder.listFiles();
            loadDirs(fileList,list,hs,buf);
            buf.append("\n");
            
            Object[] obj = list.toArray();
            aTmplDir = new String[obj.length];
            System.arraycopy(obj,0,aTmplDir,0,obj.length);
            _dirMap.put(languageDir, aTmplDir);

            // Only the language equal to defaultLangDir seeds the fallback array, and it gets its
            // own copy.
            if (languageDir.equals(defaultLangDir)){
                _defaultTmplDir = new String[aTmplDir.length];
                System.arraycopy(aTmplDir,0,_defaultTmplDir,0,aTmplDir.length);
            }
        }
        
        LogService.log(this,"init()","Loading templates from directory:\n" + buf.toString());

	
	}

	/**
	 * TEMPLATE_DIR is split on commas or semicolons, and each name becomes root + language +
	 * separator + name, kept in listed order; for example root "/t/" with "pages;common" gives
	 * "/t/en/pages" then "/t/en/common" for "en". Existence is not checked here.
	 */
	private void loadTmplDirFromList(String templateDir,String[] languageDirs,String defaultLangDir){	
        StringTokenizer st = new StringTokenizer(templateDir, ",;");
		StringBuffer buf = new StringBuffer();
		buf.append("load template folders from list :\n");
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
            if (languageDir.equals(defaultLangDir))
            {
                _defaultTmplDir = new String[aTmplDir.length];
                System.arraycopy(aTmplDir, 0, _defaultTmplDir, 0, aTmplDir.length);
			}
        }

		LogService.log(this,"init()","Loading templates from directory:\n" + buf.toString());
	}

    public String loadPage(String pageName, PagePref pagePref) throws Exception {
        File tmplFile = null;
        String languageDir = pagePref.getLanguageDir();
		String path = pagePref.getPath();
		// Without a path, the first directory in the language's order that holds pageName +
		// extension wins.
		if(path == null){ //不是从指定路径搜索文件
			String[] tmplDir = (String[]) _dirMap.get(languageDir);
			if (tmplDir == null)
				tmplDir = _defaultTmplDir;
			for (int i = 0; i < tmplDir.length; i++){
				tmplFile = new File(tmplDir[i], pageName + _tmplExt);	
				if (tmplFile.exists()) {
					break;
				} else {
					tmplFile = null;
				}
			}
		}else{
			// With a path, only root/language/path is tried, with no fallback to other folders or
			// languages; a missing file yields null.
			tmplFile = new File(templateRoot + languageDir +"/" + path, pageName + _tmplExt);
			if (!tmplFile.exists()) {
				tmplFile = null;
			}
		}
		
        if (tmplFile == null) {
           return null;
        }
        return loadPage(tmplFile, pagePref);
    }

    /**
     * Reads the file as UTF-8 line by line, ending every line with "\n", so CRLF becomes LF and a
     * last line without a newline gains one; LabelParser then replaces labels in the joined text.
     */
    private String loadPage(File tmplFile, PagePref pagePref) throws Exception {
        StringBuffer buf = new StringBuffer();
        BufferedReader in = null;
        int count = 1;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(tmplFile), "UTF-8"));
            String s;        
            while ((s = in.readLine()) != null) {
                buf.append(s).append("\n");
                count++;
            }
        }
        catch (Exception e) {
            // count is one more than the number of lines read so far, so it names the line being
            // read when the failure happened.
            LogService.err("Error in line : " + count);
            throw e;
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
            }
        }

        return LabelParser.replaceLabels(pagePref, tmplFile, buf.toString());
    }

    public Timestamp getTimestamp(String pageName, PagePref pagePref) throws Exception {
        File tmplFile = null;
        String languageDir = null;
		 String sessionLanguage = null;
        languageDir = pagePref.getLanguageDir();
        // When the session's language mapping differs from the page language, the mapped language
        // is searched first and the page language second.
        boolean isDifferentSessionLanguage = !(pagePref.isInSameLanguageMapping());
        if(isDifferentSessionLanguage){
            sessionLanguage = pagePref.getLanguageMapping();
        }

		String path = pagePref.getPath();
		if(path != null){
			if(isDifferentSessionLanguage){
					tmplFile = new File(templateRoot + sessionLanguage + "/" + path, pageName + _tmplExt);
					if (!tmplFile.exists()) {
						tmplFile = new File(templateRoot + languageDir + "/" + path, pageName + _tmplExt);
						if (!tmplFile.exists()) {
							tmplFile = null;
						}	
					}	
			}else{
				tmplFile = new File(templateRoot + languageDir + "/" + path, pageName + _tmplExt);
				if (!tmplFile.exists()) {
					tmplFile = null;
				}
			}
		}else{
			if(!isDifferentSessionLanguage){
				String[] tmplDir = (String[]) _dirMap.get(languageDir);
				if (tmplDir == null)
					tmplDir = _defaultTmplDir;

				for (int i = 0; i < tmplDir.length; i++)
				{
					tmplFile = new File(tmplDir[i], pageName + _tmplExt);
					if (tmplFile.exists())
					{
						break;
					}
					tmplFile = null;
				}
			}else{

				// A mapped language with no _dirMap entry skips straight to the page-language
				// search, without the default-array substitution.
				String[] dir = (String[]) _dirMap.get(sessionLanguage);
				if(dir != null){
					for (int i = 0; i < dir.length; i++)
					{
						tmplFile = new File(dir[i], pageName + _tmplExt);
						if (tmplFile.exists())
						{
							break;
						}
						tmplFile = null;
					}
				}
				
				if(tmplFile == null){
					String[] tmplDir = (String[]) _dirMap.get(languageDir);
					if (tmplDir == null)
						tmplDir = _defaultTmplDir;

					for (int i = 0; i < tmplDir.length; i++)
					{
						tmplFile = new File(tmplDir[i], pageName + _tmplExt);
						if (tmplFile.exists())
						{
							break;
						}
						tmplFile = null;
					
					}
				}
			}
		
		}

        if (tmplFile != null) {
            return new Timestamp(tmplFile.lastModified());
        }

        // No file found, so the current time is returned; the result therefore changes on every
        // call.
        return new Timestamp(new Date().getTime());
    }

}
