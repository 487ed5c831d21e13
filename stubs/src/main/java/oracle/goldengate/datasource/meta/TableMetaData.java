// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.meta;

/**
 * The metadata of a source table.
 */
public class TableMetaData {
	final TableName tableName;
	private final ColumnMetaData[] columns;

	/**
	 * @param tableName the table's name
	 * @param columns its columns, in table order
	 */
	public TableMetaData(TableName tableName, ColumnMetaData... columns) {
		this.tableName = tableName;
		this.columns = columns;
	}

	/**
	 * @param index the column's position, from 0
	 * @return the column's metadata
	 */
	public ColumnMetaData getColumnMetaData(int index) {
		return columns[index];
	}
}
