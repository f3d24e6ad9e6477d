/*
 * A RuntimeException with a fixed message, so the thrower passes no arguments.
 */
package exceptions;

/**
 * Reported to Crashlytics when a conversion ends with an error that no other report names.
 */
public class ConversionException extends RuntimeException {

    public ConversionException() {
        super("Video conversion failed.");
    }
}
