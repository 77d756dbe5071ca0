package net.bravotec.shuruisutilities.core.commands.registration;

/**
 * A command argument that could not be read. {@link #error} is the message for the user.
 */
public class SUCommandParsingException extends Exception {

    public final String error;

    public SUCommandParsingException(String error) {
        super(error);
        this.error = error;
    }
}
