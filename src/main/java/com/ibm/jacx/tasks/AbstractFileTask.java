package com.ibm.jacx.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * base task with helpers to look up and read files
 * 
 */
public abstract class AbstractFileTask extends AbstractTask {

    /** logger */
    private static Logger log = Logger.getLogger(AbstractFileTask.class);

    /** log message prefix */
    private static final String M_FIND_ALL = "find() - ";

    /** constant */
    private static final String EMPTY = "";

    /** string HASH */
    private static final String HASH = "#";

    /** member variable */
    private static ArrayList oracleFiles = null;

    /** member variable */
    private static String _prefix = EMPTY;

    /** member variable */
    private static String _suffix = EMPTY;

    /** member variable */
    private static String _absolutePath = EMPTY;

    /** member variable */
    private static Date oracleFilesExpiry = null;

    /**
     * return a list of file objects as specified by the directory, prefix, and
     * suffix
     * 
     * @param directory
     *            directory to search in
     * @param prefix
     *            prefix to check
     * @param suffix
     *            suffix to check
     * @return list of files
     */
    protected List find(String directory, String prefix, String suffix) {

        // A missing path or a path to a plain file yields an empty, modifiable list rather than an
        // exception.
        File dir = new File(directory);

        if (!dir.exists() || !dir.isDirectory()) {
            return new ArrayList();
        }

        class PrefixAndSuffixFilter implements FileFilter {

            private String prefix;

            private String suffix;

            PrefixAndSuffixFilter(String prefix, String suffix) {
                // A null prefix or suffix becomes empty, which every name matches, so null means
                // no restriction.
                this.prefix = (prefix == null) ? EMPTY : prefix;
                this.suffix = (suffix == null) ? EMPTY : suffix;
            }

            public boolean accept(File pathname) {

                // Only regular files pass, and both tests are case-sensitive.
                return (pathname.isFile() && pathname.getName().startsWith(prefix) && pathname.getName()
                        .endsWith(suffix));
            }
        }

        FileFilter filter = new PrefixAndSuffixFilter(prefix, suffix);

        File[] files = dir.listFiles(filter);

        // The list is backed by the array and is fixed in size, so callers may not add or remove
        // entries. A directory that cannot be read gives an empty list.
        return (files == null) ? new ArrayList() : Arrays.asList(files);
    }

    /**
     * return a list of file objects as specified by the directory, marker,prefix, and
     * suffix
     * 
     * @param directory
     *            directory to search in
     * @param mark
     *            mark to check
     * @param prefix
     *            prefix to check
     * @param suffix
     *            suffix to check
     * @return list of files
     */
    protected List findMarkedFile(String directory, String mark, String prefix, String suffix) {

        File dir = new File(directory);

        if (!dir.exists() || !dir.isDirectory()) {
            return new ArrayList();
        }

        class PrefixAndSuffixIgnoreCaseFilter implements FileFilter {

            private String prefix;

            private String suffix;

            private String mark;

            PrefixAndSuffixIgnoreCaseFilter(String mark, String prefix, String suffix) {
                this.prefix = (prefix == null) ? EMPTY : prefix;
                this.suffix = (suffix == null) ? EMPTY : suffix;
                this.mark = (mark == null) ? EMPTY : mark;
            }

            public boolean accept(File pathname) {

                String name = pathname.getName();
                // The prefix must open the name and the mark may appear anywhere; both tests are
                // case-sensitive. Only the suffix ignores case, so suffix ".XML" accepts
                // "a_mark.xml".
                if (pathname.isFile() && name.startsWith(prefix) && name.indexOf(mark) > -1) {
                    // The length check keeps substring from getting a negative start index when
                    // the suffix is longer than the name.
                    return name.length() >= suffix.length()
                            && suffix.equalsIgnoreCase(name.substring(name.length() - suffix.length(), name.length()));
                }

                else {
                    return false;
                }

            }
        }

        FileFilter filter = new PrefixAndSuffixIgnoreCaseFilter(mark, prefix, suffix);

        File[] files = dir.listFiles(filter);

        // This list is fixed in size, as in find().
        return (files == null) ? new ArrayList() : Arrays.asList(files);
    }

    /**
     * return all files in root dir or subdirectories as specified by prefix and
     * suffix
     * 
     * @param rootDirectory
     *            root directory to search under
     * @param prefix
     *            prefix to check
     * @param suffix
     *            suffix to check
     * @return list of files
     * @throws IOException
     *             if it fails
     */
    protected List findAll(String rootDirectory, String prefix, String suffix) throws IOException {

        //cache entries built before this moment have expired
        Date now = new Date(new Date().getTime() - 3600000);

        // a null prefix or suffix means no restriction, as in the filter below
        prefix = (prefix == null) ? EMPTY : prefix;
        suffix = (suffix == null) ? EMPTY : suffix;

        //Use cache when no changes of params is detected and the age of the cache is less than 1 hour
        if (_suffix.equals(suffix) && _prefix.equals(prefix) && oracleFiles != null && oracleFilesExpiry != null
                && !oracleFilesExpiry.before(now) && _absolutePath.equals(rootDirectory)) {
            // A copy is returned so callers cannot alter the cached list.
            return new ArrayList(oracleFiles);
        }

        class PrefixAndSuffixFilter implements FileFilter {

            private String prefix;

            private String suffix;

            PrefixAndSuffixFilter(String prefix, String suffix) {
                this.prefix = (prefix == null) ? EMPTY : prefix;
                this.suffix = (suffix == null) ? EMPTY : suffix;
            }

            public boolean accept(File pathname) {

                // && binds tighter than ||, so directories pass whatever their name; the tree walk
                // depends on this to descend into them.
                return (pathname.isDirectory() || pathname.getName().startsWith(prefix) && pathname.getName()
                        .endsWith(suffix));

            }
        }

        FileFilter filter = new PrefixAndSuffixFilter(prefix, suffix);

        // The cache keys change before the search runs, so the old result is dropped with them;
        // the expiry is set again only once the search finishes.
        _prefix = prefix;
        _suffix = suffix;
        _absolutePath = rootDirectory;
        oracleFilesExpiry = null;
        List result = new ArrayList();

        //directory and patterns are passed as positional parameters so the shell does not interpret them
        String findCmd = "find \"$1\" ! -type d -name \"$2*\" | grep \"$3$\"";
        // The fourth element becomes $0 of the script, and directory, prefix and suffix become $1
        // to $3.
        String[] cmd = { "sh", "-c", findCmd, "sh", String.valueOf(rootDirectory), String.valueOf(prefix),
                String.valueOf(suffix) };
        // This needs sh on the path. Without it exec throws IOException, which propagates, so the
        // Java tree walk below is not reached.
        final Process p = Runtime.getRuntime().exec(cmd);
        final BufferedReader reader =
                new BufferedReader(new InputStreamReader(p.getInputStream()));

        
        List fileNames = new ArrayList();
        String line;
        while((line = reader.readLine()) != null) {
            fileNames.add(line);
        }
        reader.close();
        p.destroy();
        Iterator files = fileNames.iterator();
        while(files.hasNext()) {
            File file = new File((String) files.next()); 
            // find -name treats the prefix as a glob and grep treats the suffix as a regular
            // expression, so each line is checked again literally. Suffix ".txt" lets grep pass
            // "atxt", but endsWith rejects it.
            if (filter.accept(file)) {
                result.add(file);
            }
        }
        
        //
        // remember the files found by the find command
        // 
        if (result.size() > 0) {
            // Only a non-empty shell result is cached here; an empty one falls through to the Java
            // tree walk.
            oracleFiles = new ArrayList(result);
            oracleFilesExpiry = new Date(); //reset expiry

            return result;
        }

        //
        // nothing found: scan entire tree and remember files matching the filter
        // 
        result = new ArrayList(findAll(rootDirectory, filter, new ArrayList()));

        //
        // remember instance data to avoid another tree scan for the next call
        // 
        oracleFiles = new ArrayList(result);
        // An empty walk result is cached too, so for the next hour identical calls return an empty
        // list without searching.
        oracleFilesExpiry = new Date(); //reset expiry
        return result;

    }

    /**
     * Method private
     * 
     * @param rootDirectory
     *            rootDirectory
     * @param filter
     *            filter
     * @param result
     *            result
     * @return List
     */
    private List findAll(String rootDirectory, FileFilter filter, List result) {
    	try {
                File dir = new File(rootDirectory);

                if (!dir.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug(M_FIND_ALL + "'" +  dir.getAbsolutePath() + "' does not exist");
                    }

                    // A missing root returns a new empty list instead of the accumulator.
                    return new ArrayList();
                }

                //exists
                File[] entries = dir.listFiles(filter);
                // null when the directory cannot be read: it is skipped
                if (entries == null) {
                    return result;
                }
                List files = Arrays.asList(entries);
                // The filter has already dropped non-matching files but kept every directory.
                ListIterator iter = files.listIterator();

                while (iter.hasNext()) {

                    File file = (File) iter.next();

                    //we have a directory, recursive call
                    if (file.isDirectory()) {
                        // All recursive calls add to the same accumulator list, which is also
                        // returned.
                        result = findAll(file.getAbsolutePath(), filter, result);
                    }
                    //it's a file, add to list
                    else {
                        result.add(file);
                    }
                }

                return result;
            }
            catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(M_FIND_ALL + "omitting recursion for " + rootDirectory);
                }

                // A directory that cannot be listed is skipped. Files gathered so far are kept,
                // and the caller continues with the remaining entries.
                log.warn(e);
            }
        

        return result;
    }

    /**
     * read file into an iterator of Strings
     * 
     * @param file
     *            to read
     * @param skipComments
     *            skip comments?
     * @return iterator
     * @throws IOException
     *             if it fails
     */
    protected Iterator readFile(String file, boolean skipComments) throws IOException {

        File fileHandle = new File(file);

        // A missing or unreadable file raises IOException before any reader is opened.
        if (!fileHandle.exists() || !fileHandle.canRead()) {
            throw new IOException("Error reading file '" + file + "' does not exists or is not readable.");
        }

        BufferedReader in = null;
        String line = null;
        List lines = new ArrayList();

        // FileReader decodes with the platform default charset.
        try {
            in = new BufferedReader(new FileReader(file));

            // The whole file is loaded before returning, so the iterator does not depend on the
            // reader, which is closed below.
            while ((line = in.readLine()) != null) {
                // Only lines whose first character is '#' are dropped; indented comments are kept.
                if (!skipComments || !(line.startsWith(HASH))) {
                    lines.add(line);
                }
            }

            return lines.iterator();
        }
        finally {
            if (in != null) {
                // Errors on close are swallowed so they cannot replace the result or an exception
                // from reading.
                try {
                    in.close();
                }
                catch (Throwable _e) {
                    // ignore
                }
            }
        }

    }
    
}
