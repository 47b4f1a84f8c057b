package org.lanvotro.mock.servlet;

import java.util.StringTokenizer;

/**
 * <p>
 * A path specification of a servlet.
 */
class Path implements Cloneable {
	private static final String THIS_DIR = ".";
	private static final String PARENT_DIR = "..";

	/**
	 * Normalized segments with no separators, "." or empty parts; never changed after
	 * construction.
	 */
	private final String[] elements;
	final boolean absolute;

	/**
	 * gets the separator character.
	 */
	private final static char SEP = '/';

	static final Path ROOT = new Path("/");

	private Path(String[] els, boolean abs) {
		this.elements = els;
		this.absolute = abs;
	}

	private Path(String[] els, int offset, int length, boolean abs) {
		this.elements = new String[length];
		System.arraycopy(els, offset, elements, 0, length);
		this.absolute = abs;
	}

	/**
	 * @param path
	 */
	Path(String path) {
		// An empty string gives an empty relative path; null throws IllegalArgumentException.
		checkNullPath(path);
		if (path.length() > 0) {
			absolute = path.charAt(0) == '/';
			StringTokenizer st = new StringTokenizer(
					path, String.valueOf(SEP));
			int n = st.countTokens();
			String[] els = new String[n];
			int i = 0;
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				// ".." removes the previous segment only if it is a real name, so "/a/./b/../c"
				// becomes "/a/c" while "../x" keeps its "..".
				if (PARENT_DIR.equals(tok) && i > 0
						&& !PARENT_DIR.equals(els[i - 1])) {
					i--;
					continue;
				}
				if (tok.length() > 0 && !THIS_DIR.equals(tok)) {
					els[i++] = tok;
				}
			}
			// Shrinks the array when segments were dropped or cancelled.
			if (i < n) {
				this.elements = new String[i];
				System.arraycopy(els, 0, this.elements, 0, i);
			} else {
				this.elements = els;
			}
		} else {
			elements = new String[0];
			absolute = false;
		}
	}

	/**
	 * @param path
	 */
	private void checkNullPath(Object path) {
		if (path == null) {
			throw new IllegalArgumentException("path is null.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	protected Object clone() throws CloneNotSupportedException {
		return new Path(elements, 0, elements.length, absolute);
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public boolean isRelative() {
		return !absolute;
	}

	/**
	 * gets the sub-path of this path, from the index <code>beg</code>
	 * (inclusive), the index <code>end</code> (exclusive).
	 * 
	 * @param beg
	 *            index position.
	 * @param end
	 *            index position.
	 * @return a Path object referring to the sub path of this path.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the range is outside this path boundary or, begin index
	 *             is not <= end index.
	 */
	public Path subPath(int beg, int end) {
		int n = elements.length;
		// beg must be below the size, so an empty path has no sub-paths; beg equal to end gives an
		// empty path.
		if (beg < 0 || beg >= n || end > n || beg > end) {
			throw new ArrayIndexOutOfBoundsException(
					"Invalid range: [" + beg + ":" + end
							+ "], valid range is [0:" + n + "].");
		}
		// Only a sub-path starting at the first segment keeps the absolute flag.
		return new Path(elements, beg, end - beg, beg == 0
				? absolute
				: false);
	}

	/**
	 * @return parent path.
	 */
	public Path getParent() {
		int n = elements.length;
		if (n == 0) {
			return null;
		}
		// The parent of "/a" is the root "/"; an empty path has no parent.
		return subPath(0, n - 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (absolute) {
			sb.append(SEP);
		}
		for (int i = 0; i < elements.length; i++) {
			sb.append(elements[i]).append(SEP);
		}
		// remove the last slash.
		int n = sb.length();
		// Keeps a lone "/" for the root; an empty relative path prints as "".
		if (n > 1) {
			sb.deleteCharAt(n - 1);
		}
		return sb.toString();
	}

	/**
	 * gets the size of this path, i.e., the number of elements.
	 * 
	 * @return n, where n is the number of elements.
	 */
	public int size() {
		return elements.length;
	}

	/**
	 * Concatenates a path to this path. Result is absolute only if this path is
	 * absolute.
	 * 
	 * @param path
	 *            a path to concatenate, must not be <code>null</code>.
	 * @return a new Path object referring to the concatenated path.
	 * @throws IllegalArgumentException
	 *             if <code>path</code> is <code>null</code>.
	 */
	public Path concat(String path) {
		return concat(new Path(path));
	}

	/**
	 * Concatenates a path to this path. Result is absolute only if this path is
	 * absolute.
	 * 
	 * @param path
	 *            a path to concatenate.
	 * @return a new Path object referring to the concatenated path.
	 * @throws IllegalArgumentException
	 *             if <code>path</code> is <code>null</code>.
	 */
	public Path concat(Path path) {
		checkNullPath(path);
		int s1 = size();
		int s2 = path.size();
		// in path contemplation, all '..'s' at begining mean previous elements
		// of this path do not matter.
		int i = 0;
		// Each leading ".." of the argument drops one trailing segment of this path: "/a/b" with
		// "../c" gives "/a/c". A ".." past the first segment stays: "a" with "../../c" gives
		// "../c". The argument's absolute flag is ignored.
		while (i < s2 && i < s1 && PARENT_DIR.equals(path.elements[i])) {
			i++;
		}
		s1 = s1 - i;
		s2 = s2 - i;
		String[] els = new String[s1 + s2];
		System.arraycopy(elements, 0, els, 0, s1);
		System.arraycopy(path.elements, i, els, s1, s2);
		return new Path(els, absolute);
	}

	/**
	 * Matches this path against servlet mapping algorithm specified in servlet
	 * specification. The first segment of pattern served as servlet base path.
	 * <p>
	 * 
	 * @param urlPattern
	 *            a pattern (by servlet specification), must not be
	 *            <code>null</code>.
	 * @return a Path object referring to the relative path for the servlet,
	 *         or <code>null</code> if not matches. If <code>urlPattern</code>
	 *         is a '/*', then <code>this</code> path is returned intact.
	 * @throws IllegalArgumentException
	 *             if <code>urlPattern</code> is <code>null</code>.
	 */
	public Path match(String urlPattern) {
		Path pattern = new Path(urlPattern);
		// A relative path never matches an absolute pattern, but an absolute path may match a
		// relative one.
		if (isRelative() && pattern.isAbsolute()) {
			return null;
		}
		int n = pattern.size();
		int myN = size();
		// "/" or "" matches everything and returns an unchanged copy.
		if (n == 0) { // pattern is / or ''.
			return new Path(elements, 0, elements.length, absolute);
		}
		if (n <= myN) {
			int i = 0;
			for (; i < n; i++) {
				String p = pattern.elements[i];
				String e = elements[i];
				// A trailing "*" stands for the rest of the path, as in the last branch below:
				// "/greet/*" gives "/greet" for "/greet/en/x", and "/*" gives the path intact.
				if (i == n - 1 && "*".equals(p)) {
					return i > 0 ? subPath(0, i) : new Path(elements, 0, elements.length, absolute);
				}
				// A segment matches on "*", on a suffix pattern such as "*.jsp" against "x.jsp",
				// or on equal text.
				if ("*".equals(p)
						|| (p.length() > 1 && p.charAt(0) == '*'
								&& e.endsWith(p.substring(1)))
								|| p.equals(e)) {
					continue;
				} else {
					return null;
				}
			}
			return subPath(0, i);
		} else if (n == myN + 1 && "*".equals(pattern.elements[myN])) {
			// returns this path intact (it's a '/*' pattern).
			return new Path(
					elements, 0, elements.length, absolute);

		} else {
			return null;
		}
	}

	/**
	 * gets the sub path starting from <code>i</code> to the end of path.
	 * 
	 * @param i
	 *            the index of element.
	 * @return a new Path object referring to the sub-path of this path from
	 *         <code>i</code> to the end of path.
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Path subPath(int i) {
		return subPath(i, elements.length);
	}

	/**
	 * Makes relative path.
	 * 
	 * @return a new relative Path object with the elements of this path.
	 */
	public Path makeRelative() {
		return new Path(elements, 0, elements.length, false);
	}

	/**
	 * Compares with another Path object.
	 * 
	 * @param obj
	 *            an object, possible be a Path object.
	 * @return <code>true</code> only if <code>obj</code> is also a Path
	 *         object and of the same type (ie, either full path or relative
	 *         path), and has the same elements.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Path) {
			Path that = (Path) obj;
			if (that.elements.length == this.elements.length) {
				for (int i = 0; i < elements.length; i++) {
					if (!this.elements[i].equals(that.elements[i])) {
						return false;
					}
				}
				// Paths with the same segments but different absolute flags are not equal.
				return this.absolute == that.absolute;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Consistent with equals, since equal paths print the same string.
		return toString().hashCode();
	}
}
