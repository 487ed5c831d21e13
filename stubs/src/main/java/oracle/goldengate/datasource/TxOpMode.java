// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * How the host drives a handler.
 */
public enum TxOpMode {
	/** Each operation is handled as it is added. */
	op,
	/** The operations of a transaction are handled at its commit. */
	tx
}
