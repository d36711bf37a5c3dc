package mellevex.layout.macro.input;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** a text field of a layout */
public class TextInputMacro {

  /** the checksum of a plain text, kept beside its HTML form to tell when the HTML is stale (null counts as "") */
  public static String createChecksum(String text) {
    CRC32 crc = new CRC32();
    crc.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    return Long.toHexString(crc.getValue());
  }
}
