/*
 * Holds two values of the same type in public fields s and t.
 */
package gr.welbevex.ailab.Parsers;

public class Pair<T> {
	public T s;
	public T t;

	public Pair(T s, T t) {
		this.s = s;
		this.t = t;
	}
}
