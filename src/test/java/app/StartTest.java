/*
 * Checks an unactivated server: the dashboard and the login page both answer 303 to /activation,
 * while /activation answers 200 with a form that posts back to itself.
 */
package app;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/** J1: the application starts through Global; an unactivated server sends every page to /activation. */
public class StartTest extends AppTest {

  /**
   * Returning false leaves the test application unactivated, which the redirects asserted below
   * depend on.
   */
  @Override
  protected boolean activated() {
    return false;
  }

  @Test
  public void unactivatedServerRedirectsPagesToActivation() {
    Result dashboard = route(fakeRequest(GET, "/"));
    assertEquals(SEE_OTHER, status(dashboard));
    assertEquals("/activation", location(dashboard));
    Result login = route(fakeRequest(GET, "/login"));
    assertEquals(SEE_OTHER, status(login));
    assertEquals("/activation", location(login));
    Result activation = route(fakeRequest(GET, "/activation"));
    assertEquals(OK, status(activation));
    assertTrue(body(activation).contains("action=\"/activation\""));
  }
}
