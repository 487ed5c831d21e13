// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * An event that the host hands to a handler with each call. The handler only passes it on.
 */
public class DsEvent {
}
