// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions of the host's property values.
 */
public class Convert {
	private static final Pattern FILE_SIZE = Pattern.compile("(\\d+)(?:([KMG])B?)?", Pattern.CASE_INSENSITIVE);

	/**
	 * Parse a file size: a whole number of bytes, or one followed by K/KB, M/MB or G/GB in any
	 * case, each step being 1024 times the one before (so "100MB" is 104857600).
	 * 
	 * @param size the text of the size
	 * @return the size in bytes
	 * @throws IllegalArgumentException when the text is no size
	 */
	public static long parseFileSize(String size) {
		Matcher m = FILE_SIZE.matcher(size.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Not a file size: [" + size + "]");
		int steps = m.group(2) == null ? 0 : "KMG".indexOf(m.group(2).toUpperCase()) + 1;
		return Long.parseLong(m.group(1)) << (10 * steps);
	}
}
