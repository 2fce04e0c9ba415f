/*
 * Holds one parameter's bounds for ParameterParser, which reads these package-private fields
 * directly. The constructor stores its arguments unchecked, so minValues 2 with maxValues 1 makes
 * every count fail.
 */
package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Declares one collector parameter: how many non-blank values it takes, how long a value may be and
 * the value used when the host hands none.
 */
public class CollectorParameter {

    /**
     * The key under which ParameterParser asks the host for values and under which it stores them
     * in its result map.
     */
    String name;

    CollectorV2 collector;

    int minValues;

    int maxValues;

    int maxLength;

    String defaultValue;

    /**
     * @param name parameter name, as the collector lists it in getParameters()
     * @param collector the collector the host hands the values to
     * @param minValues least number of non-blank values
     * @param maxValues largest number of non-blank values
     * @param maxLength longest value
     * @param defaultValue value when the host hands none, or null for no default
     */
    public CollectorParameter(String name, CollectorV2 collector, int minValues, int maxValues,
            int maxLength, String defaultValue) {
        this.name = name;
        this.collector = collector;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
    }
}
