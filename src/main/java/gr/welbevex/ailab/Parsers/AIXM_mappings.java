package gr.welbevex.ailab.Parsers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Reads a mapping file: "file=PATH" names the XML file of the variables below it (relative to the
 * mapping file), each "VARIABLE=PATH" maps a variable; blank lines and lines starting with "#" are
 * skipped.
 */
public class AIXM_mappings {

	public HashSet<AIXM_mapping> parseMappingsFromFile(String filename) throws Exception {
		// LinkedHashSet keeps file order. AIXM_mapping does not override equals, so repeated lines
		// are all kept.
		HashSet<AIXM_mapping> result = new LinkedHashSet<AIXM_mapping>();
		File mappings = new File(filename);
		String file = null;
		for (String line : Files.readAllLines(mappings.toPath())) {
			if (line.trim().isEmpty() || line.trim().startsWith("#") || !line.contains("="))
				continue;
			// Splits at the first "=", so the path may itself contain "=".
			String key = line.substring(0, line.indexOf("=")).trim();
			String value = line.substring(line.indexOf("=") + 1).trim();
			if (key.equalsIgnoreCase("file"))
				file = new File(value).isAbsolute() ? value : new File(mappings.getAbsoluteFile().getParentFile(), value).getPath();
			else
				result.add(new AIXM_mapping(key, file, value));
		}
		return result;
	}
}
