package mellevex.exception;

/** a refusal that the page shows to the user in words */
public class IMGeneralException extends IMException {
  public IMGeneralException(String message) {
    super(message);
  }
}
