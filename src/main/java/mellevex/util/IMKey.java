/*
 * Derives a per-study, per-session access key as the hex HMAC-SHA256 of "studyUid/sid", keyed with
 * 32 random bytes that are created in $VAR on first use and read back on each call.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** access keys for studies: an HMAC of the study and the session with the server's secret ($VAR/studykey.secret) */
public class IMKey {

  /**
   * Synchronized so that concurrent first calls in this JVM do not each write their own secret.
   */
  public static synchronized String genStudyKey(String studyUid, String sid) throws IOException {
    Path secret = Paths.get(IMEnvBase.getEnv("VAR"), "studykey.secret");
    if(!Files.exists(secret)) {
      byte[] b = new byte[32];
      new SecureRandom().nextBytes(b);
      Files.write(secret, b);
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Files.readAllBytes(secret), "HmacSHA256"));
      // The 32-byte digest gives 64 lowercase hex characters.
      return HexFormat.of().formatHex(mac.doFinal((studyUid + "/" + sid).getBytes("UTF-8")));
    } catch(GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
