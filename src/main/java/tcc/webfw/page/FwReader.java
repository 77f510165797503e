package tcc.webfw.page;

import java.io.CharArrayWriter;
import java.util.Hashtable;

/**
 * Cursor over a template's characters that tracks line and column in the current Mark.
 */
public final class FwReader
{  
    protected Mark _current = null;

    String _templateName = null;

    int _currFieldId = 0;
    int _size = 0;

    public void loadTemplate(String templateName, String templateStr)
    {
		CharArrayWriter caw = new CharArrayWriter();
		caw.write(templateStr,0,templateStr.length());
		caw.close();

        _templateName = templateName;

        // Only the first load creates the Mark; later calls change the name but keep reading the
        // first template.
        if (_current == null)
        {
            _current = new Mark(this,caw.toCharArray(), 1, templateName,"UTF-8");
        }
    }

    public boolean hasMoreInput()
    {
        if (_current.cursor >= _current.stream.length)
        {
            return false;
        }
            
        return true;
    }

    
    /**
     * Returns -1 at end of input and keeps line and column in step with the cursor.
     */
    public int nextChar()
    {
        int ch;

        if (hasMoreInput()== false) 
        {
            return -1;
        }

        ch = _current.stream[_current.cursor];
        
        _current.cursor++;
        
            if (ch == '\n')
            {
                _current.line++;
                _current.col = 0;
            }
            else
            {
                _current.col++;
            }
        return ch;
    }

    public String getTemplateName() { return _templateName; }


    /**
      * read text up to the next '<' or the end of the stream
      */
    String nextContent()
    {
        int ch;
        // Counts the first character before the loop, since the loop advances before looking at
        // each character.
        int cur_cursor = _current.cursor;
        int len = _current.stream.length;

        ch = peekChar();
        if (ch == '\n')
        {
            _current.line++;
            _current.col = 0;
        }
        else
        {
            _current.col++;
        }

        while(true)
        {
            _current.cursor++;
            if (_current.cursor >= len)
                break;

            ch = _current.stream[_current.cursor];
            if (ch == '<')
                break;

            if (ch == '\n')
            {
                _current.line++;
                _current.col = 0;
            }
            else
            {
                _current.col++;
            }
        }

        // The returned text stops before '<', which stays unread.
        return new String(_current.stream, cur_cursor, _current.cursor - cur_cursor);
    }
    /**
      * get all remain string
      */
    public String getString(Mark start)
    {
        String str;
        Mark oldStart = mark();
        reset(start);
        str = new String(_current.stream, _current.cursor, _current.stream.length - _current.cursor);
        reset(oldStart);
        return str;
    }

    /**
     * Returns -1 at end of input, like nextChar.
     */
    public int peekChar()
    {
        return hasMoreInput() ? _current.stream[_current.cursor] : -1;
    }

    public char[] getChars(Mark start, Mark stop)
    {
        Mark oldStart = mark();

        reset(start);

        CharArrayWriter caw = new CharArrayWriter();
        // Relies on Mark.equals matching positions; stop must lie at or after start or this never
        // ends.
        while(stop.equals(mark()) == false)
        {
            caw.write(nextChar());
        }        

        caw.close();

        reset(oldStart);

        return caw.toCharArray();
    }
    /** 
     * Gets the current position in the input stream.  
     */
    public Mark mark()
    {
        return new Mark(_current);
    }

    /**
     * Reset to an earlier position in the input stream.
     */
    public void reset(Mark mark) {
    	// We need to clone the mark so we can reuse
        // it again in the future
        _current = new Mark(mark);
    }
    
    /**
     * Determine if the current stream contains the specified string from
     * the current positioned.
     *
     * @param   string to check for
     * @return  true if the string is present, false if not
     */
    public boolean matches(String string)
    {
        // Lookahead only: the position is restored on both match and mismatch.
        Mark mark = mark();
        int ch = 0;
        int i = 0;
    
        do
        {
            ch = nextChar();
            if ((char)ch == string.charAt(i++))
                continue;

            reset(mark);
            return false;
        }while(i < string.length());
    
        reset(mark);   
        return true;
    }
    /**
     * Advances by the specified number of character(s).
     *
     * @param       charCount    to advance
     */
    public void advance(int charCount) {
        while (--charCount >= 0) {
            nextChar();
        }
    }
    /**
     * Skips whitespace and returns the number of characters skipped
     *
     * @return      number of characters skipped
     */
    public int skipSpaces()
    {
        int size = 0;
        while (isSpace()) 
        {
            size++;
            nextChar();
        }
        return size;
    }  
    /**
     * Decides if a character is a space character
     *
     */
    final boolean isSpace()
    {
        // Every control character and space (code 32 or below) counts as whitespace; the end of
        // input does not.
        int ch = peekChar();
        return ch != -1 && ch <= 32;
    }
    /**   
     * Skip over text up to and including the specified limit string
     *
     * @param       limit   string to skip until
     * @return      the position where the limit starts, or null if it was not found
     */
    public Mark skipUntil(String limit)
    {    
    	int limlen = limit.length();
    	Mark ret = mark();
        int ch = nextChar();
        while (ch != -1)
        {
            if (ch == limit.charAt(0))
            {
                int i;
                for (i = 1; i < limlen; i++)
                {
                    // Only characters after the first are lower-cased, so limit should be given in
                    // lower case apart from its first character.
                    if (Character.toLowerCase((char)nextChar()) != limit.charAt(i))
                    {
                        break; // from for loop
                    }
                }

                if (i == limlen)
                {
                    return ret;
                }
                // A partial match may hide the real limit: go on from the character after its start.
                reset(ret);
                nextChar();
            }
            // The returned mark is the position of the limit's first character, taken before
            // reading it.
            ret = mark();
            ch = nextChar();
        }
                                                       
        return null;
    } 

	private boolean isDelimiter() throws ParseException
	{
		if(isSpace())
		{
			return true;
		}
		else
		{
			int ch = peekChar();
			if(ch == -1 || ch == '=' || ch == '>' || ch == '"' || ch == '\'' || ch == '/')
			{
				return true;
			}
			else if(ch == '-')
			{
				Mark mark = mark();
                if((ch = nextChar()) == '>'
                    || (ch == '-' && (nextChar() == '>')))
                {
					reset(mark);
					return true;
				}
				reset(mark);
			}
			return false;
		}
	}

    public String parseToken(boolean quoted) throws ParseException
    {
        StringBuffer stringBuffer = new StringBuffer();
		skipSpaces();
        stringBuffer.setLength(0);

        int ch = peekChar();
        if(quoted)
        {
            if(ch == '"' || ch == '\'')
            {
                char endQuote = ch == '"' ? '"' : '\'';

                // consume the opening quote
                ch = nextChar();
                // A backslash takes the next character literally, e.g. 'a\'b' yields a'b.
                for(ch = nextChar(); (ch != endQuote) && (ch != -1); ch = nextChar())
                {
                    if(ch == '\\')
                    {
                        ch = nextChar();
                    }
                    stringBuffer.append((char)ch);
                }
                if(ch == -1)
                {
                    throw new ParseException(mark(), "unterminated quote");
                }
            }
            else
            {
                throw new ParseException(mark(), "no quoted");
            }
        }
        else if(isDelimiter())
        {
            return stringBuffer.toString();
        }
        else
        {
            do
            {
                ch = nextChar();
                // Outside quotes, backslash only escapes quotes, '>' and '%'; otherwise it is kept
                // as a character.
                if(ch == '\\'
                    && (peekChar() == '"' || peekChar() == '\'' || peekChar() == '>' 
					    || peekChar() == '%'))
                {
                    ch = nextChar();
                }
                stringBuffer.append((char)ch);
            }while(!(isDelimiter()));
        }
        return stringBuffer.toString();
    }    

	/*处理属性及其值*/
	private void parseAttributeValue(Hashtable into) throws ParseException
	{
		skipSpaces();
		String	name = parseToken(false);
		skipSpaces();

		// Every attribute needs an explicit value; bare names are rejected.
		if(peekChar() != '=')
		{
			throw new ParseException(mark(), "attribute "+ name + " contains novalue");
		}

		nextChar();

		skipSpaces();
		// Values must be quoted with ' or ".
		String value = parseToken(true);
		skipSpaces();
		into.put(name, value);
	}

	public Hashtable parseTagAttributes() throws ParseException
	{
		final int SIZE = 11;
		Hashtable values = new Hashtable(SIZE);
		
		while(true)
		{				
			skipSpaces();

			int ch = peekChar();
			if(ch == '>')
			{
				break;
			}
			else
			{
				// "/>" ends the attribute list like ">", and the reset leaves both characters
				// unread for the caller.
				if(ch == '/'){
					Mark mark = mark();
					ch = nextChar();
					try{
						if(nextChar() == '>'){
							break;
						}
					}finally{
						reset(mark);
					}
				}
				if(ch == -1)
				{
					throw new ParseException(mark(), "attribute is unterminated");
				}

				parseAttributeValue(values);
			}
		}
		return values;
	}
}
