/*
 * Renders a page template, held as vectors of parsed tokens, into HTML. It walks the tokens and
 * resolves values from a session that has local, page, user and global layers. print writes the
 * header tokens, the body tag and any stored navigation view, then the body tokens. printTokens
 * filters tokens through JUMP and IF markers before processToken emits each one, and PAGE tokens
 * recurse into other pages under a longer dotted page prefix. Static helpers read the page,
 * trigger page, prefix and command from request parameters and keep response headers and template
 * suffixes in the session, while charset strings are cached in static fields shared by every
 * instance.
 */
package tcc.webfw.page;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.NumberUtil;
import tcc.utils.StringUtil;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.webfw.js.loader.JSFileManager;
import tcc.webfw.session.SessionManager;

/**
 * Holds one parsed template: header tokens, body tokens and a body tag, plus the access level and
 * navigation flag that callers check before printing.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String NO_PRINT="NOPRINT";
	/**
	 * Global session key whose value is appended to the template name when a PAGE token is marked
	 * as a style page.
	 */
	public static final String TEMPLATE_STYLE="FW_TMPL_STYLE";
	
	/**
	 * Entity used by VALUE_TEXT and htmlEncode in place of a double quote.
	 */
	protected static final String DOUBLE_QUOTE = "&quot;";
	
	protected Timestamp timestamp=null;
	/**
	 * Body tokens, printed on every call to print; header tokens are printed only when the body
	 * tag is non-empty.
	 */
	protected Vector tokens=null;
	protected Vector headerTokens=null;
	protected String bodyTag=null;

	/**
	 * Access levels. checkAccess treats any value at or above LOGIN_USER, including NO_ACCESS, as
	 * needing a valid user.
	 */
	public static final int NO_ACCESS=9999;
	public static final int EVERYONE=0;
	public static final int LOGIN_USER=1;

	protected int accessType=EVERYONE;
	protected boolean navigation=true;
	
	protected Page(){}

	/**
	 * Shares the same token vectors and body tag by reference. Timestamp, access type and
	 * navigation keep their defaults rather than the source page's values.
	 */
	protected Page(Page page) {
		tokens=page.tokens;
		headerTokens=page.headerTokens;
		bodyTag=page.bodyTag;
	}
	
	/**
	 * Static and shared, so setPageFactory changes what newPage returns for every later caller.
	 */
	private static PageFactory pageFactory = new DefaultPageFactoryImpl();

	protected static Page newPage() {
		return pageFactory.newPage();
	}

	public static void setPageFactory(PageFactory pageFactoryImpl) {
		pageFactory = pageFactoryImpl;
	}
	
	protected String _pageName=null;

	public String getPageName() {
		return _pageName;
	}

	public void setPageName(String pageName) {
		_pageName = pageName;
	}

	public int getAccess() {
		return accessType;
	}

	void setAccess(int access) {
		accessType=access;
	}

	public boolean isNavigationOn() {
		return navigation;
	}

	protected void setNavigation(boolean nav) {
		navigation=nav;
	}

	/**
	 * Subclasses return the query string of the page to send users to; null turns off the redirect
	 * in checkAccess.
	 */
	protected String getDefaultPagePath() { return null; };
  
	/**
	 * Returns null when no redirect is needed. Example: accessType LOGIN_USER, no valid user, URI
	 * "/PageServlet", query "pg=Orders", default path "pg=Login" gives the stored requestedURL
	 * "/PageServlet?pg=Orders" and returns "/PageServlet?pg=Login".
	 */
	public String checkAccess(SessionObj sessionObj,HttpServletRequest req) {
		String redirectURL = null;
		if(accessType>=Page.LOGIN_USER) {
			String defaultPagePath = getDefaultPagePath();
			if(!sessionObj.hasValidUser() && defaultPagePath!=null) {
				String uri = req.getRequestURI();
				String qs = req.getQueryString();
				String requestedURL = uri;
				// Short parameter names are tried first and the long names only when the short
				// ones are absent, matching getPage and getTriggerPage.
				String requestedPage = req.getParameter("pg");
				String requestedTriggerPage = req.getParameter("tg");
				if(requestedPage==null)  requestedPage = req.getParameter("page");
				if(requestedTriggerPage==null)  requestedTriggerPage = req.getParameter("triggerPage");
				if(qs!=null)  requestedURL = requestedURL + "?" + qs;
				sessionObj.setUserSessionValue("requestedURL", requestedURL);
				sessionObj.setUserSessionValue("requestedPage", requestedPage);
				sessionObj.setUserSessionValue("requestedTriggerPage", requestedTriggerPage);
				// Hands the session to SessionManager after all three values are set, so the
				// request carries the updated session.
				SessionManager.setSession(req, sessionObj);
				redirectURL = uri + "?" + defaultPagePath;
			}
		}
		return redirectURL;
	}

	public Timestamp getTimestamp() { return timestamp; }
	public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }

	public void setTokens(Vector tokens) { this.tokens=tokens; }
	public void setHeaderTokens(Vector headerTokens) { this.headerTokens=headerTokens; }
	public void setBodyTag(String bodyTag) { this.bodyTag=bodyTag; }

	/**
	 * Base pages handle no commands and return null; subclasses override this to react to a
	 * command.
	 */
	public String processCommand(String command, SessionObj session, HttpServletRequest request, HttpServletResponse response) {
		return null; 
	}

	/**
	 * Sets the content type first, then copies every header stored by addResponseHeader. Those
	 * headers stay in the global session, so they apply to each page printed until removed. Always
	 * returns true.
	 */
	public boolean preparePrint(HttpServletResponse response, SessionObj session) {
		response.setContentType(getDefaultContentType());
		/* allow client to add response header*/
		Properties props = (Properties)session.getGlobalSessionValue(GS_RESPONSE_HEADER);
		if(props!=null){
			Enumeration e = props.propertyNames();
			while(e.hasMoreElements()){
				String key = (String)e.nextElement();
				response.setHeader(key, props.getProperty(key));
			}
		}
		return true; 
	}
	
	/**
	 * Each global session may hold multiple key-value pairs used as http response headers.
	 *
	 */
	private static final String GS_RESPONSE_HEADER = "gs_resp_h";
	/**
	 * Read-modify-write on the stored Properties; a repeated key overwrites the earlier value.
	 */
	public static void addResponseHeader(SessionObj session, String key, String value){	
		Properties props = (Properties)session.getGlobalSessionValue(GS_RESPONSE_HEADER);
		if(props==null) props = new Properties();
		props.setProperty(key, value);
		session.setGlobalSessionValue(GS_RESPONSE_HEADER, props);
	}
	public static void removeResponseHeader(SessionObj session, String key) {
		Properties props = (Properties)session.getGlobalSessionValue(GS_RESPONSE_HEADER);
		if(props == null) return;
		props.remove(key);
		// Clearing the entry when the last key is removed lets preparePrint skip header handling
		// entirely.
		if( props.isEmpty() ) {//no key-value pair
			session.setGlobalSessionValue(GS_RESPONSE_HEADER, null);
		}
		else 
			session.setGlobalSessionValue(GS_RESPONSE_HEADER, props);
	}

	/**
	 * Lazily filled on first use and never refreshed. Because they are static, the first value
	 * computed applies to all pages.
	 */
	private static String _encoding=null;
	private static String _content_type=null;
	private static String _content_type_charset=null;
	
	/**
	 * With the default encoding this yields "text/html; charset=ISO-8859-1".
	 */
	public String getDefaultContentType() {
		if(_content_type==null) {
			String enc = getCharsetEncoding();
			_content_type = "text/html; charset="+enc;
		}
		return _content_type;
	}
	
	public String getDefaultContentTypeCharset() {
		if(_content_type_charset==null) {
			String enc = getCharsetEncoding();
			_content_type_charset = "<META HTTP-EQUIV='Content-Type' CONTENT='text/html; charset="+enc+"'>";
		}
		return _content_type_charset;
	}

	protected final static String CLOSE_BODY="\n</BODY>\n</HTML>\n"; 
	/**
	 * idx is the position of the first dot in pagePrefix: "Main" gives -1 (top level) and
	 * "Main.Cart" gives 4. Any exception is logged and not rethrown, so partial output may already
	 * be written.
	 */
	public void print(PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI, String triggerPage) {

		int idx = pagePrefix.indexOf(".");

		boolean _hasBodyTag=hasBodyTag();
		try {
			if(_hasBodyTag) {
				printTokens(headerTokens,idx,out,session,pagePrefix,pageServletURI,triggerPage);
				out.println(bodyTag);
				if(isNavigationOn()) {
					// Reads the view stored by setNavigationView under the page name plus
					// ".__navigationView".
					String navigationView = (String)session.getPageSessionValue(getPageName() + ".__navigationView");
					if(navigationView!=null) out.print(navigationView);
				}
			}
			printTokens(tokens,idx,out,session,pagePrefix,pageServletURI,triggerPage);
			out.flush();
			// The closing tags are written only when the opening body tag was written.
			if(_hasBodyTag) out.print(CLOSE_BODY);
		} catch(Exception e) {
			LogService.trace(this, e, "Failed print page");
		}
	}

	public void setNavigationView(SessionObj session, HttpServletRequest request, String navigationView) {
		session.setPageSessionValue(getPageName() + ".__navigationView", navigationView );
	}
	
	/**
	 * JUMP and IF tokens act as skip markers. A true conditional JUMP named X, or a false IF named
	 * X, suppresses the following tokens until a marker with the same name and no condition is
	 * reached. While skipping, markers with other names are ignored, so sections do not nest
	 * across names.
	 */
	protected void printTokens(Vector tokens, int idx, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI, String triggerPage) throws IOException {
		boolean isTopLevel = (idx==-1);
		String jumpName = null;
		String ifName = null;
		String aciName = null;

		Enumeration en = tokens.elements();
		while(en.hasMoreElements()) {
			PageToken token = (PageToken)en.nextElement();
			// INSERT is expanded before the skip checks, so it is output even inside a skipped
			// section. Its tokens go straight to processToken, which means JUMP, IF and INSERT
			// tokens inside them produce nothing.
			if(token.type==PageToken.INSERT) {
				String source = token.value;
				Vector pgTokens = (Vector)session.getSamePageSessionValue(pagePrefix+"."+source);
				if(pgTokens!=null && !pgTokens.isEmpty()) {
				Enumeration e = pgTokens.elements();
				while(e.hasMoreElements()) {
					PageToken pgToken = (PageToken)e.nextElement();
					processToken(pgToken,out,session,pagePrefix,pageServletURI,idx,isTopLevel,triggerPage);
				}
				}
				continue;
			}
			
			if(token.type==PageToken.JUMP) {
				String name = token.value;
				if(jumpName==null || jumpName.equals(name)) {
					String cond = (String)token.get("condition");
					String value = (String)token.get("value");
					String defaultVal = (String)token.get("defaultValue");
					boolean not = token.get("not")!=null;

					if(cond!=null) {
						// The condition names a session attribute found through getSessionValue,
						// falling back to defaultValue. The comparison ignores case, and "not"
						// inverts it only when a value exists, so a missing value never jumps.
						String condVal = (String)getSessionValue(session,pagePrefix,cond);
						if(condVal==null) condVal=defaultVal;
						boolean doJump = false;
						if(condVal!=null) {
							doJump = condVal.equalsIgnoreCase(value);
							if(not) doJump=!doJump;
						}

						// Example: a JUMP named "a" with condition "mode", value "edit" and
						// session mode "EDIT" sets jumpName to "a". Output resumes after the
						// closing JUMP "a".
						if(jumpName==null && doJump) jumpName=name;
					} else {
						if(jumpName!=null && jumpName.equals(name)) jumpName=null;
					}
				}
			} else 
			if(token.type==PageToken.IF) {
				String name = token.value;
				if(ifName==null || ifName.equals(name)) {
					String lValStr = (String)token.get("LVal");
					String rVal = (String)token.get("RVal");
					String operator = (String)token.get("operator");
					String defaultVal = (String)token.get("defaultVal");

					if(lValStr!=null) {
						Object lVal =  getSessionValue(session,pagePrefix,lValStr);
						if(lVal==null) lVal=defaultVal;
						boolean conditionOK = false;
						if(lVal!=null) {
							// "=" and "==" and "!=" compare as case-insensitive text; every other
							// operator compares as numbers.
							if(operator.equals("=") || operator.equals("==")) conditionOK = String.valueOf(lVal).equalsIgnoreCase(rVal);
							else
							if(operator.equals("!=") ) conditionOK = !String.valueOf(lVal).equalsIgnoreCase(rVal);
							else {
								double lValueD = NumberUtil.parseDouble(lVal.toString());
								double rValueD = 0.0;
								try {
									// RVal is first read as a number literal. If parsing throws
									// NumberFormatException, it is taken as an attribute name.
									// Example: LVal "count"="5", RVal "limit" whose session value
									// is "3", operator ">" gives 5>3, true.
									rValueD = NumberUtil.parseDouble(rVal);
								} catch(NumberFormatException ne) {
									rValueD = NumberUtil.parseDouble((String)getSessionValue(session,pagePrefix,rVal));
								}
								if(operator.equals(">")) conditionOK = lValueD > rValueD;
								else
								if(operator.equals(">=")) conditionOK = lValueD >= rValueD;
								else
								if(operator.equals("<")) conditionOK = lValueD < rValueD;
								else
								if(operator.equals("<=")) conditionOK = lValueD <= rValueD;
							}
						}
						// Only a failing IF starts a skip; a passing one leaves the state alone.
						// An unrecognised operator leaves conditionOK false and so skips the
						// section.
						if(ifName==null) {
							if(!conditionOK) ifName=name;
						}
					} else {
						if(ifName!=null && ifName.equals(name)) ifName=null;
					}
				}
			}
			
			// Marker tokens themselves also reach processToken, which ignores them.
			if(jumpName==null && ifName==null && aciName==null) processToken(token,out,session,pagePrefix,pageServletURI,idx,isTopLevel,triggerPage);
		}
	}
	
	protected void processToken(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI, int idx, boolean isTopLevel, String triggerPage) throws IOException{
		String url=null;
		switch (token.type) {
			case PageToken.HTML :
				out.print(token.value);
			break;

			case PageToken.PAGE : {
				String pageName = token.value;
				String template = (String)token.get("template");
				String templateSuffix = (String)token.get("suffix");
				String suffix=null;
				boolean isStylePage = (token.get("isStylePage")!=null);
				String style=null;
				
				// The suffix attribute names a session value, such as one stored by setPageSuffix,
				// that is appended to the template name.
				if(templateSuffix!=null) {					
					suffix = (String)getSessionValue(session, pagePrefix, templateSuffix);
				}
				
				if(isStylePage) {
					style = (String)session.getGlobalSessionValue(TEMPLATE_STYLE);
				}
				
				//Determine template by domain
				template = calculateTemplateName(template, suffix, "loadByDomain", style, token, session, pagePrefix);
				Page page = PageManager.getPage(template, session);
				if(page==null) {
					// template was overwritten above, so the original name is read again before
					// building the "defaultDomain" fallback.
					template = (String)token.get("template");
					template = calculateTemplateName(template, suffix, "defaultDomain", style, token, session, pagePrefix);
					page = PageManager.getPage(template, session);
				}
				if(pageName==null) pageName = template;

				boolean isTemplate = token.get("isTemplate")!=null;
				String triggerName = (String)token.get("tg");
	  	    if(page!=null) {
	  	  		// A template page prints under the same prefix, with the trigger defaulting to the
	  	  		// last prefix segment ("Main.Cart" gives "Cart"). Other pages nest under prefix +
	  	  		// "." + pageName with the token's tg.
	  	  		if(isTemplate) {
	  	  			if(triggerName==null) {
	  	  				int parentIdx = pagePrefix.lastIndexOf('.');
	  	  				String parentName = (parentIdx==-1)?pagePrefix:pagePrefix.substring(parentIdx+1);
	  	  			  triggerName = parentName;
	  	  			}
	  	  			page.print(out, session, pagePrefix, pageServletURI, triggerName);
	  	  		} else page.print(out, session, pagePrefix+"."+pageName, pageServletURI, triggerName);
	  	    }
			}
			break;

			case PageToken.JUMP:
			case PageToken.IF:
			case PageToken.INSERT:
			// these tokens are handled at printTokens
			break;

			// Prints the raw value with no escaping; a missing value prints nothing.
			case PageToken.VALUE : {
				Object obj = getSessionValue(session,pagePrefix,token.value);
				String val = (obj==null)?"":obj.toString();
				out.print(val);
			}
			break;

			case PageToken.VALUE_TEXT : {
				Object obj = getSessionValue(session,pagePrefix,token.value);
				// Only double quotes are replaced, for use inside quoted attribute values.
				String val = (obj==null)?"":StringUtil.replaceString(obj.toString(), String.valueOf('"'), DOUBLE_QUOTE);
				out.print(val);
			}
			break;

			case PageToken.PAGE_PREFIX : {
				out.print(htmlEncode(pagePrefix));
			}
			break;
			
			// pg is the top-level page (the prefix up to the first dot), pfx is the full prefix,
			// and a triggerPage passed in overrides the token's tg. Example: prefix "Main.Cart",
			// url "/PageServlet", tg "Cart" gives
			// action="/PageServlet?pg=Main&amp;pfx=Main.Cart&amp;tg=Cart". The params attribute is
			// appended as written.
			case PageToken.ACTION : {
				url = token.value;
				String pg = pagePrefix;
				String params = (String)token.get("params");
				String tg = (triggerPage==null)?(String)token.get("tg"):triggerPage;
				StringBuffer strBuf = new StringBuffer();

				if(!isTopLevel) pg=pagePrefix.substring(0,idx);

				strBuf.append("action=").append('"').append(url);
				strBuf.append("?pg=").append(encodeParam(pg));
				strBuf.append("&amp;pfx=").append(encodeParam(pagePrefix));
				strBuf.append("&amp;tg=").append(encodeParam(tg));
				if(params!=null) {
					strBuf.append("&amp;").append(params);
				}
				strBuf.append('"');
				out.print(strBuf.toString());
			}
			break;

			// Invokes a method by reflection and prints its String result. Arguments are ordered
			// [args][, session][, pagePrefix]. needPrefix counts only with needSession, and with
			// neither flag nor args a no-argument method is called. Any failure, including a
			// non-String result, is logged and nothing is printed.
			case PageToken.CALL : {
				String className = token.value;
				String methodName = (String)token.get("method");
				String args = (String)token.get("args");
				String isInstanceStr = (String)token.get("isInstance");
				String needSessionStr = (String)token.get("needSession");
				String needPrefixStr = (String)token.get("needPrefix");
				boolean isInstance = isInstanceStr!=null && isInstanceStr.equalsIgnoreCase("true");
				boolean needSession = needSessionStr!=null && needSessionStr.equalsIgnoreCase("true");
				boolean needPrefix = needPrefixStr!=null && needPrefixStr.equalsIgnoreCase("true");
				String result = null;
				LogService.msg(this, null, "Invoking "+className+"."+methodName+"("+args+", "+needSession+", "+needPrefix+")");
				try {
					Class cls = Class.forName(className);
					// argument list: [args][, session][, pagePrefix]
					Class[] argType = null;
					if(args!=null) {
						if(needSession) {
							if(needPrefix) {
								argType = new Class[3];
								argType[0] = args.getClass();
								argType[1] = session.getClass();
								argType[2] = pagePrefix.getClass();
							} else {
								argType = new Class[2];
								argType[0] = args.getClass();
								argType[1] = session.getClass();
							}
						} else {
							argType = new Class[1];
							argType[0] = args.getClass();
						}
					} else if(needSession) {
						if(needPrefix) {
							argType = new Class[2];
							argType[0] = session.getClass();
							argType[1] = pagePrefix.getClass();
						} else {
							argType = new Class[1];
							argType[0] = session.getClass();
						}
					}
					// getMethod throws NoSuchMethodException rather than returning null, so a
					// missing method ends in the catch below.
					Method mthd = cls.getMethod(methodName, argType);
					if(mthd!=null) {
						Object[] arg = null;
						if(args!=null) {
							if(needSession) {
								if(needPrefix) {
									arg = new Object[3];
									arg[0] = args;
									arg[1] = session;
									arg[2] = pagePrefix;
								} else {
									arg = new Object[2];
									arg[0] = args;
									arg[1] = session;
								}
							} else {
								arg = new Object[1];
								arg[0] = args;
							}
						} else if(needSession) {
							if(needPrefix) {
								arg = new Object[2];
								arg[0] = session;
								arg[1] = pagePrefix;
							} else {
								arg = new Object[1];
								arg[0] = session;
							}
						}
						// isInstance creates a fresh object through the no-argument constructor
						// for every call.
						if(isInstance) result = (String)mthd.invoke(cls.newInstance(), arg);
						else result = (String)mthd.invoke(null, arg);
					}
				} catch(Exception e) {
					LogService.trace(this, e, "Error invoking "+className+"."+methodName+"("+args+", "+needSession+", "+needPrefix+")");
				}
				if(result!=null) out.print(result);
			}
			break;

			case PageToken.REDIRECT : {
				url = token.value;
				String type = (String)token.get("type");
				String params = (String)token.get("params");
				StringBuffer strBuf = new StringBuffer();

				// type "command" makes the attribute named by condition call submitCommand.
				// Example: condition "onclick", url "/x", params "cmd=save" gives
				// onclick="submitCommand('/x?cmd=save')". Any other type is used as the attribute
				// name itself, and no pg, pfx or tg is added.
				if(type.equals("command")) {
					String condition = (String)token.get("condition");
					strBuf.append(condition).append('=').append('"');
					strBuf.append("submitCommand(").append('\'').append(url);
					strBuf.append('?').append(params);
					strBuf.append("')").append('"');
				} else {
					strBuf.append(type).append('=').append('"').append(url);
					strBuf.append('?').append(params);
					strBuf.append('"');
				}
				out.print(strBuf.toString());
			}
			break;
			// Same parameters as ACTION, written as an href attribute.
			case PageToken.HREF : {
				url = token.value;
				
				String tg = ((triggerPage==null)?(String)token.get("tg"):triggerPage);
				String params = (String)token.get("params");
				StringBuffer strBuf = new StringBuffer();
				String pg= pagePrefix;

				if(!isTopLevel) pg=pagePrefix.substring(0,idx);

				strBuf.append("href=").append('"').append(url);
				strBuf.append("?pg=").append(encodeParam(pg));
				strBuf.append("&amp;pfx=").append(encodeParam(pagePrefix));
				strBuf.append("&amp;tg=").append(encodeParam(tg));
				if(params!=null) strBuf.append("&amp;").append(params);
				strBuf.append('"');
				out.print(strBuf.toString());
			}
			break;

			// Builds a submitCommand call in the attribute named by condition. Plain "&"
			// separators are used here instead of "&amp;" as in ACTION and HREF.
			case PageToken.COMMAND : {
				url = token.value;
				String condition = (String)token.get("condition");
				String pg = pagePrefix;
				String tg = (triggerPage==null)?(String)token.get("tg"):triggerPage;
				String params = (String)token.get("params");
				StringBuffer strBuf = new StringBuffer();

				if(!isTopLevel) pg=pagePrefix.substring(0,idx);

				strBuf.append(condition).append('=').append('"');
				strBuf.append("submitCommand(").append('\'');
				strBuf.append(url).append("?pg=").append(encodeParam(pg));
				strBuf.append("&pfx=").append(encodeParam(pagePrefix));
				strBuf.append("&tg=").append(encodeParam(tg));
				if(params!=null) strBuf.append('&').append(params);
				strBuf.append("')").append('"');
				out.print(strBuf.toString());
			}
			break;

			// Stores a value in the named scope; page scope is keyed by prefix + "." + name. A
			// null value becomes "", and an unrecognised scope stores nothing.
			case PageToken.PARAM : {
				String paramName = token.value;
				String paramValue = (String)token.get("value");
				String paramScope = (String)token.get("scope");

				if(paramName!=null) {
					if(paramValue==null) paramValue="";
					if(paramScope.equalsIgnoreCase("local")) {
						session.setLocalValue(paramName,paramValue);
					} else
					if(paramScope.equalsIgnoreCase("page")) {
						StringBuffer paramBuf = new StringBuffer();
						paramBuf.append(pagePrefix).append(".").append(paramName);
						session.setPageSessionValue(paramBuf.toString(), paramValue);
					} else
					if(paramScope.equalsIgnoreCase("user")) {
						session.setUserSessionValue(paramName,paramValue);
					} else
					if(paramScope.equalsIgnoreCase("global")) {
						session.setGlobalSessionValue(paramName,paramValue);
					}
				}
			}
			break;

			// token.value is the input tag without its closing '>'. The box is checked when any
			// value is stored under prefix + "." + name.
			case PageToken.CHECKBOX : {
				String checkBoxStr = token.value;
				String checkBoxName = (String)token.get("name");
				StringBuffer strBuf = new StringBuffer();

				strBuf.append(checkBoxStr);
				if(session.getPageSessionValue(pagePrefix+"."+checkBoxName)!=null) {
					strBuf.append(" checked");
				}
				strBuf.append(">");
				out.print(strBuf.toString());
			}
			break;

			case PageToken.RADIO : {
				String radioStr = token.value;
				String radioName = (String)token.get("name");
				String radioValue = (String)token.get("value");
				String selected = (String)session.getPageSessionValue(pagePrefix+"."+radioName);
				StringBuffer strBuf = new StringBuffer();

				strBuf.append(radioStr);
				// Checked only when the stored selection equals this radio's value, ignoring case.
				if(selected!=null && selected.equalsIgnoreCase(radioValue)) {
					strBuf.append(" checked");
				}
				strBuf.append(">");
				out.print(strBuf.toString());
			}
			break;

			case PageToken.OPTION : {
				String selectName = (String)token.get("selectName");
				String selectedValues = null;

				boolean isSelected = false;

				if(selectName!=null) {
					selectedValues = (String)session.getPageSessionValue(pagePrefix+"."+selectName);
				}

				// The stored value may be a comma-separated list for multi-selects. Example:
				// "red,blue" marks both the red and blue options selected.
				if(selectedValues!=null) {
					StringTokenizer st = new StringTokenizer(selectedValues,",");
					String sel=null;

					while(st.hasMoreTokens()) {
						sel = st.nextToken();
						if(sel.equalsIgnoreCase(token.value)) {
							isSelected=true;
							break;
						}
					}
				}

				StringBuffer strBuf = new StringBuffer();
				strBuf.append("<option").append(' ');
				strBuf.append("value=").append('"').append(token.value).append('"');
				if(isSelected) {
					strBuf.append(' ').append("selected");
				}
				strBuf.append('>');
				out.print(strBuf.toString());
			}
			break;
			
			case PageToken.FW_EXTENSION : {
				if(token.value!=null) FwExtension.handle(token, out, session, pagePrefix, pageServletURI); 
			}
			break;
			
			// Builds a script URL with the JavaScript domain and version number. With srcHasQuote,
			// srcTokens are first rendered through printTokens so session values resolve. Results
			// starting with "http" are used unchanged; otherwise domain D and "js/app.js" give D +
			// "/js/app.js?" + version.
			case PageToken.SRC: {
				boolean srcHasQuote = "Y".equals(token.get("srcHasQuote"));
				boolean startWithRoot= "Y".equals(token.get("startWithRoot"));
				boolean srcHasParam = "Y".equals(token.get("srcHasParam"));
				Vector srcTokens = (Vector)token.get("srcTokens");
				String srcHTML = (String)token.get("srcHTML");
				StringBuffer strBuf = new StringBuffer();
				if(srcHasQuote){
					String _srcHTML = getTokensString(srcTokens,idx,session,pagePrefix,pageServletURI,triggerPage);
					if(_srcHTML==null) _srcHTML="";
					_srcHTML=_srcHTML.trim();
					if("".equals(_srcHTML)){
						LogService.err("inVaild src"+srcHTML);
					}
					srcHTML=_srcHTML;
					if(srcHTML.toLowerCase().startsWith("http")){
						strBuf.append(srcHTML);
					}else{
						strBuf.append(JSFileManager.getJavaScriptDomain());
						if(!srcHTML.startsWith("/")){
							strBuf.append("/");
						}
						strBuf.append(srcHTML);
						// "&" is used when the path already has a query part, so the version joins
						// it rather than starting a new one.
						if(srcHasParam||srcHTML.indexOf('?')!=-1||srcHTML.indexOf('&')!=-1){
							strBuf.append("&");
						}else{
							strBuf.append("?");
						}
						strBuf.append(JSFileManager.getVersionNum());
					}
				}else{
					strBuf.append(JSFileManager.getJavaScriptDomain());
					// startWithRoot means srcHTML already begins with "/", so no extra slash is
					// added.
					if(!startWithRoot){
						strBuf.append("/");
					}
					strBuf.append(srcHTML);
					if(srcHasParam){
						strBuf.append("&");
					}else{
						strBuf.append("?");
					}
					strBuf.append(JSFileManager.getVersionNum());
				}
				out.print(strBuf.toString());
			}
			break;

			default :
		}
	}
	
	private String encodeParam(String value) throws IOException {
		// Null passes through as null; other values are URL-encoded in the configured charset.
		return (value==null)?null:URLEncoder.encode(value, getCharsetEncoding());
	}

	/**
	 * Escapes the five HTML-significant characters; null input returns null.
	 */
	private static String htmlEncode(String value) {
		if(value==null) return null;
		StringBuffer buf = new StringBuffer(value.length());
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append(DOUBLE_QUOTE); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Renders tokens into a string with the same rules as printTokens, so SRC can build a URL from
	 * templated text.
	 */
	private String getTokensString(Vector tokens, int idx, SessionObj session, String pagePrefix, String pageServletURI, String triggerPage) throws IOException{
		StringWriter strWriter = new StringWriter();
		printTokens(tokens, idx, new PrintWriter(strWriter), session, pagePrefix, pageServletURI, triggerPage);
		return strWriter.toString();
	}
	
	public static String getPage(HttpServletRequest req) {		
		String page = req.getParameter("pg");
		if(page==null) page = req.getParameter("page");
		return page;
	}
	
	/**
	 * Returns the first dotted segment: "Main.Cart.Item" gives "Main". A prefix without dots, or
	 * null, is returned as is.
	 */
	public static String getPage(String pagePrefix) {		
		int idx=-1;
		if(pagePrefix!=null&&(idx=pagePrefix.indexOf("."))!=-1) {
			return pagePrefix.substring(0,idx);
		}
		return pagePrefix;
	}
	
	/**
	 * Get trigger page from "tg" request parameter
	 *
	 */
	public static String getTriggerPage(HttpServletRequest req) {		
		String triggerPage = req.getParameter("tg");
		if(triggerPage==null) {
			triggerPage = req.getParameter("triggerPage");
		}
		
		//no "tg" request parameter but have other request parameters, top level page is the same as the trigger page
		if(triggerPage==null) {
			Enumeration en = req.getParameterNames();
			int cnt=0;
			while(en.hasMoreElements()) {
				en.nextElement();
				cnt++;
			}
			// Counts all parameters. Example: "?pg=Main&cmd=save" gives "Main", but "?pg=Main"
			// alone gives null.
			if(cnt>1) triggerPage = getPage(req);
		}
		
		return triggerPage;
	}
	
	/**
	 * Get trigger page from page prefix
	 *
	 */
	public static String getTriggerPage(String pagePrefix) {		
		int idx=-1;
		// Returns the last dotted segment: "Main.Cart.Item" gives "Item".
		if(pagePrefix!=null&&(idx=pagePrefix.lastIndexOf("."))!=-1) {
			return pagePrefix.substring(idx+1);
		}
		return pagePrefix;
	}
	
	/**
	 * Get page prefix from "pfx" request parameter
	 *
	 */
	public static String getPagePrefix(HttpServletRequest req) {		
		String pagePrefix = req.getParameter("pfx");
		if(pagePrefix==null) {
			pagePrefix = req.getParameter("pagePrefix");
		}
		if(pagePrefix==null) {
			String triggerPage = getTriggerPage(req);
			String page = getPage(req);
			if(page!=null) {
				// Example: pg "Main" and tg "Cart" give "Main.Cart"; a tg equal to the page, or no
				// tg, gives "Main". No page leaves the prefix null.
				if(triggerPage!=null&&!page.equals(triggerPage)) pagePrefix=page+"."+triggerPage;
				else pagePrefix=page;
			}
						
		}
		return pagePrefix;
	}
	
	public static String getViewName(HttpServletRequest req, String defaultView) {
		String tg = getTriggerPage(req);
		if(tg!=null) {
			// The view is the text after the first hyphen: trigger "Cart-summary" gives "summary";
			// no hyphen returns defaultView.
			int i=tg.indexOf("-");
			if(i!=-1) {
				return tg.substring(i+1);
			}
		}
		return defaultView;
	}
	
	public static String getCommand(HttpServletRequest req) {		
		String command = req.getParameter("cmd");
		if(command==null) command = req.getParameter("command");
		return command;
	}

	/**
	 * Finds sessionValue in the following order:
	 * local value
	 * page value, in nested pages, uses pagePrefix to locate the correct page
	 * user value
	 * global value
	 *
	 */
	protected static Object getSessionValue(SessionObj session, String pagePrefix, String attrName) {
		// The first non-null layer wins, so a local value hides a page, user or global value of
		// the same name.
		Object obj = session.getLocalValue(attrName);
		if(obj!=null) return obj;
		obj = session.getPageSessionValue(pagePrefix+"."+attrName);
		if(obj!=null) return obj;
		obj = session.getUserSessionValue(attrName);
		if(obj!=null) return obj;
		obj = session.getGlobalSessionValue(attrName);
		return obj;
	}
	
	/**
	 * Builds template + suffix, then "-" plus each non-null domain value in order, then style. An
	 * empty result is logged but still returned, and PageManager is then asked for an empty name.
	 */
	private String calculateTemplateName(String template, String suffix, String domain, String style, PageToken token, SessionObj session, String pagePrefix) {
		StringBuffer tmplBuf = new StringBuffer();
		if(template!=null) tmplBuf.append(template);
		if(suffix!=null) tmplBuf.append(suffix);
		
		String[] domainProps = (String[])token.get(domain);
		if(domainProps!=null&&domainProps.length>0) {		
			for(int i=0; i<domainProps.length; i++) {
				Object obj = getSessionValue(session, pagePrefix, domainProps[i]);
				if(obj != null){
					String dProp = (String)obj;
					tmplBuf.append("-").append(dProp);
				}
			}
		}
				
		if(style!=null) tmplBuf.append(style);
		
		String s = tmplBuf.toString();

		if( s.length()==0 ) {
			LogService.err("calculateTemplateName template/suffix/domain/style/pagePrefix:"+template+"/"+suffix+"/"+domain+"/"+style+"/"+pagePrefix);
		}
		
		return s;
	}
	
	private static String _systemURL="/PageServlet";
	public static String getSystemURL() { 
		return _systemURL; 
	}
	/**
	 * Membership is exact and case-sensitive against the configured list.
	 */
	public boolean savePage(String pageName) {
		return _statefulPages.contains(pageName);
	}

	// determine which pages needs state saving
 	private static Vector _statefulPages = new Vector(); 
	private final static String _TMPL_TG = "TmplTg";
	static { 
		// Read once when the class loads. Entries are split on commas without trimming, so "a, b"
		// stores " b" with its space.
		String temp=PropertyManager.getString("fw.statemanagement.save.pages", null);
		StringTokenizer tokenizer;
		if (temp != null) {
			tokenizer = new StringTokenizer(temp, ",");
			while (tokenizer.hasMoreElements()) {
				_statefulPages.addElement(tokenizer.nextElement());
			} 
		}
	}
	
 	/**
 	 * An empty body tag counts as none, which also turns off header tokens and CLOSE_BODY.
 	 */
 	public boolean hasBodyTag() {
		if(bodyTag==null) {
			return false; 
		} else {
			return bodyTag.length()>0;
		}
	}
 	
	public String getCharsetEncoding() {
		if(_encoding==null) {
			// Falls back to ISO-8859-1 when the property is unset; the value is cached for the
			// life of the class.
			_encoding = PropertyManager.getString("system.encoding", "ISO-8859-1");
		}
		return _encoding;
	}
	
  public static void setPageSuffix(SessionObj session, String pg, String val) {
  	// Stores under pg + ".TmplTg", the default key.
  	setPageSuffix(session, pg, _TMPL_TG, val);
  }
  
  public static void setPageSuffix(SessionObj session, String pg, String key, String val) {
  	// Keyed as pg + "." + key, which getSessionValue finds when called with prefix pg and
  	// attribute key.
  	session.setPageSessionValue(pg+"."+key, val);
  }
}
