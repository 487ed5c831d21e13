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

	/**
	 * A column with the given images.
	 * 
	 * @param before the before image, or null when absent
	 * @param after the after image, or null when absent
	 */
	public DsColumn(DsColumn before, DsColumn after) {
		this.before = before;
		this.after = after;
		this.value = null;
	}

	/**
	 * An image of a column.
	 * 
	 * @param value the value as text, or null for an SQL NULL
	 */
	public DsColumn(String value) {
		this.before = null;
		this.after = null;
		this.value = value;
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
