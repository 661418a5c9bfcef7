/*
 * Shared base for the administration tests. It adds helpers that insert managed users, clients,
 * seat reservations and floating leases directly through the models, count Event rows by type, and
 * call the application's not-found handler for paths no route serves. It also starts small
 * loopback HTTP servers that record requests. Each server is remembered per test instance and
 * stopped after the test.
 */
package admin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.enums.RebelClientState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.avaje.ebean.Ebean;

import models.AccessToken;
import models.Event;
import models.EventType;
import models.Lease;
import models.Product;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;

import org.junit.After;

import play.mvc.Result;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import support.AppTest;

import static play.test.Helpers.fakeRequest;

/** Data and stand-in servers for the administration tests. */
public abstract class AdminTest extends AppTest {

  /**
   * Servers started by httpServer in this test, stopped in resetState.
   */
  private final List<HttpServer> servers = new ArrayList<HttpServer>();

  @After
  public void resetState() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
  }

  /**
   * Counts stored events of one type, so a test can check how many audit entries an action wrote.
   */
  protected static int events(EventType type) {
    return Ebean.find(Event.class).where().eq("type", type).findRowCount();
  }

  /** What the program answers for a path no route matches (Global.onHandlerNotFound as Play calls it). */
  protected Result unrouted(String path) throws Exception {
    // Calls the application's global not-found handler with a GET for the path and waits up to 10
    // seconds. It then wraps the Scala result so the usual status and body helpers can read it.
    final play.api.mvc.Result result = Await.result(app.getWrappedApplication().global().onHandlerNotFound(
        fakeRequest("GET", path).getWrappedRequest()), Duration.create(10, "s"));
    return new Result() {
      @Override
      public play.api.mvc.Result toScala() {
        return result;
      }
    };
  }

  /**
   * Saves an active RebelUser and a NEW RebelClient for the product. The installation GUID joins
   * the email and product, so each pair gets its own GUID. The username is the part of the email
   * before '@', so the email must contain '@'.
   */
  protected static RebelClient client(String email, Product product) {
    RebelUser user = new RebelUser();
    user.setEmail(email);
    user.setIsActive(true);
    user.setCreatedAt(new Date());
    user.save();
    RebelClient client = new RebelClient();
    client.setInstallationGuid("guid-" + email + product);
    client.setIp("10.0.0.7");
    client.setUsername(email.substring(0, email.indexOf('@')));
    client.setRebelUser(user);
    client.setProduct(product);
    client.setState(RebelClientState.NEW.getCode());
    client.save();
    return client;
  }

  /** A managed user holding a seat of the token. */
  protected static RebelUser seatUser(String email, AccessToken token) {
    // The reservation ties the new client's user, the client and the token together and is saved
    // as active.
    RebelClient client = client(email, token.getProduct());
    SeatReservation reservation = new SeatReservation();
    reservation.setRebelUser(client.getRebelUser());
    reservation.setRebelClient(client);
    reservation.setAccessToken(token);
    reservation.setIsActive(true);
    reservation.setReservedAt(new Date());
    reservation.setUpdatedAt(new Date());
    reservation.save();
    return client.getRebelUser();
  }

  /** An active floating lease of a new user on the token. */
  protected static Lease lease(String email, AccessToken token) {
    Lease lease = new Lease();
    // Each lease gets a new user and client, so repeated calls with different emails count as
    // distinct holders.
    lease.setRebel(client(email, token.getProduct()));
    lease.setToken(token);
    lease.setLicenseType(LicenseType.LS_FLOATING.getCode());
    lease.setUpdatedAt(Calendar.getInstance());
    lease.save();
    return lease;
  }

  /** A local HTTP server answering 200; each request's method, path and body are appended to log. */
  protected String httpServer(final List<String> log) throws IOException {
    // Port 0 lets the OS choose a free port; the server listens on loopback only.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read reports no more bytes (-1 at end of stream).
        for (int n; (n = in.read(buffer)) > 0; ) {
          body.write(buffer, 0, n);
        }
        // ISO-8859-1 maps every byte to one character, so any body can be logged without decoding
        // errors.
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n" + body.toString("ISO-8859-1"));
        // A length of -1 means the 200 response has no body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      }
    });
    server.start();
    servers.add(server);
    // The returned base URL carries the port the server actually got.
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }
}
