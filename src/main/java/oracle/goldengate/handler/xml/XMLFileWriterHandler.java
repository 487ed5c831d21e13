package oracle.goldengate.handler.xml;

import java.util.Iterator;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.xml.operations.XMLFileWriter;
import oracle.goldengate.handler.xml.operations.XMLFileWriterProperties;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that writes the captured insert, update and delete operations to XML files.
 * Transactions are written as "transaction" elements and each file is rolled once it
 * reaches the configured maximum size.
 */
public class XMLFileWriterHandler extends AbstractHandler {
	/**
	 * Besides the configuration summary, nothing is logged for each operation above debug level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(XMLFileWriterHandler.class);
	
	/**
	 * Hold the instance of the Properties object. This object is the object mapping of the options that have been configured in the 
	 * properties file.
	 */
	private XMLFileWriterProperties properties = new XMLFileWriterProperties();
	
	/**
	 * Hold the instance of the XMLFileWriter class. This class provides all the functionality required for writing XML.
	 */
	private XMLFileWriter xmlFileWriter;
	
	/**
	 * Default constructor. The handler runs in transaction ("tx") mode.
	 */
	public XMLFileWriterHandler() {
		// In tx mode operationAdded writes nothing; transactionCommit walks the transaction's
		// operations and writes them in one pass.
		super(TxOpMode.tx);
	}

	/**
	 * This allows for setting the handler operation mode. In "op" mode each operation is written as it is added;
	 * in "tx" mode all operations of a transaction are written when the transaction commits.
	 * 
	 * @param mode - The requested operation mode (e.g., "op" or "tx").
	 */
	public XMLFileWriterHandler(TxOpMode mode) {
		super(mode);
	}

	/* 
	 * Initialization method for the AbstractHandler. Logs a configuration summary and opens the first XML file.
	 * @see oracle.goldengate.datasource.AbstractHandler#init(oracle.goldengate.datasource.DsConfiguration, oracle.goldengate.datasource.meta.DsMetaData)
	 * @param conf the generalized configuration object
	 * @param metaData the metadata about the source schema
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		//	Forcing the DSToken values and properties to be read in from the parameter file.
		super.setIncludeTokens("true");
		// The call above goes straight to AbstractHandler's setter. The override below only stores
		// the flag in properties, so tokens reach the XML only when includeTokens is configured
		// true; it defaults to false.
		super.init(conf, metaData);

		//  A summary of the configuration parameters of the XML File Writer Handler is logged.
		StringBuilder sb = new StringBuilder();
		// This summary only logs values. An unset file path shows as [null] here, and the open
		// below then fails.
		sb.append("**** Begin XML File Writer Handler - Configuration Summary ****");
		sb.append(System.lineSeparator());
		sb.append("  The XML File Writer Handler mode is: ");
		sb.append(getMode());
		sb.append(System.lineSeparator());
		sb.append("  The path for writing XML files is set to [");
		sb.append(properties.getFilePath());
		sb.append("].");
		sb.append(System.lineSeparator());
		sb.append("  The prefix for generated XML files is set to [");
		sb.append(properties.getFilePrefix());
		sb.append("].");
		sb.append(System.lineSeparator());
		sb.append("  The suffix for generated XML files is set to [");
		sb.append(properties.getFileSuffix());
		sb.append("].");
		sb.append(System.lineSeparator());
		sb.append("  The encoding for generated XML files is set to [");
		sb.append(properties.getEncoding());
		sb.append("].");
		sb.append(System.lineSeparator());
		sb.append("  The maximum file is set to [");
		sb.append(properties.getMaxFileSize());
		sb.append("].");
		sb.append(System.lineSeparator());
		if (properties.getIncludeBefore()) {
			sb.append("  The XML File Writer has been configured to include both before and after image values on update operations.");
		} else {
			sb.append("  The XML File Writer has been configured to include only after image values on update operations.");
		}
		sb.append(System.lineSeparator());
		sb.append("**** End XML File Writer Handler - Configuration Summary ****");
		logger.info(sb.toString());
		
		//	Instantiate the XML File Writer class.
		xmlFileWriter = new XMLFileWriter();
		// The writer keeps this same properties object, so a setter called on the handler later
		// takes effect at the writer's next check, e.g. a new maximum size at the next roll test.
		xmlFileWriter.setFileWriterProperties(properties);
		// The file name is built before open's try block, so a null file path throws
		// NullPointerException out of init instead of returning ABEND.
		xmlFileWriter.open();
	}

	/* 
	 * Indication that a new transaction has begun.
	 * @see oracle.goldengate.datasource.AbstractHandler#transactionBegin(oracle.goldengate.datasource.DsEvent, oracle.goldengate.datasource.DsTransaction)
	 * @param event the event of the transaction which has started
	 * @param transaction object for the transaction which occurred
	 */
	@Override
	public GGDataSource.Status transactionBegin(DsEvent event, DsTransaction tx) {
		// No transaction element is written here. The first processed operation opens it, so a
		// transaction with no insert, update or delete leaves nothing in the file.
		return super.transactionBegin(event, tx);
	}

	/* 
	 * Indication of an operation that we should process to a file.
	 * @see oracle.goldengate.datasource.AbstractHandler#operationAdded(oracle.goldengate.datasource.DsEvent, oracle.goldengate.datasource.DsTransaction, oracle.goldengate.datasource.DsOperation)
	 * @param event the operation which we said we wanted to know about
	 * @param transaction the transaction which this event is a member of
	 * @param operation the operation to process
	 */
	@Override
	public GGDataSource.Status operationAdded(DsEvent event, DsTransaction transaction, DsOperation operation) {
		GGDataSource.Status status;
		status = super.operationAdded(event, transaction, operation);
		// A non-OK status from the base handler is passed back, and nothing is written for this
		// operation.
		if (status != GGDataSource.Status.OK)
			return status;
		// In op mode each operation is written as it arrives, with a fresh Tx built around it and
		// table metadata looked up by the operation's table name.
		if (isOperationMode()) {
			Tx tx = new Tx(transaction, getMetaData(), getConfig());
			TableMetaData tMeta = getMetaData().getTableMetaData(operation.getTableName());
			Op op = new Op(operation, tMeta, getConfig());
			status = processOp(tx, op, tMeta);
		}
		return status;
	}
	
	/* 
	 * Indication that the current transaction has completed.
	 * @see oracle.goldengate.datasource.AbstractHandler#transactionCommit(oracle.goldengate.datasource.DsEvent, oracle.goldengate.datasource.DsTransaction)
	 * @param event an Event object which can be cast to the full implementation DsEventTransaction type.
	 * @param transaction object for the transaction which just completed
	 */
	@Override
	public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction transaction) {
		GGDataSource.Status status;
		status = super.transactionCommit(event, transaction);
		if (status != GGDataSource.Status.OK)
			return status;
		if (!isOperationMode()) {
			Tx tx = new Tx(transaction, getMetaData(), getConfig());
			// The loop stops at the first non-OK status. The remaining operations are not written,
			// and the end-transaction and roll steps below are skipped as well.
			Iterator<Op> iterator = tx.iterator();
			while (iterator.hasNext()) {
				Op op = iterator.next();
				status = processOp(tx, op, op.getTableMeta());
				if (status != GGDataSource.Status.OK)
					break;
			}
		}
		// The transaction element is closed before the size check, so a roll always closes the
		// file between transaction elements rather than inside one.
		if (status == GGDataSource.Status.OK) {
			//	If we have an open XML block it needs to properly be closed.
			status = xmlFileWriter.endTransaction();
		}
		//	Before returning, tell the XML file write that the "transaction" has completed and
		//	roll the file if necessary.
		if (status == GGDataSource.Status.OK) {
			// Size is checked only at commit or on a CSN change, so a file can exceed the limit by
			// up to one transaction. With the 100 MB default, a file at 99 MB that takes a 5 MB
			// transaction rolls at about 104 MB.
			if (xmlFileWriter.isRollRequired()) {
				//	If the file is at or over the specified maximum size, roll the current file.
				status = xmlFileWriter.roll();
			} else {
				//	Flush the writer for each commit so the output reaches the file system.
				status = xmlFileWriter.flush();
			}
		}
		return status;
	}

	/* 
	 * Indication that the specified DDL has occurred on the source
	 * @see oracle.goldengate.datasource.AbstractHandler#ddlOperation(oracle.goldengate.datasource.DsOperation.OpType, oracle.goldengate.datasource.ObjectType, java.lang.String, java.lang.String)
	 * @param operation which describes the operation which just occurred
	 * @param objectType which indicates which type the object described in objectName is
	 * @param objectName which is the name of the object which this DDL operation modified
	 * @param ddlText which is the text (suitable for direct execution) which will perform the type of change which just occurred
	 */
	@Override
	public GGDataSource.Status ddlOperation(DsOperation.OpType operation, ObjectType objectType, String objectName, String ddlText) {
		return super.ddlOperation(operation, objectType, objectName, ddlText);
	}

	/* 
	 * Indication that the metadata has changed
	 * @see oracle.goldengate.datasource.AbstractHandler#metaDataChanged(oracle.goldengate.datasource.DsEvent, oracle.goldengate.datasource.meta.DsMetaData)
	 * @param event an Event object which can be cast to the full implementation DsEventTrail type.
	 * @param meta an instance of the DsMetaData interface, this object is able to provide metadata information to the Handler. 
	 */
	@Override
	public GGDataSource.Status metaDataChanged(DsEvent event, DsMetaData meta) {
		return super.metaDataChanged(event, meta);
	}

	/**
	 * Close the XML file writer.
	 */
	public void destroy() {
		// close writes the closing root tag and flushes; its returned status is discarded.
		xmlFileWriter.close();
	}

	/**
	 * Write a single operation to the XML file according to its type.
	 */
	private GGDataSource.Status processOp(Tx currentTx, Op op, TableMetaData tMeta) {
		// The guard avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("Process operation: table=[") .append(op.getTableName())
					.append("]") .append(", op pos=").append(op.getPosition()) .append(", tx pos=")
					.append(currentTx.getTranID()).append(", op ts=").append(op.getTimestamp()).toString());
		}
		GGDataSource.Status status = GGDataSource.Status.OK;
		DsOperation.OpType opType = op.getOpType();
		// Each branch writes one operation element, except a primary-key update, which writes two.
		if (opType.isInsert()) {
			status = xmlFileWriter.processInsert(currentTx, op, tMeta);
		} else if (opType.isPkUpdate()) {
			// A primary-key update is written as a Delete of the before image followed by an
			// Insert of the after image. Both come from the same Op.
			status = xmlFileWriter.processDelete(currentTx, op, tMeta);
			// The insert is skipped only when the delete returned ABEND.
			if (status != GGDataSource.Status.ABEND) {
				status = xmlFileWriter.processInsert(currentTx, op, tMeta);
			}
		} else if (opType.isUpdate()) {
			status = xmlFileWriter.processUpdate(currentTx, op, tMeta);
		} else if (opType.isDelete()) {
			status = xmlFileWriter.processDelete(currentTx, op, tMeta);
		} else if (opType.isTruncate()) {
			//	By choice ignore truncates.
		}
		// Truncates and any other operation type write nothing and return OK.
		return status;
	}

	/**
	 * Return the status report of this handler, which is always empty.
	 * 
	 * @return an empty String
	 */
	public String reportStatus() {
		return "";
	}

	public void setMaxFileSize(String size) {
		// The parsed value is compared against the byte count of the counting stream in
		// isRollRequired.
		properties.setMaxFileSize(Convert.parseFileSize(size));
	}
	public void setFilePath(String path) {
		properties.setFilePath(path);
	}
	public void setFilePrefix(String prefix) {
		properties.setFilePrefix(prefix);
	}
	public void setFileSuffix(String suffix) {
		properties.setFileSuffix(suffix);
	}
	public void setEncoding(String encoding) {
		properties.setEncoding(encoding);
	}
	@Override
	public void setIncludeTokens(String includeTokens) {
		// This override does not forward to AbstractHandler; it only sets the flag that controls
		// whether a tokens element is written.
		properties.setIncludeTokens(includeTokens);
	}
	public void setIncludeBefore(String includeBefore) {
		// Only "true", in any letter case, enables before images; null or any other text disables
		// them.
		properties.setIncludeBefore(includeBefore);
	}
}
