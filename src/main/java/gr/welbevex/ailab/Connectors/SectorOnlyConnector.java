/*
 * A csvConnector subclass with no members of its own; everything is inherited.
 */
package gr.welbevex.ailab.Connectors;

public class SectorOnlyConnector extends csvConnector
{
	
}
