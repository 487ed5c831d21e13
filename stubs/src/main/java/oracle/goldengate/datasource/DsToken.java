// Stand-in for the replication host's API, written only from how the handler calls it.
package oracle.goldengate.datasource;

/**
 * A token that an operation carries.
 */
public class DsToken {
	private final String value;

	/**
	 * @param value the token's value
	 */
	public DsToken(String value) {
		this.value = value;
	}

	/**
	 * @return the token's value
	 */
	public String getValue() {
		return value;
	}
}
