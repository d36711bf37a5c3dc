/*
 * The checked exception that the program's context errors and refusals extend.
 */
package mellevex.exception;

public class IMException extends Exception {
  public IMException() {
    super();
  }

  public IMException(String message) {
    super(message);
  }
}
