package se.nortalin.cmd_server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Poor mans argument parser. Handles word arguments (i.e. anything that does not start with '-', which are stored in argsList)
 * and options (single-dash arguments, whose following argument is stored as the option's value in 'opts'). 
 *
 */
public class SimpleArgParser {

	List<String> argsList= new ArrayList<String>();
	
	Map<String, String> opts= new HashMap<String, String>();
	final static Logger logger= Logger.getLogger("ArgumentParser");

	void parse(String[] args) {
		for (int i=0; i < args.length; i++) {	// For each argument
			String arg= args[i];

			switch (arg.charAt(0)) {
			case '-':
				// A lone "-" is logged and skipped.
				if (arg.length() < 2) {			// Invalid argument
					logger.log(Level.WARNING, "Not a valid argument: " + arg);
				} else if (args.length-1 == i) {	// Last argument
					logger.log(Level.WARNING, "Expected parameter after: " + arg);
				} else {	// Saw single-dash, take next argument as its value
					// For example, "-port 5000" stores port to 5000. The next argument is taken
					// even if it starts with '-', and a repeated option overwrites the earlier
					// value.
					opts.put(arg.substring(1), args[i+1]);
					i++;		// Skip next since we just consumed it.
				}
				break;
				
			default:
				argsList.add(arg);
			}
		}
	}
	
	/**
	 * Get integer option of given name, or default if not found
	 * 
	 * @param name Name of option
	 * @param defVal Default number
	 */
	public int getIntOpt(String name, int defVal) {
		// An unparseable value is logged and the default is returned.
		String optStr= opts.get(name);
		if (optStr != null) {
			try {
				return Integer.parseInt(optStr);
			} catch (NumberFormatException ex) {
				logger.log(Level.WARNING, "Bad number for option " + name);
			}
		}
		return defVal;
	}

}
