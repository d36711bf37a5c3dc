/*
 * Looks up page texts by key. The language comes from the per-thread value set by setLocale, else
 * the installation default, then English, and finally the key itself. Each language's properties
 * file is read once from the class path as UTF-8 and cached for all threads. A missing or
 * unreadable file is cached as empty and is not read again. The compound-message and language-list
 * methods build on the same lookup.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import mellevex.imsession.IMEnvBase;

/** the texts of the pages, from messages_&lt;language&gt;.properties; the language is the request thread's */
public class LocalizedMessage {
  public static final String ENGLISH_LOCALE = "enUS";

  private static final ThreadLocal<String> m_locale = new ThreadLocal<String>();
  /**
   * Only touched inside the synchronized getMessages; once a language is put here it is never
   * replaced.
   */
  private static final Map<String, Properties> m_messages = new HashMap<String, Properties>();

  public static void setLocale(String locale) {
    m_locale.set(locale);
  }

  /** the language of the installation (DEFAULT_LANGUAGE), English if it has none */
  public static String getDefaultLocale() {
    String lang = IMEnvBase.getEnv("DEFAULT_LANGUAGE");
    return lang == null ? ENGLISH_LOCALE : lang;
  }

  private static synchronized Properties getMessages(String locale) {
    Properties p = m_messages.get(locale);
    if(p == null) {
      p = new Properties();
      // A missing file gives a null stream, which leaves p empty; p is still cached below.
      try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages_" + locale + ".properties")) {
        if(in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch(IOException e) {
        Helper.ERRORLOG("LocalizedMessage", "messages of " + locale + ": " + e);
      }
      m_messages.put(locale, p);
    }
    return p;
  }

  private static String getMessage(String locale, String key) {
    String msg = getMessages(locale == null ? getDefaultLocale() : locale).getProperty(key);
    // For example, a key absent from the deDE file but present in English returns the English
    // text; a key absent from both returns the key itself.
    if(msg == null) msg = getMessages(ENGLISH_LOCALE).getProperty(key);
    return msg == null ? key : msg;
  }

  public static String getSimpleMessage(String key) {
    return getMessage(m_locale.get(), key);
  }

  public static String getSimpleMessage(String key, boolean htmlEncode) {
    return htmlEncode ? Helper.htmlEncode(getSimpleMessage(key)) : getSimpleMessage(key);
  }

  /** the label of a field (FIELD_xxxx) */
  public static String getLocalFieldName(String fieldKey) {
    return getSimpleMessage(fieldKey);
  }

  public static String getEnglishMessage(String key) {
    return getMessage(ENGLISH_LOCALE, key);
  }

  /** the message key with args put in, each through its format (null: the plain text); htmlEncode: the message's own text is made HTML */
  public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean htmlEncode) {
    // Only the pattern is encoded, before MessageFormat parses it, so the args are put in as
    // given.
    MessageFormat mf = new MessageFormat(htmlEncode ? Helper.htmlEncode(getSimpleMessage(key)) : getSimpleMessage(key));
    if(formats != null) {
      for(int i = 0; i < formats.length; i++) {
        // A null entry keeps the pattern's own format for that argument index.
        if(formats[i] != null) mf.setFormatByArgumentIndex(i, formats[i]);
      }
    }
    return mf.format(args);
  }

  /** an Option for each messages_&lt;language&gt;.properties present, after the "system" choice if withSystem */
  public static List<UserPreferences.Option> parseAvailableLanguages(boolean withSystem) {
    List<UserPreferences.Option> l = new ArrayList<UserPreferences.Option>();
    if(withSystem) {
      l.add(new UserPreferences.Option("system", "LANGUAGE_SYSTEM"));
    }
    TreeSet<String> langs = new TreeSet<String>();
    langs.add(ENGLISH_LOCALE);
    URL english = LocalizedMessage.class.getResource("/messages_" + ENGLISH_LOCALE + ".properties");
    // Other languages are found only when the English file lies in a plain folder; from any other
    // URL protocol, such as a jar, only English is listed.
    if(english != null && "file".equals(english.getProtocol())) {
      String[] names = new File(english.getPath()).getParentFile().list();
      for(String name : names == null ? new String[0] : names) {
        // The \w+ part allows only letters, digits and underscores, so messages_deDE.properties
        // gives deDE.
        if(name.matches("messages_\\w+\\.properties")) {
          langs.add(name.substring("messages_".length(), name.length() - ".properties".length()));
        }
      }
    }
    for(String lang : langs) {
      // The TreeSet lists languages in alphabetical order; each label is that language's
      // LANGUAGE_NAME, or the key itself if it has none.
      l.add(new UserPreferences.Option(lang, getMessage(lang, "LANGUAGE_NAME"), true));
    }
    return l;
  }
}
