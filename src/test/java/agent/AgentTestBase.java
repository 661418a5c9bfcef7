/*
 * Base class for agent API tests. On its first configuration it generates one 2048-bit RSA key
 * pair, writes the private key to a temporary file and points the lease signing setting at that
 * file. It activates the server before each test. Its helpers build agent requests from name/value
 * pairs, route them and parse the JSON reply.
 */
package agent;

import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import org.junit.Before;

import play.libs.Json;
import play.mvc.Result;
import play.test.FakeRequest;
import support.AppTest;

/** Agent API tests: a run-time lease signing key, activation data and agent requests. */
public abstract class AgentTestBase extends AppTest {

  /**
   * Static, so every agent test in the JVM shares one key pair. Tests verify lease signatures with
   * keys.getPublic().
   */
  protected static KeyPair keys;
  private static File keyFile;

  @Override
  protected Map<String, Object> config() {
    Map<String, Object> conf = super.config();
    try {
      // Generated only on the first config() call; later calls reuse the same key and file.
      if (keys == null) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        keyFile = File.createTempFile("lease-key", ".der");
        keyFile.deleteOnExit();
        // getEncoded() on an RSA private key yields PKCS#8 DER bytes, which is what the file
        // holds.
        Files.write(keyFile.toPath(), keys.getPrivate().getEncoded());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    conf.put("rebel.ls.signingKeyFile", keyFile.getAbsolutePath());
    return conf;
  }

  @Before
  public void activateServer() throws Exception {
    activate();
  }

  /** A client request: parameters in the query string, and also as form body on POST. */
  protected static FakeRequest request(String method, String uri, String... params) {
    StringBuilder query = new StringBuilder();
    try {
      for (int i = 0; i < params.length; i += 2) {
        // params alternate name and value, and only values are URL-encoded. For example, ("token",
        // "a b") gives "?token=a+b". An odd count overruns the array and is rethrown as a
        // RuntimeException.
        query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // For POST the parameters go only into the form body and the URI stays bare; other methods get
    // them only in the query string.
    FakeRequest request = fakeRequest(method, POST.equals(method) ? uri : uri + query);
    return POST.equals(method) ? request.withFormUrlEncodedBody(form(params)) : request;
  }

  protected static JsonNode call(String method, String uri, String... params) {
    return call(request(method, uri, params));
  }

  protected static JsonNode call(FakeRequest request) {
    Result result = route(request);
    // The status is not checked, so error replies must still have a JSON body.
    return Json.parse(body(result));
  }

  protected static String code(JsonNode json) {
    return json.get("statusCode").asText();
  }
}
