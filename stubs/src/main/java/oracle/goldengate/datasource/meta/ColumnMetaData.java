// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.meta;

/**
 * The metadata of a table's column.
 */
public class ColumnMetaData {
	private final String originalColumnName;
	private final boolean keyCol;

	/**
	 * @param originalColumnName the column's name as the source knows it
	 * @param keyCol true when the column is part of the key
	 */
	public ColumnMetaData(String originalColumnName, boolean keyCol) {
		this.originalColumnName = originalColumnName;
		this.keyCol = keyCol;
	}

	/** @return the column's name as the source knows it */
	public String getOriginalColumnName() {
		return originalColumnName;
	}

	/** @return true when the column is part of the key */
	public boolean isKeyCol() {
		return keyCol;
	}
}
