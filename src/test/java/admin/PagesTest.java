/*
 * Drives the admin dashboard and the licence page through the application router. The dashboard
 * must show the seat panels only for licensed products, plus created groups with their token URL,
 * the latest events and the charts. Licence uploads go out as real multipart bodies through the
 * upload helper, which routes raw bytes under the entity's own content type. Each test then reads
 * refusal and success messages from the flash scope and checks licence row counts around deletion.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;

import models.License;
import models.LicenseServerUser;
import models.Product;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

import play.api.http.Writeable;
import play.api.test.Helpers$;
import play.mvc.Result;
import scala.Option;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;
import scala.runtime.AbstractFunction1;

/** J8 dashboard, J9 licences. */
public class PagesTest extends AdminTest {

  @Test
  public void dashboardShowsGroupsWithUrlsLatestEventsAndCharts() {
    String page = body(get(admin, "/"));
    // With no licence yet, both products' seat panels are shown.
    assertTrue(page.contains("JRebel seats in use") && page.contains("XRebel seats in use"));

    license(Product.JRebel, "floating", 5);
    post(admin, "/groups", form("name", "Team Dash", "licenseType", "0", "tokens[0].product", "JRebel", "tokens[0].isActive", "true"));
    // get(0) is the group posted just above, since it is the only active group this test creates.
    String token = models.AccessGroup.allActive().get(0).getAuthToken();
    page = body(get(admin, "/"));
    assertTrue(page.contains("Team Dash"));
    assertTrue(page.contains("/" + token));
    assertTrue(page.contains("Group created"));
    assertTrue(page.contains("JRebel time saved"));
    // Once only one product is licensed, the other product's seat panel disappears.
    assertFalse(page.contains("XRebel seats in use"));
  }

  /** A multipart POST; the body is written with its own content type (Play's byte[] route would send octet-stream). */
  private Result upload(LicenseServerUser user, MultipartEntity entity) throws Exception {
    // Serialises the whole multipart entity, part boundaries included, into one byte array.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    entity.writeTo(bytes);
    // Identity transform: the bytes pass through unchanged, and the entity's content type carries
    // the boundary that the server needs to split the parts.
    Writeable<byte[]> writeable = new Writeable<byte[]>(new AbstractFunction1<byte[], byte[]>() {
      @Override
      public byte[] apply(byte[] body) {
        return body;
      }
    }, Option.apply(entity.getContentType().getValue()));
    // Routes the request to the running application and blocks for at most 10 seconds. get() on
    // the returned Option assumes a route exists for POST /licenses.
    final play.api.mvc.Result result = Await.result(Helpers$.MODULE$.route(app.getWrappedApplication(),
        as(user, POST, "/licenses").getWrappedRequest(), bytes.toByteArray(), writeable).get(), Duration.create(10, "s"));
    // Wraps the Scala result so that the Java helpers status and flash can read it.
    return new Result() {
      @Override
      public play.api.mvc.Result toScala() {
        return result;
      }
    };
  }

  @Test
  public void licencesListedUploadRefusedAndDeleted() throws Exception {
    License license = license(Product.JRebel, "floating", 5);
    assertTrue(body(get(admin, "/licenses")).contains("Licensee floating"));

    MultipartEntity file = new MultipartEntity();
    // well-formed licence data, so the refusal comes from the signature check
    UserLicense data = new UserLicense();
    data.getData().put("uid", "uploaded");
    data.getData().put("Product", "JRebel");
    file.addPart("license", new ByteArrayBody(data.toBytes(), "jrebel.lic"));
    Result refused = upload(admin, file);
    assertEquals(SEE_OTHER, status(refused));
    // The licence data parses, so this message comes from the signature check, not from the
    // format.
    assertEquals("License file seems to be invalid.", flash(refused).get("error"));
    MultipartEntity none = new MultipartEntity();
    none.addPart("other", new StringBody("x"));
    // A multipart body without a "license" part is refused with its own message.
    assertEquals("License file is required.", flash(upload(admin, none)).get("error"));
    // Neither refused upload adds a row; only the licence seeded at the start remains.
    assertEquals(1, License.find.findRowCount());

    Result deleted = post(admin, "/licenses/" + license.getId() + "/delete", form());
    assertEquals("License removed.", flash(deleted).get("success"));
    assertEquals(0, License.find.findRowCount());
    // Deleting the same id a second time finds nothing and reports an error instead of failing.
    assertEquals("License does not exist.", flash(post(admin, "/licenses/" + license.getId() + "/delete", form())).get("error"));
  }
}
