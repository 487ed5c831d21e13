// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * The host's configuration. The handler only passes it on.
 */
public class DsConfiguration {
}
