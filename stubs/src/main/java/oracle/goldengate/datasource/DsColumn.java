// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * A column of an operation, holding an optional before and an optional after image. An image
 * is itself a DsColumn that holds a value, where a null value is an SQL NULL.
 */
public class DsColumn {
	private final DsColumn before;
	private final DsColumn after;
	private final String value;

	private DsColumn(DsColumn before, DsColumn after) {
		this.before = before;
		this.after = after;
		this.value = null;
	}

	private DsColumn(String value) {
		this.before = null;
		this.after = null;
		this.value = value;
	}

	/**
	 * @param value the value as text, or null for an SQL NULL
	 * @return a column with a before image alone
	 */
	public static DsColumn before(String value) {
		return new DsColumn(new DsColumn(value), null);
	}

	/**
	 * @param value the value as text, or null for an SQL NULL
	 * @return a column with an after image alone
	 */
	public static DsColumn after(String value) {
		return new DsColumn(null, new DsColumn(value));
	}

	/**
	 * @param before the before value as text, or null for an SQL NULL
	 * @param after the after value as text, or null for an SQL NULL
	 * @return a column with both images
	 */
	public static DsColumn both(String before, String after) {
		return new DsColumn(new DsColumn(before), new DsColumn(after));
	}

	/**
	 * @return the before image, or null when absent
	 */
	public DsColumn getBefore() {
		return before;
	}

	/**
	 * @return the after image, or null when absent
	 */
	public DsColumn getAfter() {
		return after;
	}

	/**
	 * @return true when this image is an SQL NULL
	 */
	public boolean isValueNull() {
		return value == null;
	}

	/**
	 * @return the text of this before image
	 */
	public String getBeforeValue() {
		return value;
	}

	/**
	 * @return the text of this after image
	 */
	public String getAfterValue() {
		return value;
	}
}
