package org.lanvotro.mock.servlet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses and produces a MIME {@code Content-type} header.  Each {@code Content-type}
 * consists of three parts:
 * <p>
 * <ol>
 * <li><b>Type:</b> Required.</li>
 * <li><b>Subtype:</b> Optional, follows the type after a {@code /}.</li>
 * <li><b>Parameters:</b> Optional name-value pairs.  Parameter names are stored in
 * lower case.  Values are quoted on output if they contain a quote, apostrophe,
 * backslash, space, {@code ;} or {@code =}.</li>
 * </ol>
 * <p>
 * The MIME type is in the form {@code TYPE/SUBTYPE} and its parameters are specified
 * using {@code name=value} pairs.  If more than one parameter is provided, they
 * should be separated by semi-colons {@code ;}.
 * <p>
 * this class provides a subset of the MIME specification: it does not encode
 * non-ASCII characters, does not fold lines or encode comments and thus is limited to
 * allowing only the following characters in the Type, Subtype and parameter names:
 * <ul>
 * <li>- (dash)</li>
 * <li>. (dot, period)</li>
 * <li>&nbsp; (space)</li>
 * <li>Lower case alphabet (a - z)</li>
 * <li>Upper case alphabet (A - Z)</li>
 * <li>Digits (0 - 9)</li>
 * </ul> 
 * <p>
 * This class must not be used if any of the above mentioned MIME specification
 * features are needed to be recognized.
 */
class ContentType {
	
	/** Characters that need to be quoted in a param's value */
	private static final char[] NEED_QUOTE = {'"', '\'', '\\', ' ', ';', '=',};	

	private static final int _A = 'A';
	private static final int _Z = 'Z';

	private static final int _a = 'a';
	private static final int _z = 'z';

	private static final int _0 = '0';
	private static final int _9 = '9';

	private static final String _allowedchars = "-. ";	

	/**
	 * Only the type is checked for null or blank. The subtype is stored as given and may be null,
	 * in which case toString leaves it out.
	 */
	ContentType (String type, String subtype) {
		checkStr(type);
		mtype = type;
		msubtype = subtype;
	}

	/**
	 * Creates a new {@code ContentType} from the given MIME mimetype string.
	 *
	 * @param mimetype the mimetype string to be parsed, trimmed and saved in this
	 * object
	 * @throws IllegalArgumentException if {@code mimetype} is an invalid MIME mimetype
	 * string expression
	 */
	public ContentType (String mimetype) {
		mimetype = checkStr(mimetype);
		parse(mimetype);
	}

	private String checkStr(String mimetype) {
		if (mimetype != null) mimetype = mimetype.trim();
		if (mimetype == null || mimetype.length() == 0) {
			throw new IllegalArgumentException("null or empty mimetype string: " + mimetype);
		}
		return mimetype;
	}

	/**
	 * Returns the mimetype String expression represented by this object.
	 */
	public String toString() {
		// Produces "type/subtype; name=value". For example, text and html with charset UTF-8 give
		// "text/html; charset=UTF-8".
		StringBuffer sb = new StringBuffer(mtype);
		if (msubtype != null) sb.append('/').append(msubtype);

		Iterator iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			sb.append("; ").append(entry.getKey()).append('=').append(quote((String)entry.getValue()));
		}
		
		return sb.toString();			
	}

	/**
	 * Names are lower-cased on both set and get, so lookup ignores case.
	 */
	public String getParameter(String pname) {
		if (pname == null) return null;
		return (String)params.get(pname.toLowerCase());
	}

	public void setParameter(String pname, String pval) {
		if (pname == null) return;
		params.put(pname.toLowerCase(), pval);
	}

	private static void _checkValidTypeChar(char c, int pos) {
		if ((c >= _a && c <= _z)
			 ||
			(c >= _A && c <= _Z)
			 ||
			(c >= _0 && c <= _9)
			 ||
			_allowedchars.indexOf(c) >= 0
			) {
			return;
		}
		throw new IllegalArgumentException("invalid character for mimetype at column ["+pos+"] : '" + c + '\'');
	}

	private static String _collect(StringBuffer sb) {
		return _collect(sb, true);
	}
	/**
	 * Empties the buffer so the next token starts fresh. With trim, a space can only remain inside
	 * the token, as in "text html", and that is rejected.
	 */
	private static String _collect(StringBuffer sb, boolean trim) {
		String ret = sb.toString();
		sb.delete(0, sb.length());
		if (trim) {
			ret = ret.trim();
			if (ret.indexOf(' ') > 0) {
				throw new IllegalArgumentException("invalid white space in '" + ret + "'"); 
			}
		}
		return ret;
	}

	private static final int _START = 0;	
	private static final int _SUBTYPE = 1;
	private static final int _PNAME = 2;
	private static final int _PVAL = 3;
	private static final int _QUOTED = 4;	
	private static final int _UNQUOTED = 5;
	private static final int _QCLOSED = 6;	
			
	/**
	 * Single pass state machine: the type runs up to '/', the subtype up to ';', then name=value
	 * pairs follow, separated by ';'. A ';' before any '/' fails the character check, so
	 * parameters are only accepted after a subtype, and "text;charset=x" is rejected.
	 */
	private void parse(String s) {
		int state = _START;
		char[] chs = s.toCharArray();
		StringBuffer buf = new StringBuffer(16);
		String pname = "";
		for (int i=0; i<chs.length; i++) {
			char c = chs[i];

			switch (state) {
			case _START:
				if (c == '/') {
					state = _SUBTYPE;
					mtype = _collect(buf);
				}
				else {
					_checkValidTypeChar(c, i);
					buf.append(c);
				}
				break;
			case _SUBTYPE:
				if (c == ';') {
					state = _PNAME;
					msubtype = _collect(buf);
				}
				else {
					_checkValidTypeChar(c, i);
					buf.append(c);
				}
				break;
			case _PNAME:
				if (c == '=') {
					state = _PVAL;
					pname = _collect(buf);
				}
				else {
					_checkValidTypeChar(c, i);
					buf.append(c);			
				}
				break;
			// Only the first character after '=' decides whether the value is quoted.
			case _PVAL:
				if (c == '"') {
					state = _QUOTED;
				}
				else {
					state = _UNQUOTED;
					buf.append(c);
				}
				break;
			case _UNQUOTED:
				if (c == ';') {
					state = _PNAME;
					setParameter(pname, _collect(buf, false));
					pname = "";
				}
				else {
					buf.append(c);
				}
				break;
			case _QUOTED:
				char prev = (i == 0) ? 0 : chs[i-1];
				if (c == '"' && prev != '\\') {
					state = _QCLOSED;
					setParameter(pname, _collect(buf, false));
					pname = "";
				}
				else if (c == '\\' && prev != '\\') {
					// an escaping backslash is dropped; the next character is kept
					;
				}
				else {
					buf.append(c);
				}
				break;

			// After a closing quote, only spaces may appear before the next ';'.
			case _QCLOSED:
				if (c == ' ') {
					
				}
				else if (c == ';') {
					state = _PNAME;
				}
				else {
					throw new IllegalArgumentException("expecting ';' at column ["+i+"] but found: " + c);
				}
				break;				
			}
		}

		// The input ended mid-token. A trailing ';' leaves _PNAME and is rejected, as is an open
		// quote. "charset=" ends in _PVAL and stores an empty value.
		switch (state) {
		case _START:
			mtype = _collect(buf);
			break;
		case _SUBTYPE:
			msubtype = _collect(buf);
			break;
		case _PNAME:
			throw new IllegalArgumentException("param name [" + _collect(buf) + "] with no value.");
		case _UNQUOTED:
		case _PVAL:
			setParameter(pname, _collect(buf));
			break;
		case _QUOTED:
			throw new IllegalArgumentException("unclosed quote in value for [" + pname + "]: " + _collect(buf));
		}
	}

	/**
	 * Field initializers run before any constructor body, so parse can already fill this map.
	 * Insertion order is kept, so toString lists parameters in the order they were parsed or first
	 * set.
	 */
	private LinkedHashMap params = new LinkedHashMap();
	private String mtype;
	private String msubtype;


	/**
	 * Spaces, ';' and '=' are only enclosed in quotes. '"', '\'' and '\\' are also escaped with a
	 * backslash, which parse drops again. Example: it's becomes "it\'s".
	 */
	private static String quote(String s) {
		boolean needquote = false;
		for (int i=0; i<NEED_QUOTE.length; i++) {
			if (s.indexOf(NEED_QUOTE[i]) >= 0) {
				needquote = true;
				break;
			}
		}
		if (needquote) {
			char[] chs = s.toCharArray();
			StringBuffer sb = new StringBuffer(s.length() + 8);
			sb.append('"');
			for (int i=0; i<chs.length; i++) {			
				char c = chs[i];
				switch (c) {
				case '"':
				case '\'':
				case '\\':
					sb.append('\\').append(c); break;
				default:
					sb.append(c);
				}
			}
			sb.append('"');
			return sb.toString();
		}
		else {
			return s;
		}
	}

	public String getType() {
		return mtype;
	}

	public String getSubtype() {
		return msubtype;
	}
}
