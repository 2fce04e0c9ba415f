/*
 * STAND-IN for the Windows registry library (Windows cannot be had here). The registry is a folder
 * tree: a key is a folder (HKEY_LOCAL_MACHINE/SYSTEM/...), a value is a file that holds its data.
 * The tree's root is the environment setting WIN_REGISTRY, by default the folder "registry" in the
 * working directory. Key and value names are matched without regard to case, as Windows does.
 */
package win.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

public class RegistryKey {

    private File folder;

    /**
     * @param path key path with backslashes, beginning with the hive
     * @throws NoSuchKeyException when the key does not exist
     */
    public RegistryKey(String path) throws NoSuchKeyException {
        String root = System.getenv("WIN_REGISTRY");
        File f = new File((root == null) ? "registry" : root);
        String[] names = path.split("\\\\");
        for (int i = 0; i < names.length && f != null; i++) {
            f = child(f, names[i], true);
        }
        if (f == null) {
            throw new NoSuchKeyException(path);
        }
        folder = f;
    }

    private RegistryKey(File folder) {
        this.folder = folder;
    }

    private static File child(File parent, String name, boolean isKey) {
        File[] children = parent.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].getName().equalsIgnoreCase(name) && children[i].isDirectory() == isKey) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * @return the key's own name, the last part of its path
     */
    public String getName() {
        return folder.getName();
    }

    /**
     * @return the names of the key's values, as stored
     */
    public Enumeration valueElements() {
        return names(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile();
            }
        });
    }

    /**
     * @return the key's subkeys, as RegistryKey objects
     */
    public Enumeration getSubKeys() {
        Vector keys = new Vector();
        Enumeration e = names(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        while (e.hasMoreElements()) {
            keys.add(new RegistryKey(new File(folder, (String) e.nextElement())));
        }
        return keys.elements();
    }

    private Enumeration names(FileFilter filter) {
        Vector names = new Vector();
        File[] files = folder.listFiles(filter);
        for (int i = 0; files != null && i < files.length; i++) {
            names.add(files[i].getName());
        }
        return names.elements();
    }

    /**
     * @return the data of the value, without a trailing line break
     * @throws NoSuchValueException when the key has no such value
     * @throws RegistryException when the value cannot be read
     */
    public String getStringValue(String name) throws RegistryException {
        File value = child(folder, name, false);
        if (value == null) {
            throw new NoSuchValueException(name);
        }
        try {
            return new String(Files.readAllBytes(value.toPath())).replaceAll("[\r\n]+$", "");
        } catch (IOException ioe) {
            throw new RegistryException(ioe.getMessage());
        }
    }
}
