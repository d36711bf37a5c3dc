package mellevex.exception;

/** the request's saved context can not be used */
public class IMContextException extends IMException {
  public IMContextException(String message) {
    super(message);
  }
}
