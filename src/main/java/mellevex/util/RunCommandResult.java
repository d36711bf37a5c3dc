/*
 * Holds the exit code and the two captured texts of one finished run; they are set once in the
 * constructor and have no setters.
 */
package mellevex.util;

/** what a program run by Helper.runCommandEx gave back */
public class RunCommandResult {
  private int m_exitCode;
  private String m_output;
  private String m_error;

  public RunCommandResult(int exitCode, String output, String error) {
    m_exitCode = exitCode;
    m_output = output;
    m_error = error;
  }

  public int getExitCode() {
    return m_exitCode;
  }

  public String getOutput() {
    return m_output;
  }

  public String getError() {
    return m_error;
  }
}
