/*
 * Checks how ParameterParser checks collector parameters. Each case hands one named list of values
 * to an OracleQueriesV1 through setParameterValues, then parses it against a single
 * CollectorParameter built with fixed bounds and an optional default. Accepted values are read
 * back from the returned map, and rejected ones must raise a CollectorException that names the
 * parameter.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import win.any.OracleQueriesV1;

public class ParameterParserTest {

    /**
     * One collector serves every parse in a test, and each parse gives it a new map before
     * parsing.
     */
    private OracleQueriesV1 collector = new OracleQueriesV1();

    /**
     * Wraps the values in a Vector under the parameter's name and returns the parser's map, which
     * is read back by that same name.
     */
    private HashMap parse(String name, String[] values, String defaultValue) throws CollectorException {
        HashMap handed = new HashMap();
        handed.put(name, new Vector(Arrays.asList(values)));
        collector.setParameterValues(handed);
        return new ParameterParser(collector).parseParameters(new CollectorParameter[] {
            new CollectorParameter(name, collector, 1, 1, 10, defaultValue)});
    }

    /**
     * Passes only when parsing throws a CollectorException whose message contains the parameter's
     * name; if the input is accepted, the test fails and shows the values.
     */
    private void rejected(String name, String[] values, String defaultValue) {
        try {
            parse(name, values, defaultValue);
            fail("accepted " + Arrays.asList(values));
        } catch (CollectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(name));
        }
    }

    @Test
    public void acceptsValuesWithinBoundsAndFallsBackToTheDefault() throws CollectorException {
        assertEquals(Arrays.asList("secret", ""), parse("ORACLE_PASSWORD", new String[] {"secret", ""}, null).get("ORACLE_PASSWORD"));
        // With no values given, the default comes back as a one-element list.
        assertEquals(Arrays.asList("fallback"), parse("VAULT_PASSWORD", new String[0], "fallback").get("VAULT_PASSWORD"));
    }

    @Test
    public void rejectsACountOrLengthOutOfBoundsNamingTheParameter() {
        rejected("VAULT_PASSWORD", new String[0], null);
        rejected("VAULT_PASSWORD", new String[] {"  "}, null);
        rejected("ORACLE_PASSWORD", new String[] {"one", "two"}, null);
        // The value here is eleven characters long.
        rejected("ORACLE_PASSWORD", new String[] {"elevenchars"}, null);
    }
}
