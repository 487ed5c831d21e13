// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * The base of a handler that the host loads. The host calls init once, then the transaction
 * and operation calls as it delivers transactions, then destroy.
 */
public abstract class AbstractHandler {
	private final TxOpMode mode;
	private DsConfiguration config;
	private DsMetaData metaData;

	/**
	 * @param mode how the host drives this handler
	 */
	protected AbstractHandler(TxOpMode mode) {
		this.mode = mode;
	}

	/**
	 * Keep the configuration and the metadata.
	 * 
	 * @param conf the host's configuration
	 * @param metaData the metadata of the source tables
	 */
	public void init(DsConfiguration conf, DsMetaData metaData) {
		this.config = conf;
		this.metaData = metaData;
	}

	/** @return the configuration given to init */
	public DsConfiguration getConfig() {
		return config;
	}

	/** @return the current metadata */
	public DsMetaData getMetaData() {
		return metaData;
	}

	/** @return how the host drives this handler */
	public TxOpMode getMode() {
		return mode;
	}

	/** @return true in op mode */
	public boolean isOperationMode() {
		return mode == TxOpMode.op;
	}

	/**
	 * The host's own token setting; the stand-in keeps no token handling of its own.
	 * 
	 * @param includeTokens "true" to include tokens
	 */
	public void setIncludeTokens(String includeTokens) {
	}

	/** @return OK */
	public GGDataSource.Status transactionBegin(DsEvent event, DsTransaction tx) {
		return GGDataSource.Status.OK;
	}

	/** @return OK */
	public GGDataSource.Status operationAdded(DsEvent event, DsTransaction tx, DsOperation operation) {
		return GGDataSource.Status.OK;
	}

	/** @return OK */
	public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction tx) {
		return GGDataSource.Status.OK;
	}

	/** @return OK */
	public GGDataSource.Status ddlOperation(DsOperation.OpType operation, ObjectType objectType, String objectName,
			String ddlText) {
		return GGDataSource.Status.OK;
	}

	/**
	 * Keep the new metadata.
	 * 
	 * @return OK
	 */
	public GGDataSource.Status metaDataChanged(DsEvent event, DsMetaData meta) {
		this.metaData = meta;
		return GGDataSource.Status.OK;
	}

	/**
	 * Release what the handler holds; the host calls it last.
	 */
	public abstract void destroy();

	/**
	 * @return the handler's status report
	 */
	public abstract String reportStatus();
}
