// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.meta;

/**
 * The name of a source table.
 */
public class TableName {
	private final String originalName;

	/**
	 * @param originalName the name as the source knows it, e.g. "HR.EMP"
	 */
	public TableName(String originalName) {
		this.originalName = originalName;
	}

	/** @return the name as the source knows it */
	public String getOriginalName() {
		return originalName;
	}
}
