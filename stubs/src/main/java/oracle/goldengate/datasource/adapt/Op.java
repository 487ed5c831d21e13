// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.adapt;

import java.util.List;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * An operation together with its table's metadata.
 */
public class Op {
	private final DsOperation operation;
	private final TableMetaData tableMeta;

	/**
	 * @param operation the captured operation
	 * @param tableMeta the metadata of its table
	 * @param config the host's configuration, which the stand-in does not need
	 */
	public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration config) {
		this.operation = operation;
		this.tableMeta = tableMeta;
	}

	/** @return the captured operation */
	public DsOperation getOperation() {
		return operation;
	}

	/** @return the metadata of the operation's table */
	public TableMetaData getTableMeta() {
		return tableMeta;
	}

	/** @return the operation's table */
	public TableName getTableName() {
		return operation.getTableName();
	}

	/** @return the kind of operation */
	public DsOperation.OpType getOpType() {
		return operation.getOpType();
	}

	/** @return the columns, in table order */
	public List<DsColumn> getColumns() {
		return operation.getColumns();
	}

	/** @return the operation's position in the trail */
	public String getPosition() {
		return operation.getPosition();
	}

	/** @return the operation's timestamp */
	public String getTimestamp() {
		return operation.getTimestamp();
	}

	/** @return the commit sequence number, or null */
	public String getCsnStr() {
		return operation.getCsnStr();
	}
}
