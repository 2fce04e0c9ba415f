/*
 * STAND-IN for the compliance client that loads collectors (it cannot be had here). It plays the
 * host's part and no more:
 *     java host.CollectorHost <collector class> [NAME=VALUE ...]
 * run in the client's folder. A parameter given several times gets several values.
 */
package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.ibm.jacx.util.log4j.SecmonLayout;

public class CollectorHost {

    private static final String TAB = "\t";

    public static void main(String[] args) throws Exception {
        String className = args[0];
        // the collector's working folder, which it expects the client to have made
        new File("scripts" + File.separator + className).mkdirs();

        // warnings and errors go to standard error, where the client's monitor reads them
        Logger root = Logger.getRootLogger();
        root.setLevel(Level.WARN);
        root.addAppender(new ConsoleAppender(new SecmonLayout(), ConsoleAppender.SYSTEM_ERR));

        URL classes = CollectorHost.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new CollectorClassLoader(className, new URL[] {classes}, CollectorHost.class.getClassLoader());
        CollectorV2 collector = (CollectorV2) loader.loadClass(className).getDeclaredConstructor().newInstance();

        System.out.println("Collector: " + className);
        System.out.println("Description: " + collector.getDescription());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Parameters: " + collector.getParameters());
        System.out.println("Compatible OS: " + join(collector.getCompatibleOS(), ", "));
        CollectorV2.CollectorTable[] tables = collector.getTables();
        System.out.println("Tables: " + tables.length);
        System.out.println();

        HashMap parameters = new HashMap();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq);
            if (!parameters.containsKey(name)) {
                parameters.put(name, new Vector());
            }
            ((Vector) parameters.get(name)).add(args[i].substring(eq + 1));
        }
        collector.setParameterValues(parameters);

        Message[] messages;
        try {
            messages = collector.collect();
        } catch (Exception e) {
            System.err.println("Collector failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        for (int m = 0; m < messages.length; m++) {
            Vector rows = messages[m].getDataVector();
            System.out.println("TABLE " + messages[m].getTable() + " (" + (rows.size() - 1) + " rows)");
            for (int r = 0; r < rows.size(); r++) {
                System.out.println(join((String[]) rows.get(r), TAB));
            }
            System.out.println();
        }
    }

    private static String join(String[] values, String separator) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            b.append(i > 0 ? separator : "").append(values[i] == null ? "" : values[i]);
        }
        return b.toString();
    }
}
