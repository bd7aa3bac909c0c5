/*
 * Holds one log message in a plain mutable field.
 */
package unnamed;

public class LogEntry {

	public String message;
}
