package GraphTemplate.Remote;

/**
 * A template function answered by another service: remote:NAME(a,b,...) in a template.
 */
public interface RemoteCall {
	/**
	 * The values come in slot order, and unbound slots are null.
	 */
	public String process(String[] values);
}
