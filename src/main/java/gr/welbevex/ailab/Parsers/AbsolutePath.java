package gr.welbevex.ailab.Parsers;

/**
 * An element path from the document root, such as /a/b/c.
 */
public class AbsolutePath {
	private String path;

	public AbsolutePath(String path) {
		this.path = path.trim();
	}

	public String[] steps() {
		// Leading slashes are dropped, so "/a/b" gives ["a", "b"].
		return path.replaceAll("^/+", "").split("/");
	}

	public String toString() {
		return path;
	}
}
