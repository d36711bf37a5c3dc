package mellevex.layout;

import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** parts of a layout shown on conditions on the data; the fields of its conditions are $$Group_Field$$ tokens */
public class ConditionalAreaGroup {
  private static final Pattern FIELD = Pattern.compile("\\$\\$(\\w+?)_(\\w+)\\$\\$");

  /**
   * text with each $$Group_Field$$ replaced by its value, URL-encoded ("" when unknown): SystemUser_X is the
   * session user's X (USID, SIPA ...), SystemMisc_X the installation's X of $CONF/misc.rec (RadarAccount ...)
   */
  public static String substituteFields(LayoutPart part, String text, LayoutDataSource ds) {
    Matcher m = FIELD.matcher(text);
    StringBuffer sb = new StringBuffer();
    while(m.find()) {
      String value = null;
      if("SystemUser".equals(m.group(1))) value = ds.getSession().getUserProp(m.group(2));
      else if("SystemMisc".equals(m.group(1))) value = IMEnv.getConfigProperty(IMEnv.MISC_CONF, m.group(2), null);
      if(value == null) Helper.DEBUG("ConditionalAreaGroup", "no value for " + m.group());
      m.appendReplacement(sb, Matcher.quoteReplacement(Helper.URLEncodeUTF8(value == null ? "" : value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
