// Example that does the replication host's part, and no more: it is not the host, and not part of the handler.
package example;

import static oracle.goldengate.datasource.DsColumn.after;
import static oracle.goldengate.datasource.DsColumn.before;
import static oracle.goldengate.datasource.DsColumn.both;

import java.io.FileReader;
import java.io.Reader;
import java.time.LocalDateTime;
import java.util.Properties;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Loads the handler named in a properties file in the host's form (dirprm/xml.properties, or the
 * path given as argument), delivers sample transactions to it and stops it, as the host does.
 */
public class ExampleHost {
	private static final TableName ORDERS = new TableName("SHOP.ORDERS");
	private static final TableName CUSTOMERS = new TableName("SHOP.CUSTOMERS");
	private static final String TIMESTAMP = LocalDateTime.now().toString();
	private static int position = 0;

	/**
	 * Run the example.
	 * 
	 * @param args an optional path of the properties file
	 * @throws Exception when the handler can't be loaded or a call answers ABEND
	 */
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader in = new FileReader(args.length > 0 ? args[0] : "dirprm/xml.properties")) {
			props.load(in);
		}
		// The host reads gg.handlerlist as a comma-separated list and loads each handler it names,
		// but this example takes the whole trimmed value as one handler name.
		String prefix = "gg.handler." + props.getProperty("gg.handlerlist").trim() + ".";
		Class<?> type = Class.forName(props.getProperty(prefix + "type").trim());
		TxOpMode mode = TxOpMode.valueOf(props.getProperty(prefix + "mode", "tx").trim());
		AbstractHandler handler = (AbstractHandler) type.getConstructor(TxOpMode.class).newInstance(mode);
		// Every other property of the handler goes to its setter, e.g. filePath to setFilePath.
		for (String name : props.stringPropertyNames()) {
			if (!name.startsWith(prefix) || name.equals(prefix + "type") || name.equals(prefix + "mode"))
				continue;
			String property = name.substring(prefix.length());
			String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
			type.getMethod(setter, String.class).invoke(handler, props.getProperty(name).trim());
		}
		handler.init(new DsConfiguration(), new DsMetaData(
				new TableMetaData(ORDERS, new ColumnMetaData("ID", true), new ColumnMetaData("CUSTOMER", false),
						new ColumnMetaData("AMOUNT", false)),
				new TableMetaData(CUSTOMERS, new ColumnMetaData("ID", true), new ColumnMetaData("NAME", false))));
		deliver(handler, "1",
				op(ORDERS, OpType.INSERT, "1001", after("1"), after("ACME"), after(null)),
				op(CUSTOMERS, OpType.INSERT, "1001", after("7"), after("Ann")),
				op(ORDERS, OpType.UPDATE, "1001", both("1", "1"), both("ACME", "ACME Ltd"), both(null, "12.50")),
				op(CUSTOMERS, OpType.DELETE, "1001", before("7"), before("Ann")));
		deliver(handler, "2",
				op(ORDERS, OpType.PK_UPDATE, "1002", both("1", "2"), both("ACME Ltd", "ACME Ltd"), both("12.50", "12.50")),
				op(CUSTOMERS, OpType.TRUNCATE, "1002"));
		deliver(handler, "3",
				op(CUSTOMERS, OpType.INSERT, null, after("8"), after("Bob")),
				op(CUSTOMERS, OpType.INSERT, "", after("9"), after("Cy")));
		// One delivered transaction that groups two source transactions.
		deliver(handler, "4",
				op(ORDERS, OpType.DELETE, "1003", before("2"), before("ACME Ltd"), before("12.50")),
				op(CUSTOMERS, OpType.DELETE, "1004", before("8"), before("Bob")));
		handler.destroy();
	}

	private static void deliver(AbstractHandler handler, String tranId, DsOperation... operations) {
		DsTransaction tx = new DsTransaction(tranId, TIMESTAMP, operations);
		DsEvent event = new DsEvent();
		check("transactionBegin", handler.transactionBegin(event, tx));
		for (DsOperation operation : operations)
			check("operationAdded", handler.operationAdded(event, tx, operation));
		check("transactionCommit", handler.transactionCommit(event, tx));
	}

	private static void check(String call, GGDataSource.Status status) {
		if (status != GGDataSource.Status.OK)
			throw new IllegalStateException(call + " answered " + status + "; the host stops.");
	}

	private static DsOperation op(TableName table, OpType opType, String csn, DsColumn... columns) {
		DsOperation operation = new DsOperation(table, opType, String.valueOf(++position), TIMESTAMP, csn, columns);
		operation.getTokens().put("HOST", new DsToken("example"));
		operation.getTokens().put("OPTYPE", new DsToken(opType.name()));
		return operation;
	}
}
