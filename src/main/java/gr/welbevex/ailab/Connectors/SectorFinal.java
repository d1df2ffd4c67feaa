/*
 * A csvConnector subclass that adds nothing and inherits all its behavior.
 */
package gr.welbevex.ailab.Connectors;

public class SectorFinal extends csvConnector {

}
