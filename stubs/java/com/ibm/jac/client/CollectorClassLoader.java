/*
 * STAND-IN for the compliance client's collector class loader (the host cannot be had here). The
 * host runner in stubs/ loads a collector through it, as the client does.
 */
package com.ibm.jac.client;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads one collector and its classes from its own URLs, ahead of its parent. The host's API
 * (com.ibm.jac), log4j and the JDK come from the parent, so the host and the collector share them.
 */
public class CollectorClassLoader extends URLClassLoader {

    private static final String[] SHARED = { "java.", "javax.", "com.ibm.jac.", "org.apache.log4j." };

    private String collectorClassName;

    public CollectorClassLoader(String collectorClassName, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.collectorClassName = collectorClassName;
    }

    /**
     * @return the name of the collector class this loader was made for
     */
    public String getCollectorClassName() {
        return collectorClassName;
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (int i = 0; i < SHARED.length; i++) {
            if (name.startsWith(SHARED[i])) {
                return super.loadClass(name, resolve);
            }
        }
        Class c = findLoadedClass(name);
        if (c == null) {
            try {
                c = findClass(name);
            } catch (ClassNotFoundException cnfe) {
                return super.loadClass(name, resolve);
            }
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }
}
