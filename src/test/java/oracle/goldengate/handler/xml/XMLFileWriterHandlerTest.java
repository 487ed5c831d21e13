package oracle.goldengate.handler.xml;

import static oracle.goldengate.datasource.DsColumn.after;
import static oracle.goldengate.datasource.DsColumn.before;
import static oracle.goldengate.datasource.DsColumn.both;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drives the handler as the host does and reads the XML files back.
 */
public class XMLFileWriterHandlerTest {
	private static final TableName ORDERS = new TableName("SHOP.ORDERS");
	private static final TableName CUSTOMERS = new TableName("SHOP.CUSTOMERS");
	private static final DsMetaData META = new DsMetaData(
			new TableMetaData(ORDERS, new ColumnMetaData("ID", true), new ColumnMetaData("CUSTOMER", false),
					new ColumnMetaData("AMOUNT", false)),
			new TableMetaData(CUSTOMERS, new ColumnMetaData("ID", true), new ColumnMetaData("NAME", false)));
	private static final String TIMESTAMP = "2026-12-15 10:00:00.000000";
	private static final DsEvent EVENT = new DsEvent();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int position = 0;

	@Test
	public void initOpensANamedFileInTheEncodingThatDestroyCloses() throws Exception {
		XMLFileWriterHandler handler = handler(TxOpMode.tx);
		handler.setFilePrefix("gg_");
		handler.setFileSuffix(".out");
		handler.setEncoding("ISO-8859-1");
		handler.init(new DsConfiguration(), META);
		String[] names = folder.getRoot().list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].matches("gg_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.\\d{3}\\.out"));
		assertEquals(Status.OK, deliver(handler, op(CUSTOMERS, OpType.INSERT, "1", after("1"), after("Zoë"))));
		handler.destroy();
		Document doc = documents().get(0);
		assertEquals("ISO-8859-1", doc.getXmlEncoding());
		assertEquals("root", doc.getDocumentElement().getTagName());
		assertEquals(Arrays.asList("ID 0 true 1", "NAME 1 Zoë"), columns(doc.getDocumentElement()));
	}

	@Test
	public void txModeWritesACommittedTransaction() throws Exception {
		XMLFileWriterHandler handler = started(TxOpMode.tx);
		assertEquals(Status.OK, deliver(handler,
				op(ORDERS, OpType.INSERT, "100", after("1"), after("ACME"), after(null)),
				op(ORDERS, OpType.UPDATE, "100", both("1", "1"), before("ACME"), both("5", "7")),
				op(CUSTOMERS, OpType.DELETE, "100", before("7"), before("Ann]]><x/>\u0001"))));
		handler.destroy();
		List<Document> docs = documents();
		assertEquals(Arrays.asList("100 "), attributes(docs, "transaction", "scn", "tid"));
		assertEquals(Arrays.asList("SHOP.ORDERS Insert 1", "SHOP.ORDERS Update 2", "SHOP.CUSTOMERS Delete 3"),
				attributes(docs, "operation", "table", "type", "pos"));
		// By default an update has its after values alone, with no wrappers and no tokens.
		assertEquals(Arrays.asList("ID 0 true 1", "CUSTOMER 1 ACME", "AMOUNT 2 "), columns(operation(docs, 0)));
		assertEquals(Arrays.asList("ID 0 true 1", "AMOUNT 2 7"), columns(operation(docs, 1)));
		// A value keeps its "]]>", and a character that XML cannot hold becomes U+FFFD.
		assertEquals(Arrays.asList("ID 0 true 7", "NAME 1 Ann]]><x/>\uFFFD"), columns(operation(docs, 2)));
		assertEquals(Collections.emptyList(), attributes(docs, "before"));
		assertEquals(Collections.emptyList(), attributes(docs, "tokens"));
	}

	@Test
	public void opModeWritesEachOperationOnceAsItIsAdded() throws Exception {
		XMLFileWriterHandler handler = started(TxOpMode.op);
		// The transaction holds no operations yet: in op mode the host hands them over one by one.
		DsTransaction tx = new DsTransaction("1", TIMESTAMP);
		assertEquals(Status.OK, handler.transactionBegin(EVENT, tx));
		assertEquals(Status.OK, handler.operationAdded(EVENT, tx, op(CUSTOMERS, OpType.INSERT, "100", after("1"), after("A"))));
		assertEquals(Status.OK, handler.operationAdded(EVENT, tx, op(CUSTOMERS, OpType.INSERT, "100", after("2"), after("B"))));
		assertEquals(Status.OK, handler.transactionCommit(EVENT, tx));
		assertEquals(Status.OK, deliver(handler, op(CUSTOMERS, OpType.INSERT, null, after("3"), after("C"))));
		handler.destroy();
		List<Document> docs = documents();
		assertEquals(Arrays.asList("100 ", "unknown " + TIMESTAMP), attributes(docs, "transaction", "scn", "tid"));
		assertEquals(Arrays.asList("1", "2", "3"), attributes(docs, "operation", "pos"));
	}

	@Test
	public void includeBeforeWrapsBeforeAndAfterImages() throws Exception {
		XMLFileWriterHandler handler = handler(TxOpMode.tx);
		handler.setIncludeBefore("TRUE");
		handler.init(new DsConfiguration(), META);
		assertEquals(Status.OK, deliver(handler,
				op(CUSTOMERS, OpType.UPDATE, "100", both("7", "7"), both("Ann", "Anne")),
				op(CUSTOMERS, OpType.DELETE, "100", before("7"), before("Anne"))));
		handler.destroy();
		List<Document> docs = documents();
		Element update = operation(docs, 0);
		assertEquals(Arrays.asList("ID 0 true 7", "NAME 1 Ann"), columns(child(update, "before")));
		assertEquals(Arrays.asList("ID 0 true 7", "NAME 1 Anne"), columns(child(update, "after")));
		Element delete = operation(docs, 1);
		assertEquals(Arrays.asList("ID 0 true 7", "NAME 1 Anne"), columns(child(delete, "before")));
		assertEquals(0, delete.getElementsByTagName("after").getLength());
	}

	@Test
	public void pkUpdateIsADeleteThenAnInsertAndTruncateWritesNothing() throws Exception {
		XMLFileWriterHandler handler = started(TxOpMode.op);
		assertEquals(Status.OK, deliver(handler,
				op(ORDERS, OpType.PK_UPDATE, "100", both("1", "2"), both("ACME", "ACME"), both(null, null)),
				op(ORDERS, OpType.TRUNCATE, "100")));
		handler.destroy();
		List<Document> docs = documents();
		assertEquals(Arrays.asList("Delete 1", "Insert 1"), attributes(docs, "operation", "type", "pos"));
		assertEquals(Arrays.asList("ID 0 true 1", "CUSTOMER 1 ACME", "AMOUNT 2 "), columns(operation(docs, 0)));
		assertEquals(Arrays.asList("ID 0 true 2", "CUSTOMER 1 ACME", "AMOUNT 2 "), columns(operation(docs, 1)));
	}

	@Test
	public void includeTokensWritesEachTokenOfEachOperation() throws Exception {
		XMLFileWriterHandler handler = handler(TxOpMode.tx);
		handler.setIncludeTokens("true");
		handler.init(new DsConfiguration(), META);
		DsOperation insert = op(CUSTOMERS, OpType.INSERT, "100", after("1"), after("A"));
		insert.getTokens().put("USER", new DsToken("scott"));
		insert.getTokens().put("HOST", new DsToken("db1"));
		assertEquals(Status.OK, deliver(handler, insert, op(CUSTOMERS, OpType.DELETE, "100", before("1"), before("A"))));
		handler.destroy();
		List<Document> docs = documents();
		assertEquals(Arrays.asList("USERscott", "HOSTdb1"), attributes(docs, "token"));
		assertEquals(2, attributes(docs, "tokens").size());
		assertEquals(Arrays.asList("ID 0 true 1", "NAME 1 A"), columns(operation(docs, 0)));
	}

	@Test
	public void transactionElementsFollowTheCsn() throws Exception {
		XMLFileWriterHandler handler = started(TxOpMode.tx);
		assertEquals(Status.OK, deliver(handler,
				op(CUSTOMERS, OpType.INSERT, null, after("1"), after("A")),
				op(CUSTOMERS, OpType.INSERT, "", after("2"), after("B"))));
		// One delivered transaction that groups two source transactions.
		assertEquals(Status.OK, deliver(handler,
				op(CUSTOMERS, OpType.INSERT, "200", after("3"), after("C")),
				op(CUSTOMERS, OpType.INSERT, "201", after("4"), after("D"))));
		handler.destroy();
		List<Document> docs = documents();
		assertEquals(Arrays.asList("unknown " + TIMESTAMP, "200 ", "201 "), attributes(docs, "transaction", "scn", "tid"));
		NodeList transactions = docs.get(0).getElementsByTagName("transaction");
		assertEquals(2, ((Element) transactions.item(0)).getElementsByTagName("operation").getLength());
		assertEquals(1, ((Element) transactions.item(2)).getElementsByTagName("operation").getLength());
	}

	@Test
	public void filesRollOnceTheMaximumSizeIsReached() throws Exception {
		List<String> scns = new ArrayList<>();
		for (int i = 0; i < 20; i++)
			scns.add(String.valueOf(i));
		XMLFileWriterHandler handler = started(TxOpMode.tx);
		handler.setMaxFileSize("1KB");
		for (String scn : scns)
			assertEquals(Status.OK, deliver(handler, op(CUSTOMERS, OpType.INSERT, scn, after(scn), after("Name"))));
		handler.destroy();
		File[] files = folder.getRoot().listFiles();
		Arrays.sort(files);
		assertTrue(files.length > 1);
		for (int i = 0; i < files.length - 1; i++)
			assertTrue(files[i].length() >= 1024);
		assertEquals(scns, attributes(documents(), "transaction", "scn"));

		// With a limit of 0 every commit rolls, and so does every CSN change within a commit.
		folder.delete();
		folder.create();
		handler = started(TxOpMode.tx);
		handler.setMaxFileSize("0");
		for (int i = 0; i < 20; i += 2)
			assertEquals(Status.OK, deliver(handler, op(CUSTOMERS, OpType.INSERT, scns.get(i), after("1"), after("A")),
					op(CUSTOMERS, OpType.INSERT, scns.get(i + 1), after("2"), after("B"))));
		handler.destroy();
		assertEquals(21, folder.getRoot().list().length);
		assertEquals(scns, attributes(documents(), "transaction", "scn"));
	}

	@Test
	public void aMissingFolderMakesOperationsAnswerAbend() throws Exception {
		for (TxOpMode mode : TxOpMode.values()) {
			XMLFileWriterHandler handler = new XMLFileWriterHandler(mode);
			handler.setFilePath(new File(folder.getRoot(), "missing").getPath());
			handler.init(new DsConfiguration(), META);
			DsOperation insert = op(CUSTOMERS, OpType.INSERT, "1", after("1"), after("A"));
			DsTransaction tx = new DsTransaction("1", TIMESTAMP, insert);
			Status status = handler.operationAdded(EVENT, tx, insert);
			if (mode == TxOpMode.tx)
				status = handler.transactionCommit(EVENT, tx);
			assertEquals(mode.name(), Status.ABEND, status);
		}
	}

	private XMLFileWriterHandler handler(TxOpMode mode) {
		XMLFileWriterHandler handler = new XMLFileWriterHandler(mode);
		handler.setFilePath(folder.getRoot().getPath());
		return handler;
	}

	private XMLFileWriterHandler started(TxOpMode mode) {
		XMLFileWriterHandler handler = handler(mode);
		handler.init(new DsConfiguration(), META);
		return handler;
	}

	/**
	 * Deliver a transaction as the host does: begin and each operation must answer OK, and the
	 * commit's answer is returned.
	 */
	private static Status deliver(XMLFileWriterHandler handler, DsOperation... operations) {
		DsTransaction tx = new DsTransaction("1", TIMESTAMP, operations);
		assertEquals(Status.OK, handler.transactionBegin(EVENT, tx));
		for (DsOperation operation : operations)
			assertEquals(Status.OK, handler.operationAdded(EVENT, tx, operation));
		return handler.transactionCommit(EVENT, tx);
	}

	private DsOperation op(TableName table, OpType opType, String csn, DsColumn... columns) {
		return new DsOperation(table, opType, String.valueOf(++position), TIMESTAMP, csn, columns);
	}

	/**
	 * Parse every file in the folder, in name order, which is the order they were written.
	 */
	private List<Document> documents() throws Exception {
		File[] files = folder.getRoot().listFiles();
		Arrays.sort(files);
		List<Document> docs = new ArrayList<>();
		for (File file : files)
			docs.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
		return docs;
	}

	/**
	 * Each element of the given tag in the documents, as its attribute values joined by a space,
	 * or as its text when no attribute is named.
	 */
	private static List<String> attributes(List<Document> docs, String tag, String... names) {
		List<String> result = new ArrayList<>();
		for (Document doc : docs) {
			NodeList list = doc.getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				List<String> values = new ArrayList<>();
				for (String name : names)
					values.add(element.getAttribute(name));
				result.add(names.length == 0 ? element.getTextContent() : String.join(" ", values));
			}
		}
		return result;
	}

	private static Element operation(List<Document> docs, int index) {
		return (Element) docs.get(0).getElementsByTagName("operation").item(index);
	}

	private static Element child(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	/**
	 * The columns under the element, each as "name index [iskey] value".
	 */
	private static List<String> columns(Element parent) {
		List<String> result = new ArrayList<>();
		NodeList list = parent.getElementsByTagName("column");
		for (int i = 0; i < list.getLength(); i++) {
			Element column = (Element) list.item(i);
			result.add(column.getAttribute("name") + " " + column.getAttribute("index")
					+ (column.hasAttribute("iskey") ? " " + column.getAttribute("iskey") : "") + " " + column.getTextContent());
		}
		return result;
	}
}
