// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * A transaction that the host delivers, with its operations.
 */
public class DsTransaction {
	private final String tranId;
	private final String timestamp;
	private final List<DsOperation> operations;

	/**
	 * @param tranId the transaction's id
	 * @param timestamp the transaction's timestamp
	 * @param operations the transaction's operations, in order
	 */
	public DsTransaction(String tranId, String timestamp, DsOperation... operations) {
		this.tranId = tranId;
		this.timestamp = timestamp;
		this.operations = Arrays.asList(operations);
	}

	/** @return the transaction's operations, in order */
	public List<DsOperation> getOperations() {
		return operations;
	}

	/** @return the transaction's id */
	public String getTranID() {
		return tranId;
	}

	/** @return the transaction's timestamp */
	public String getTimestamp() {
		return timestamp;
	}
}
