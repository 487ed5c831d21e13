// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * The kind of object that a DDL operation changed. The handler only passes it on.
 */
public enum ObjectType {
}
