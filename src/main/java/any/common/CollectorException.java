/*
 * Checked exception that carries only a message, with no cause attached.
 */
package any.common;

/**
 * Error that stops a collector run; the message tells the host what went wrong.
 */
public class CollectorException extends Exception {

    public CollectorException(String message) {
        super(message);
    }
}
