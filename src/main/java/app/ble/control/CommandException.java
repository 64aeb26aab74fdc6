/*
 * Checked exception from the client's send calls; BleController catches and prints it.
 */
package app.ble.control;

public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
