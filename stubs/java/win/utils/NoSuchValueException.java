/*
 * STAND-IN for the Windows registry library (Windows cannot be had here); see RegistryKey.
 */
package win.utils;

public class NoSuchValueException extends RegistryException {

    public NoSuchValueException(String message) {
        super(message);
    }
}
