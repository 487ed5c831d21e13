// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * Holds the status that a handler answers to the host.
 */
public interface GGDataSource {
	/**
	 * The answer to a call of the host.
	 */
	enum Status {
		/** The call succeeded. */
		OK,
		/** The call failed and the host stops. */
		ABEND
	}
}
