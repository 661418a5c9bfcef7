/*
 * Seeds an Administrator account into a file-backed H2 database through a short-lived application,
 * then runs the password resetter as a separate JVM under a pseudo-terminal and types answers into
 * it. It then restarts the application on the same configuration to confirm that the stored
 * password changed. The database file and data directory live in one temporary directory, which is
 * deleted at the end.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.ls.Global;
import com.talnolio.ls.commons.DefaultData;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import models.LicenseServerUser;
import models.Role;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import play.test.FakeApplication;

/** J4: PasswordResetter resets a local user's password in the server's H2 file from the console. */
public class PasswordResetterTest {

  @Test
  public void resetsPasswordOfAnExistingUserInTheServersDatabase() throws Exception {
    File dir = Files.createTempDirectory("password-reset").toFile();
    // H2 names a file database by this path without its extension; the resetter is later given the
    // same path plus ".h2.db".
    String db = new File(dir, "db/db").getAbsolutePath();
    Map<String, Object> conf = new HashMap<String, Object>();
    conf.put("rebel.ls.dataDir", dir.getAbsolutePath());
    conf.put("db.default.url", "jdbc:h2:" + db + ";MVCC=TRUE");
    FakeApplication server = fakeApplication(conf, new Global());
    start(server);
    try {
      // Loads the production default data so the "Administrator" role exists before the user is
      // created with it.
      DefaultData.loadProduction();
      new LicenseServerUser("ann@example.com", "old-secret", Role.findByName("Administrator")).save();
    } finally {
      // The application is stopped before the child process starts, so the resetter opens a
      // database no other connection in this test holds.
      stop(server);
    }

    // the resetter needs a console: run it under a pseudo-terminal, as an operator does
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    String java = System.getProperty("java.home") + "/bin/java -cp " + cp + " com.talnolio.ls.service.PasswordResetter";
    // "script -qec" runs the command inside a pseudo-terminal, quietly, and writes its typescript
    // to /dev/null. Merging stderr lets one stream capture every prompt and message.
    Process process = new ProcessBuilder("script", "-qec", java, "/dev/null").redirectErrorStream(true).start();
    OutputStream in = process.getOutputStream();
    // Four answers in order: the database file, an unknown email that must be reported, the real
    // user's email, and the new password.
    in.write((db + ".h2.db\nnobody@example.com\nann@example.com\nnew-secret\n").getBytes("UTF-8"));
    in.flush();
    // Reading to end of stream blocks until the child closes its output.
    String out = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
    process.waitFor();
    assertTrue(out, out.contains("No user with email 'nobody@example.com' found"));
    assertTrue(out, out.contains("Password was successfully updated!"));

    server = fakeApplication(conf, new Global());
    start(server);
    try {
      // The old password must no longer authenticate, and the new one must.
      assertNull(LicenseServerUser.authenticate("ann@example.com", "old-secret"));
      assertNotNull(LicenseServerUser.authenticate("ann@example.com", "new-secret"));
    } finally {
      stop(server);
      FileUtils.deleteQuietly(dir);
    }
  }
}
