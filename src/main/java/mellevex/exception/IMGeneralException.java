package mellevex.exception;

/** a refusal that the page shows to the user in words */
public class IMGeneralException extends IMException {
  public IMGeneralException(String message) {
    super(message);
  }

  /** the refusal, with the page it came from and a title (extra is not used) */
  public IMGeneralException(String message, String jspPage, String title, Object extra) {
    super(message);
  }
}
