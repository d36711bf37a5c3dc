/*
 * Tests UserPreferences against real files under USERS_DATA. It covers loading a legacy
 * settings.cfg when preferences.cfg is absent, turning a submitted form into saved values,
 * printing setting rows from those values, and the boolean that save returns. It also tests
 * LocalizedMessage. A messages_xxXX.properties bundle put beside the English one must be offered
 * as a language. A user's language preference must then decide the messages a session gets, with
 * English filling keys the bundle lacks.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** the preferences page: its rows, saving the form, and the language the pages speak */
public class UserPreferencesTest {

  /**
   * Arguments are name and value in turn; an odd count throws ArrayIndexOutOfBoundsException.
   */
  static IMSession localSession(String... params) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pref/preferences.jsp");
    for(int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
    return new IMSession(request, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
  }

  @Test
  public void theFormIsSavedAndShownWithTheNewValues() throws Exception {
    File dir = new File(IMEnvBase.getEnv("USERS_DATA") + "/prefs_test");
    dir.mkdirs();
    // Removing preferences.cfg forces load to fall back to settings.cfg, whose quoted value must
    // come back without quotes.
    new File(dir, "preferences.cfg").delete();
    try (FileWriter w = new FileWriter(new File(dir, "settings.cfg"))) {
      w.write("default_page=\"Preferences\"\n");
    }
    UserPreferences legacy = new UserPreferences("prefs_test");
    legacy.load();
    assertEquals("Preferences", legacy.getPreference("default_page"));

    IMSession s = localSession("cUPLanguage", "enUS", "cUPMediaType", "DVD", "cUPDoubleClick", "300");
    assertTrue(s.regOK());
    // regID is set by hand so the form is processed and saved for the test user.
    s.regID = "prefs_test";
    UserPreferences up = new UserPreferences("prefs_test");
    up.load();
    // Settings absent from the form are still written: burn_add_viewer becomes "false" and
    // qv_thumbnail_size holds "128x128".
    up.processForm(s);
    up.save();
    assertTrue(up.isRefreshNeeded());
    IMProperties saved = new IMProperties();
    // Reading the file afresh checks what reached the disk, not what up holds in memory.
    saved.recRead(dir + "/preferences.cfg");
    assertEquals("DVD", saved.getProperty("burn_media_type"));
    assertEquals("300", saved.getProperty("webviewer_doubleclick_speed"));
    assertEquals("false", saved.getProperty("burn_add_viewer"));
    assertEquals("128x128", saved.getProperty("qv_thumbnail_size"));

    StringWriter page = new StringWriter();
    // Swapping the writer captures the rows printed below.
    s.out = new MockJspWriter(page);
    // A select row marks the saved value as selected, and the checkbox row uses the form name
    // cUPAddViewer for burn_add_viewer.
    UserPreferences.guiPrintSettingRow(s, "Media", UserPreferences.SELECT_MEDIA_TYPE, "burn_media_type");
    UserPreferences.guiPrintSettingRow(s, "Viewer", new UserPreferences.Checkbox(), "burn_add_viewer");
    s.out.flush();
    assertTrue(page.toString().contains("<option value=\"DVD\" id=\"up_mt_dvd\" selected>DVD</option>"));
    assertTrue(page.toString().contains("name=\"cUPAddViewer\" value=\"true\">"));

    // An unknown setting name throws IllegalArgumentException instead of giving null.
    try {
      up.getPreference("no_such_setting");
      fail();
    } catch(IllegalArgumentException e) {
    }
  }

  @Test
  public void theSaveOfANewUserMakesItsFolderAndTellsWhenItFails() throws Exception {
    File dir = new File(IMEnvBase.getEnv("USERS_DATA") + "/prefs_new");
    // Removing the folder first makes save create it.
    Helper.removeDirectoryRecursively(dir.getPath());
    dir.delete();
    UserPreferences up = new UserPreferences("prefs_new");
    up.load();
    up.setPreference("burn_media_type", "DVD");
    assertTrue(up.save());
    assertEquals("DVD", IMProperties.readValueFromFile(dir + "/preferences.cfg", "burn_media_type", 1));

    Helper.removeDirectoryRecursively(dir.getPath());
    // A plain file in the folder's place makes the write impossible; save must report false rather
    // than throw.
    new FileWriter(dir).close(); // a file where the user's folder should be: nothing can be written
    try {
      up.setPreference("burn_media_type", "CD");
      assertFalse(up.save());
    } finally {
      dir.delete();
    }
  }

  @Test
  public void eachLanguagePresentIsOfferedAndTheChosenOneSpoken() throws Exception {
    // The test bundle goes in the classpath directory of the English one so language discovery
    // finds it; finally deletes it again.
    File english = new File(LocalizedMessage.class.getResource("/messages_enUS.properties").toURI());
    File test = new File(english.getParentFile(), "messages_xxXX.properties");
    try (FileWriter w = new FileWriter(test)) {
      w.write("LANGUAGE_NAME=Testish\nLOGON_USER=Tuser\n");
    }
    try {
      List<UserPreferences.Option> langs = LocalizedMessage.parseAvailableLanguages(true);
      // "system" comes first, and the new bundle is offered under its LANGUAGE_NAME as the last
      // entry.
      assertEquals("system", langs.get(0).getValue());
      assertEquals("Testish", langs.get(langs.size() - 1).getDisplay());

      new File(IMEnvBase.getEnv("USERS_DATA") + "/lang_test").mkdirs();
      UserPreferences.setPrefValue("lang_test", "language", "xxXX");
      // getSimpleMessage takes no session, so it must use the language this constructor chose from
      // the user's preference.
      IMSession s = new IMSession("lang_test", null, "G");
      assertEquals("Tuser", LocalizedMessage.getSimpleMessage("LOGON_USER"));
      // LOGON_PASSWORD is not in the test bundle, so the English text is given.
      assertEquals("Password", LocalizedMessage.getSimpleMessage("LOGON_PASSWORD"));

      UserPreferences.setPrefValue("lang_test", "language", "system");
      // setLocale applies the changed preference, and with "system" the English text returns here.
      s.setLocale();
      assertEquals("User", LocalizedMessage.getSimpleMessage("LOGON_USER"));
    } finally {
      test.delete();
    }
  }
}
