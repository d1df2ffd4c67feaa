/*
 * Declares a public class that has no fields, constructors or methods.
 */
package gr.welbevex.ailab.RDFizer;

public class TripleGenerator {
}
