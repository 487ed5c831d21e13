// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of the source tables, looked up by table name.
 */
public class DsMetaData {
	private final Map<String, TableMetaData> tables = new HashMap<>();

	/**
	 * @param tables the source tables' metadata
	 */
	public DsMetaData(TableMetaData... tables) {
		for (TableMetaData table : tables)
			this.tables.put(table.tableName.getOriginalName(), table);
	}

	/**
	 * @param tableName a table's name
	 * @return its metadata, or null when the table is unknown
	 */
	public TableMetaData getTableMetaData(TableName tableName) {
		return tables.get(tableName.getOriginalName());
	}
}
