/*
 * STAND-IN for the Windows registry library (Windows cannot be had here); see RegistryKey.
 */
package win.utils;

public class NoSuchKeyException extends RegistryException {

    public NoSuchKeyException(String message) {
        super(message);
    }
}
