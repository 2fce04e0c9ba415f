/*
 * Checks each declared parameter's values against its bounds, substitutes the default when the
 * host gave no values, and collects the values by name. The first parameter that fails ends the
 * parse with a CollectorException.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads and checks the parameter values the host handed a collector.
 */
public class ParameterParser {

    private static final Logger log = Logger.getLogger(ParameterParser.class);

    private static final String M_PARSE_PARAMETERS = "ParameterParser.parseParameters() - ";

    private CollectorV2 collector;

    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    /**
     * @param parameters the parameters to read
     * @return parameter name to the Vector of its values as handed, or of its default when none
     * @throws CollectorException naming the first parameter whose count of non-blank values is out
     *             of its bounds or that has a value longer than allowed
     */
    public HashMap parseParameters(CollectorParameter[] parameters) throws CollectorException {
        HashMap result = new HashMap();
        for (int i = 0; i < parameters.length; i++) {
            CollectorParameter p = parameters[i];
            Vector values = collector.getParameterValues(p.name);
            // When the host gave nothing and a default exists, a one-element Vector holding the
            // default replaces the empty one, and the default then goes through the same checks.
            if (values.isEmpty() && p.defaultValue != null) {
                values = new Vector();
                values.add(p.defaultValue);
            }
            int count = 0;
            for (int j = 0; j < values.size(); j++) {
                String value = (String) values.get(j);
                // Only non-blank values count toward the bounds, yet blank ones stay in the
                // returned Vector; with minValues 1, maxValues 1 and the values "" and "abc",
                // count is 1 and the check passes.
                if (value != null && value.trim().length() > 0) {
                    count++;
                }
                // The length check runs on every non-null value, blank ones included, and it runs
                // before the count check, so an over-long value is reported first.
                if (value != null && value.length() > p.maxLength) {
                    throw new CollectorException("Parameter " + p.name + ": a value is longer than "
                            + p.maxLength + " characters");
                }
            }
            if (count < p.minValues || count > p.maxValues) {
                throw new CollectorException("Parameter " + p.name + ": " + count
                        + " values given, expected " + p.minValues + " to " + p.maxValues);
            }
            if (log.isDebugEnabled()) {
                log.debug(M_PARSE_PARAMETERS + p.name + ": " + count + " values");
            }
            result.put(p.name, values);
        }
        return result;
    }
}
