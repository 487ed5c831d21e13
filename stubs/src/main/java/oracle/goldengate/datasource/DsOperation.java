// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableName;

/**
 * A captured insert, update, delete or truncate of one table's row.
 */
public class DsOperation {
	/**
	 * The kind of an operation.
	 */
	public enum OpType {
		/** An insert. */
		INSERT,
		/** An update that keeps the primary key. */
		UPDATE,
		/** An update that changes the primary key. */
		PK_UPDATE,
		/** A delete. */
		DELETE,
		/** A truncate of the table. */
		TRUNCATE;

		/** @return true for an insert */
		public boolean isInsert() {
			return this == INSERT;
		}

		/** @return true for an update, a primary-key update included */
		public boolean isUpdate() {
			return this == UPDATE || this == PK_UPDATE;
		}

		/** @return true for a primary-key update */
		public boolean isPkUpdate() {
			return this == PK_UPDATE;
		}

		/** @return true for a delete */
		public boolean isDelete() {
			return this == DELETE;
		}

		/** @return true for a truncate */
		public boolean isTruncate() {
			return this == TRUNCATE;
		}
	}

	private final TableName tableName;
	private final OpType opType;
	private final String position;
	private final String timestamp;
	private final String csn;
	private final List<DsColumn> columns;
	private final Map<String, DsToken> tokens = new LinkedHashMap<>();

	/**
	 * @param tableName the table the operation changed
	 * @param opType the kind of operation
	 * @param position the operation's position in the trail
	 * @param timestamp the operation's timestamp
	 * @param csn the commit sequence number of its source transaction, or null
	 * @param columns the columns, in table order
	 */
	public DsOperation(TableName tableName, OpType opType, String position, String timestamp, String csn,
			DsColumn... columns) {
		this.tableName = tableName;
		this.opType = opType;
		this.position = position;
		this.timestamp = timestamp;
		this.csn = csn;
		this.columns = Arrays.asList(columns);
	}

	/** @return the table the operation changed */
	public TableName getTableName() {
		return tableName;
	}

	/** @return the operation's tokens by name, in the order they were put */
	public Map<String, DsToken> getTokens() {
		return tokens;
	}

	/** @return the kind of operation */
	public OpType getOpType() {
		return opType;
	}

	/** @return the columns, in table order */
	public List<DsColumn> getColumns() {
		return columns;
	}

	/** @return the operation's position in the trail */
	public String getPosition() {
		return position;
	}

	/** @return the operation's timestamp */
	public String getTimestamp() {
		return timestamp;
	}

	/** @return the commit sequence number, or null */
	public String getCsnStr() {
		return csn;
	}
}
