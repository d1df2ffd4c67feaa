/*
 * Runs a conversion from the settings file named by the first argument: TemplateVariables is split
 * on commas, limit defaults to 0 when absent, and output is passed only when it is set.
 */
package gr.welbevex.ailab;

import gr.welbevex.ailab.CLIParser.SettingsParser;

import java.util.HashMap;

/**
 * The settings-file start: java gr.welbevex.ailab.RDFizer_cli settings.rdf
 */
public class RDFizer_cli {
	public static void main(String[] args) throws Exception {
		// args[0] must be present, or the array access throws before anything is parsed.
		HashMap<String, String> settings = SettingsParser.parse(args[0]);
		String[] vars = settings.get("TemplateVariables").split(",");
		int limit = settings.get("limit") == null ? 0 : Integer.parseInt(settings.get("limit"));
		if (settings.get("output") == null)
			RDFizer_manager.export(settings.get("connector"), settings, vars, settings.get("template"), limit);
		else
			RDFizer_manager.export(settings.get("connector"), settings, vars, settings.get("template"), limit, settings.get("output"));
	}
}
