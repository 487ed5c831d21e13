package oracle.goldengate.handler.xml.operations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one file shaped as root > transaction(scn, optional tid) > operation(table, type, pos) >
 * optional before/after wrappers > column(name, index, optional iskey) holding CDATA values, plus
 * an optional tokens element. Each file's content is written by one caller at a time.
 */
public class XMLFileWriter {
	private static final Logger logger = LoggerFactory.getLogger(XMLFileWriter.class);
	/**
	 * A character that XML cannot hold.
	 */
	private static final Pattern ILLEGAL_CHARACTER = Pattern.compile("[^\t\n\r\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");
	/**
	 * The place inside a "]]>" where a CDATA section is split.
	 */
	private static final Pattern CDATA_END = Pattern.compile("(?<=\\]\\])(?=>)");
	/**
	 * Hold the instance of the Properties object. This object is the object mapping 
	 * of the options that have been configured in the properties file.
	 */
	private XMLFileWriterProperties properties;

	/**
	 * The XMLOutputFactory is used to create the XML writer that actually
	 * generates the XML files.
	 */
	private XMLOutputFactory xmlOutputFactory = null;

	/**
	 * The XMLStreamWriter is the actual XML writer used to produce the XML files.
	 */
	private XMLStreamWriter writer;

	/**
	 * CounterOutputStream is a wrapper for the file write that keeps track
	 * of how many bytes have been written to allow for file rolls.
	 */
	private CounterOutputStream cos;

	/**
	 * A flag indicating whether or not we are within a transaction.
	 */
	private boolean inTransaction = false;

	/**
	 * The current SCN.
	 */
	private String scn = null;

	/**
	 * Set the XMLFileWriter properties.
	 * @param props The loaded properties.
	 */
	public void setFileWriterProperties(XMLFileWriterProperties props) {
		properties = props;
	}

	/**
	 * Open up the XML write stream to the file.
	 * 
	 * @return Return an Status result telling if the write stream was opened.
	 */
	public GGDataSource.Status open() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		// The factory is created once and reused for every file opened by a roll.
		if (xmlOutputFactory == null) {
			xmlOutputFactory = XMLOutputFactory.newFactory();
		}
		//	Build the file name. A name that an existing file has is built again, so two opens
		//	within the same millisecond never write to the same file.
		String fileName = properties.generateXMLFileName();
		while (new File(fileName).exists())
			fileName = properties.generateXMLFileName();
		try {
			//	Create the file.
			File file = new File(fileName);
			FileOutputStream fos = new FileOutputStream(file);
			// The buffer is 10485760 bytes (10 * 1024 * 1024). The counter sits above this buffer,
			// so it counts bytes that are still buffered as well as those already written.
			BufferedOutputStream bos = new BufferedOutputStream(fos, 10485760);
			cos = new CounterOutputStream(bos);
			// The stream and the XML declaration use the same encoding, so the declared encoding
			// matches the bytes.
			writer = xmlOutputFactory.createXMLStreamWriter(cos, properties.getEncoding());
			writer.writeStartDocument(properties.getEncoding(), "1.0");
			writer.writeCharacters(System.lineSeparator());
			writer.writeStartElement("root");
			writer.writeCharacters(System.lineSeparator());
		} catch (Exception e) {
			logger.error("An exception occurred opening the XML write stream to file ["
					+ fileName + "]", e);
			status = GGDataSource.Status.ABEND;
			// A file stream that was opened is closed again.
			try {
				if (cos != null)
					cos.close();
			} catch (Exception ignored) {
			}
		}
		return status;
	}

	/**
	 * Close the XML write stream to the file.
	 * 
	 * @return Return an Status result telling if the write stream was closed.
	 */
	public GGDataSource.Status close() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		// writeEndElement closes the innermost open element. Callers end any open transaction
		// first, so this closes root.
		try {
			//	Close the root element, then flush and close the stream.
            writer.writeEndElement();
            writer.flush();
            writer.close();
            // The writer's close leaves the stream open, so the file is closed here.
            cos.close();
        } catch (Exception e) {
        	logger.error("An exception occurred closing the XML write stream.", e);
            status = GGDataSource.Status.ABEND;
        } finally {
            // Both fields are cleared even when close fails. After a failed close, roll does not
            // reopen and no writer remains.
            writer = null;
            cos = null;
        }
		return status;
	}

	/**
	 * Is a file roll required (has the limit been reached)?
	 * @return TRUE if yes, false otherwise.
	 */
	public boolean isRollRequired()
	{
		// Uses >=, so a file at exactly the limit rolls. With the default 104857600-byte limit, a
		// position of 104857600 triggers a roll, and a limit of 0 rolls at every check.
		if (cos.getPosition() >= properties.getMaxFileSize())
			return true;
		else
			return false;
	}

	/**
	 * Roll over the current XML file to a newly named one.
	 * 
	 * @return a Status result telling if the roll happened or not
	 */
	public GGDataSource.Status roll() {
		GGDataSource.Status status;
		//	First, close the current file.
		status = close();
		// A new file, with a new timestamped name, is opened only if the old one closed cleanly.
		if (status == GGDataSource.Status.OK) {
			//	Next, open a new file.
			status = open();
		}
		return status;
	}

	/**
	 * Flush the contents of the current write stream to the file system.
	 * Failing to flush the output may possibly mean dropped events in the
	 * event of a crash.
	 * 
	 * @return Return a Status result telling if the flush succeeded.
	 */
	public GGDataSource.Status flush() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			writer.flush();
		} catch (Exception e) {
			logger.error("An exception occurred when flushing the XML write stream.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}
    
	/**
	 * This method formats an "insert" operation to XML.
	 * 
	 * @param currentTx - The current transaction.
	 * @param op - The current operation.
	 */
	public GGDataSource.Status processInsert(Tx currentTx, Op op, TableMetaData tMeta) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			// Any exception becomes ABEND. Elements already written before the exception stay in
			// the stream.
			processStartTransaction(currentTx, op);
			processStartOperation(currentTx, op, "Insert");
			processAfterValues(op, tMeta);
			processTokens(op.getOperation());
			processEndOperation();
		} catch (Exception e) {
			logger.error("An exception occurred when processing an insert.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}

	/**
	 * This method formats an "update" operation to XML.
	 * 
	 * @param currentTx - The current transaction.
	 * @param op - The current operation.
	 */
	public GGDataSource.Status processUpdate(Tx currentTx, Op op, TableMetaData tMeta) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			processStartTransaction(currentTx, op);
			processStartOperation(currentTx, op, "Update");
			// Update before images are optional, but a delete always writes them.
			if (properties.getIncludeBefore())
				processBeforeValues(op, tMeta);
			processAfterValues(op, tMeta);
			processTokens(op.getOperation());
			processEndOperation();
		} catch (Exception e) {
			logger.error("An exception occurred when processing an update.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}

	/**
	 * This method formats a "delete" operation to XML.
	 * 
	 * @param currentTx - The current transaction.
	 * @param op - The current operation.
	 */
	public GGDataSource.Status processDelete(Tx currentTx, Op op, TableMetaData tMeta) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			processStartTransaction(currentTx, op);
			processStartOperation(currentTx, op, "Delete");
			//	For delete operations, we always process the before values of the operation.
			processBeforeValues(op, tMeta);
			processTokens(op.getOperation());
			processEndOperation();
		} catch (Exception e) {
			logger.error("An exception occurred when processing a delete.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}

	private void processStartOperation(Tx currentTx, Op op, String type) throws XMLStreamException {
		writer.writeCharacters("    ");
		writer.writeStartElement("operation");
		// The table attribute uses the original table name, and pos is the operation's position.
		writer.writeAttribute("table", op.getTableName().getOriginalName());
		writer.writeAttribute("type", type);
		writer.writeAttribute("pos", op.getPosition());
		writer.writeCharacters(System.lineSeparator());
	}
	
	private void processEndOperation() throws XMLStreamException {
		writer.writeCharacters("    ");
		writer.writeEndElement();
		writer.writeCharacters(System.lineSeparator());
	}
	
	private void processBeforeValues(Op op, TableMetaData tMeta) throws XMLStreamException {
		// idx advances for every column, including those without a before image, so the metadata
		// lookup and the index attribute follow column position. For example, before images only
		// on columns 0 and 2 give index 0 and 2.
		int idx = 0;
		// The before and after wrappers appear only when includeBefore is true. Otherwise columns
		// sit directly under operation, and the operation type tells before from after.
		if (properties.getIncludeBefore()) {
			writer.writeCharacters("      ");
			writer.writeStartElement("before");
			writer.writeCharacters(System.lineSeparator());
		}
		for (DsColumn col : op.getColumns()) {
			if (col.getBefore() != null) {
				ColumnMetaData cMeta = tMeta.getColumnMetaData(idx);
				writer.writeCharacters("        ");
				writer.writeStartElement("column");
				writer.writeAttribute("name", cMeta.getOriginalColumnName());
				writer.writeAttribute("index", Integer.toString(idx));
				if (cMeta.isKeyCol())
					writer.writeAttribute("iskey", "true");
				// A null value writes a column element with no CDATA content.
				if (!col.getBefore().isValueNull()) {
					writeCData(col.getBefore().getBeforeValue());
				}
				writer.writeEndElement();
				writer.writeCharacters(System.lineSeparator());
			}
			idx++;
		}
		if (properties.getIncludeBefore()) {
			writer.writeCharacters("      ");
			writer.writeEndElement();
			writer.writeCharacters(System.lineSeparator());
		}
	}

	private void processAfterValues(Op op, TableMetaData tMeta) throws XMLStreamException {
		int idx = 0;
		if (properties.getIncludeBefore()) {
			writer.writeCharacters("        ");
			writer.writeStartElement("after");
			writer.writeCharacters(System.lineSeparator());
		}
		for (DsColumn col : op.getColumns()) {
			if (col.getAfter() != null) {
				ColumnMetaData cMeta = tMeta.getColumnMetaData(idx);
				writer.writeCharacters("        ");
				writer.writeStartElement("column");
				writer.writeAttribute("name", cMeta.getOriginalColumnName());
				writer.writeAttribute("index", Integer.toString(idx));
				if (cMeta.isKeyCol())
					writer.writeAttribute("iskey", "true");
				if (!col.getAfter().isValueNull()) {
					writeCData(col.getAfter().getAfterValue());
				}
				writer.writeEndElement();
				writer.writeCharacters(System.lineSeparator());
			}
			idx++;
		}
		if (properties.getIncludeBefore()) {
			writer.writeCharacters("      ");
			writer.writeEndElement();
			writer.writeCharacters(System.lineSeparator());
		}
	}

	/**
	 * Write a value as CDATA. A "]]>" in the value is split across two sections, and a character
	 * that XML cannot hold is written as U+FFFD, so no value ends its section or breaks the file.
	 * 
	 * @param value - The value to write.
	 */
	private void writeCData(String value) throws XMLStreamException {
		value = ILLEGAL_CHARACTER.matcher(value).replaceAll("\uFFFD");
		for (String part : CDATA_END.split(value))
			writer.writeCData(part);
	}

	private String getScn(Op op) {
		String theScn;
		
		theScn = op.getCsnStr();
		// An empty CSN is treated the same as no CSN.
		if (theScn != null) {
			if (theScn.isEmpty())
				theScn = null;
		}
		return theScn;
	}
	private void processStartTransaction(Tx currentTx, Op op) throws XMLStreamException {
		String localScn = getScn(op);
		// While a transaction element is open, an operation without a CSN stays in it. A CSN
		// different from the last one seen closes it and opens a new one.
		if (inTransaction) {
			if (localScn != null) {
				boolean newTransaction = false;
				if (scn == null)
					newTransaction = true;
				else if (!scn.equals(localScn))
					newTransaction = true;
				if (newTransaction) {
					// The CSN is stored before any roll, so the first transaction in the new file
					// carries the new CSN.
					scn = localScn;
					processEndTransaction();
					// A roll can also happen here, in the middle of a commit, when the CSN
					// changes.
					if (isRollRequired()) {
						if (roll() != GGDataSource.Status.OK)
							throw new XMLStreamException("Roll failed.");
					}
					writer.writeCharacters("  ");
					writer.writeStartElement("transaction");
					writer.writeAttribute("scn", scn);
					writer.writeCharacters(System.lineSeparator());
					inTransaction = true;
				}
			}
		} else {
			if (localScn != null) {
				scn = localScn;
				writer.writeCharacters("  ");
				writer.writeStartElement("transaction");
				writer.writeAttribute("scn", scn);
				writer.writeCharacters(System.lineSeparator());
			} else {
				// Without a CSN, the transaction is labelled "unknown" with the transaction
				// timestamp as tid, and the stored CSN is left unchanged.
				writer.writeCharacters("  ");
				writer.writeStartElement("transaction");
				writer.writeAttribute("scn", "unknown");
				writer.writeAttribute("tid", currentTx.getTimestamp());
				writer.writeCharacters(System.lineSeparator());
			}
			inTransaction = true;
		}
	}

	private void processEndTransaction() throws XMLStreamException {
		// This is a no-op when no transaction element is open, so ending twice, or ending an empty
		// commit, writes nothing.
		if (inTransaction) {
			writer.writeCharacters("  ");
			writer.writeEndElement();
			writer.writeCharacters(System.lineSeparator());
			inTransaction = false;
		}
	}

	public GGDataSource.Status endTransaction() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		try {
			processEndTransaction();
		} catch (Exception e) {
			logger.error("Process the end transaction failed.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}
	/**
	 * Write the operation's DSTokens to XML.
	 * 
	 * @param op - The operation from which the token data comes.
	 */
	private void processTokens(DsOperation op) throws XMLStreamException {
		// When enabled, a tokens element is written even if the map is empty. Tokens appear in the
		// map's iteration order.
		if (properties.getIncludeTokens()) {
			writer.writeCharacters("      ");
			writer.writeStartElement("tokens");
			writer.writeCharacters(System.lineSeparator());
			Map<String, DsToken> optTokenMap = op.getTokens();
			for (Map.Entry<String, DsToken> entry : optTokenMap.entrySet()) {
				writer.writeCharacters("        ");
				writer.writeStartElement("token");
				writer.writeStartElement("name");
				writeCData(entry.getKey());
				writer.writeEndElement();
				writer.writeStartElement("value");
				writeCData(entry.getValue().getValue());
				writer.writeEndElement();
				writer.writeEndElement();
				writer.writeCharacters(System.lineSeparator());
			}
			writer.writeCharacters("      ");
			writer.writeEndElement();
			writer.writeCharacters(System.lineSeparator());
		}
	}
}
