/*
 * Base collector that keeps the shared attributes in one map and runs external commands for its
 * activities. secureExec starts the process, writes the optional secret to its input, collects all
 * standard output, drains standard error and then waits for the exit; exec is secureExec without a
 * secret. Subclasses supply init and the ordered activity list.
 */
package com.ibm.jacx;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A collector that runs a sequence of activities. It is also the CollectorContext that its
 * activities and tasks share, and it runs the commands they need.
 */
public abstract class SequenceCollector extends CollectorV2 implements CollectorContext {

    private static final Logger log = Logger.getLogger(SequenceCollector.class);

    private static final String M_EXEC = "SequenceCollector.exec() - ";

    /**
     * Lives as long as the collector, so an attribute that is never removed stays visible to later
     * activities and later runs; the map is not synchronized.
     */
    private HashMap attributes = new HashMap();

    /**
     * Prepares the run; the host's run calls it first.
     */
    protected abstract void init() throws IOException, CollectorException;

    /**
     * @return the activities of this collector, in the order of their tables
     */
    protected abstract List getActivities();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * @see AbstractFileTask#readFile(String, boolean)
     */
    protected Iterator readFile(String file, boolean skipComments) throws IOException {
        // Reads through a new LineReader on each call, so the collector and its tasks share one
        // file-reading routine.
        return new LineReader().read(file, skipComments);
    }

    /**
     * Runs a command and waits for it.
     *
     * @return the lines of its standard output
     */
    protected Iterator exec(String cmd) throws IOException {
        return secureExec(cmd, null);
    }

    /**
     * Runs a command with the secret written as one line to its standard input, where a program
     * such as SQL*Plus asks for a password. The secret goes on no command line and into no log.
     *
     * @return the lines of its standard output
     */
    protected Iterator secureExec(String cmd, String secret) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(M_EXEC + cmd);
        }
        Process p = Runtime.getRuntime().exec(cmd);
        BufferedWriter in = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
        if (secret != null) {
            in.write(secret);
            in.newLine();
        }
        // Input is closed even without a secret, so a program that reads its input sees end of
        // input instead of waiting for more.
        in.close();
        List lines = new ArrayList();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            lines.add(line);
        }
        out.close();
        // Standard error is read only after standard output has ended, and its lines reach only
        // the debug log.
        BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        while ((line = err.readLine()) != null) {
            if (log.isDebugEnabled()) {
                log.debug(M_EXEC + "error stream: " + line);
            }
        }
        err.close();
        // The exit status is not examined: a command that fails returns whatever it printed.
        try {
            p.waitFor();
        } catch (InterruptedException ie) {
            throw new IOException(M_EXEC + "interrupted: " + cmd);
        }
        return lines.iterator();
    }

    /**
     * Gives the collector the file reading of the tasks.
     */
    private static class LineReader extends AbstractFileTask {
        Iterator read(String file, boolean skipComments) throws IOException {
            return readFile(file, skipComments);
        }
    }
}
