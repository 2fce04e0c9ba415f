/*
 * Runs as a helper thread for one sqlplus process. It answers the login prompt with the old
 * password and, if the password has expired, supplies the new one. It collects each stdout line
 * into a list it shares with OraPassMaintainer.executeQuery, then drains stderr into the log.
 * executeQuery starts it, joins it with a timeout, destroys the process and then interrupts it
 * while holding the list's lock. Every change to the list here holds that lock and checks the
 * interrupt flag first, so the list stops changing once executeQuery has interrupted.
 */
package com.ibm.jacx.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class ProcessReader extends Thread {

    Process process = null;

    /**
     * Shared with executeQuery, which scans these lines for "ERROR" after this thread is joined or
     * interrupted.
     */
    ArrayList result = null;

    /**
     * Charset name used for stdin, stdout and stderr alike; executeQuery passes the file.encoding
     * property.
     */
    String enc = null;

    String line = null;

    BufferedReader in = null;

    BufferedReader err = null;

    BufferedWriter out = null;

    String newPassword = "";

    String oldPassword = "";
    
    private final OraPassMaintainer owner;
    

    ProcessReader(OraPassMaintainer owner, Process proc, ArrayList result, String encoding, String oldPassword,
            String newPassword) { //NOSONAR
    	this.owner = owner;
    	this.newPassword = newPassword;
        this.oldPassword = oldPassword;
        this.process = proc;
        this.result = result;
        this.enc = encoding;
    }

    public void run() {

        try {
            in = new BufferedReader(new InputStreamReader(process.getInputStream(), enc));
            err = new BufferedReader(new InputStreamReader(process.getErrorStream(), enc));
            out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), enc));

            // puting old password to the output of process
            OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - putting old password");
            // The sqlplus command line carries only user@sid, so the password is sent on stdin as
            // the first input line.
            out.write(oldPassword);
            out.newLine();
            out.flush();

            while ((line = in.readLine()) != null) {
                OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - read line: " + line);

                if (line.indexOf("ORA-28001") != -1) {
                    // If the password expired ORA-28001 will be raised
                    // and sqlplus asks for a new password.
                    if (OraPassMaintainer.log.isDebugEnabled()) {
                        OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - oracle password expired, will set new one");
                        OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - sqlpus output: " + line);
                    }

                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - putting new password");
                    // The new password goes out twice, one line each, to answer the new-password
                    // prompt and its retype.
                    out.write(newPassword);
                    out.newLine();
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - putting new password again");
                    out.write(newPassword);
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - putting new line");
                    out.newLine();
                    out.flush();
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - preparing result collection");
                    // we need to fix result -> remove last entry
                    synchronized (result) {
                        if (isInterrupted()) {
                        	 OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - interrupted #1");
                             return;
                        }
                        // Removes the line collected just before the ORA-28001 line; the ORA-28001
                        // line itself is still added at the end of this iteration. If the removed
                        // line contained "ERROR", executeQuery can no longer treat the next line
                        // as an error.
                        result.remove(result.size() - 1);
                    }
                    if (OraPassMaintainer.log.isDebugEnabled()) {
                        OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - oracle password has been changed");
                    }
                    // The same lines are skipped whatever the log level.
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - reading blank line #1");
                    // Five further stdout lines are consumed here and never reach the result list;
                    // readLine blocks until sqlplus writes them or the stream ends.
                    in.readLine();
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - reading blank line #2");
                    in.readLine();
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - slqplus output: " + in.readLine());
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - slqplus output: " + in.readLine());
                    OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - reading blank line #3");
                    in.readLine();
                }

                synchronized (result) {
                	if (isInterrupted()) {
                		 OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - interrupted #2");
                         return;
                    }
                    result.add(line);
                }
            }

            // stderr is read only after stdout has ended, and it is only logged, so its lines
            // never reach executeQuery's error check.
            while ((line = err.readLine()) != null) {
                OraPassMaintainer.log.debug("OraPassMaintainer.executeQuery().run() - error stream: " + line);
            }

        } catch (IOException ioe) {
            // An IOException ends the thread quietly; executeQuery then checks only the lines
            // collected up to that point.
            if(OraPassMaintainer.log.isDebugEnabled()) {
           		 OraPassMaintainer.log.debug("ProcessReader.executeQuery().run() - Error ocured while executing the command ", ioe);
           		
            }
        } finally {
        	try {
        		out.close();
        		in.close();
        		err.close();
        	} catch(IOException ex) {
        		OraPassMaintainer.log.debug("ProcessReader.executeQuery().run() - Error ocured while closing streams", ex);
        	}
        }
    }
}
