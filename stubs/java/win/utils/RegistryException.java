/*
 * STAND-IN for the Windows registry library (Windows cannot be had here); see RegistryKey.
 */
package win.utils;

public class RegistryException extends Exception {

    public RegistryException(String message) {
        super(message);
    }
}
