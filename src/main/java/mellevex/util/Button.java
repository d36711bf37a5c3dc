package mellevex.util;

/** a button of a MessageBox: a link with the localised label imageKey and tooltip altTextKey */
public class Button {
  private String m_href;
  private String m_imageKey;
  private String m_altTextKey;

  public Button(String href, String imageKey, String altTextKey) {
    m_href = href;
    m_imageKey = imageKey;
    m_altTextKey = altTextKey;
  }

  public String getHtml() {
    return "<a class=\"Button\" href=\"" + Helper.htmlEncode(m_href) + "\" title=\""
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_altTextKey)) + "\">"
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_imageKey)) + "</a>";
  }
}
