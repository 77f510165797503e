/*
 * Streams the rich-text editor's (tinymce) resources as one response: a lone stylesheet is written
 * as is, otherwise the scripts are concatenated between a tinymce preamble and a trailer. The
 * trailer lists every requested path under "tiny_mce/", relative to the editor base, and marks
 * each one loaded with tinymce's ScriptLoader, so the editor does not fetch it again. Content
 * comes from JsProcessor.getResContent under the "EDITOR" kind, and all output is encoded with
 * JSLD_CONF_ENCODING.
 */
package tcc.webfw.js.loader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 对富文本编辑器(tinymce)预先载入.
 */
public class EditorJsLoader implements JsLoaderInterface {
	private static final String EDITOR_BODY_1 = "var tinyMCEPreInit={base:'/tiny_mce',suffix:'_src'};";
	private static final String EDITOR_BODY_2 = "tinymce.each('";
	private static final String EDITOR_BODY_3 = "'.split(','),function(f){tinymce.ScriptLoader.markDone(tinyMCE.baseURL+'/'+f);});";
	private static final String EDITOR_BODY_4 = "                                       ";
	private static final String EDITOR_PREFFFIX = "tiny_mce"+"/";

	/**
	 * One shared instance, created at class load and returned by getInstance(); it holds no
	 * per-call state.
	 */
	private static EditorJsLoader loader = new EditorJsLoader();

	/**
	 * 静态变量 EditorJsLoader
	 * 
	 * @return EditorJsLoader
	 */
	public synchronized static EditorJsLoader getInstance() {
		return loader;
	}

	@Override
	public void load(OutputStream out, String language, String[] files,
			boolean isDebug) throws Exception {
		// Only a request for exactly one path ending in ".css" takes this branch; a css file mixed
		// with scripts is wrapped like a script.
		if ((files.length == 1) && (files[0].endsWith(".css"))) {
			out
					.write(JsProcessor.getResContent("EDITOR", files[0], language,
							isDebug).getBytes(JSLD_CONF_ENCODING));
		} else {
			appendStart(out);
			List<String> jsfiles = new ArrayList<String>();
			for (String jsPath : files) {
				out.write(("\n" + "/*" + jsPath + "*/" + "\n").getBytes(JSLD_CONF_ENCODING));
				out.write(JsProcessor.getResContent("EDITOR", jsPath, language, isDebug)
						.getBytes(JSLD_CONF_ENCODING));
				// Example: "tiny_mce/plugins/x.js" is recorded as "plugins/x.js"; paths outside
				// tiny_mce are still sent but are not marked done.
				if(jsPath.startsWith(EDITOR_PREFFFIX)){
					jsPath = jsPath.substring(EDITOR_PREFFFIX.length());
					jsfiles.add(jsPath);
				}
				
			}
			appendEnd(out,jsfiles);
		}
	}
	private void appendStart(OutputStream out) throws IOException {
	
		out.write(EDITOR_BODY_1.getBytes(JSLD_CONF_ENCODING));
	}

	private void appendEnd(OutputStream out,List<String> files) throws IOException {
		StringBuilder  fileList = new StringBuilder();
		int filesCount = files.size();
		// Joins with commas and no trailing comma: ["a.js","b.js"] becomes "a.js,b.js".
		for(int i=0;i<filesCount;i++){
			if(i<filesCount-1){
				fileList.append(files.get(i)).append(",");
			}else{
				fileList.append(files.get(i));
			}
		}
		out.write(EDITOR_BODY_2.getBytes(JSLD_CONF_ENCODING));
		out.write(fileList.toString().getBytes(JSLD_CONF_ENCODING));
		out.write(EDITOR_BODY_3.getBytes(JSLD_CONF_ENCODING));
		out.write(EDITOR_BODY_4.getBytes(JSLD_CONF_ENCODING));
		// Empties the list that load() passed in once the trailer is written.
		files.clear();
	}

}
