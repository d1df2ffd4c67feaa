package GraphTemplate.Functions;

import java.util.LinkedList;

/**
 * Template function calls with constant arguments, run once after the records are done.
 */
public class Finalizer {
	private static LinkedList<String> finalizers = new LinkedList<String>();

	public static synchronized void add(String call) {
		finalizers.add(call.trim());
	}

	/**
	 * Each call is popped as it runs, so a second runAll does nothing unless more calls were
	 * added.
	 */
	public static synchronized void runAll() {
		while (!finalizers.isEmpty()) {
			metaFunction f = new metaFunction(finalizers.pop());
			// Only quoted slots get a value. Any unquoted slot is passed to the call as null.
			f.setConstants();
			System.out.println("finalizer " + f + " gave " + f.process());
		}
	}
}
