// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * A transaction seen through its tables' metadata.
 */
public class Tx implements Iterable<Op> {
	private final DsTransaction transaction;
	private final DsMetaData metaData;
	private final DsConfiguration config;

	/**
	 * @param transaction the delivered transaction
	 * @param metaData the metadata of the source tables
	 * @param config the host's configuration
	 */
	public Tx(DsTransaction transaction, DsMetaData metaData, DsConfiguration config) {
		this.transaction = transaction;
		this.metaData = metaData;
		this.config = config;
	}

	/**
	 * @return the transaction's operations, each with its table's metadata
	 */
	@Override
	public Iterator<Op> iterator() {
		List<Op> ops = new ArrayList<>();
		for (DsOperation operation : transaction.getOperations())
			ops.add(new Op(operation, metaData.getTableMetaData(operation.getTableName()), config));
		return ops.iterator();
	}

	/** @return the transaction's id */
	public String getTranID() {
		return transaction.getTranID();
	}

	/** @return the transaction's timestamp */
	public String getTimestamp() {
		return transaction.getTimestamp();
	}
}
