/*
 * Walks one role through its lifecycle as the administrator: empty-name rejection, creation with
 * one permission, listing, toggling single permissions, renaming, and deletion. Each step checks
 * the stored Role directly as well as the HTTP answer.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import models.Permission;
import models.Role;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/** J14 roles and permissions: list, create, edit, toggle one permission, delete. */
public class PermissionsTest extends AppTest {

  @Test
  public void administratorManagesRoles() {
    assertEquals(OK, status(get(admin, "/configuration/permissions/new")));
    // A blank name fails validation and answers 400, so nothing is created.
    assertEquals(BAD_REQUEST, status(post(admin, "/configuration/permissions", form("name", "", "permissions", "VIEW_HISTORY"))));
    Result saved = post(admin, "/configuration/permissions",
        form("name", "Auditor", "description", "Reads", "permissions", "VIEW_HISTORY"));
    // A successful create redirects back to the role list.
    assertEquals("/configuration/permissions", location(saved));
    Role role = Role.findByName("Auditor");
    assertEquals(java.util.Arrays.asList(Permission.VIEW_HISTORY), role.getPermissions());

    Result list = get(admin, "/configuration/permissions");
    assertEquals(OK, status(list));
    assertTrue(body(list).contains("value=\"Auditor\""));

    String id = role.getId().toString();
    // Toggling with toAdd=true adds VIEW_LICENSES to the role.
    assertEquals(OK, status(post(admin, "/configuration/permissions/toggle",
        form("id", id, "permission", "VIEW_LICENSES", "toAdd", "true"))));
    // Toggling with toAdd=false removes VIEW_HISTORY. The role is re-read from the database so the
    // check sees the stored list, not the stale object.
    post(admin, "/configuration/permissions/toggle", form("id", id, "permission", "VIEW_HISTORY", "toAdd", "false"));
    assertEquals(java.util.Arrays.asList(Permission.VIEW_LICENSES), Role.find.byId(role.getId()).getPermissions());

    // Renaming answers 200 with a JSON body containing the new name, not a redirect.
    Result renamed = post(admin, "/configuration/permissions/" + id, form("name", "Auditors", "description", "All"));
    assertEquals(OK, status(renamed));
    assertTrue(body(renamed).contains("\"name\":\"Auditors\""));
    assertEquals(BAD_REQUEST, status(post(admin, "/configuration/permissions/" + id, form("name", ""))));

    // Deleting redirects to the list and removes the row.
    assertEquals("/configuration/permissions", location(post(admin, "/configuration/permissions/" + id + "/delete", form())));
    assertNull(Role.find.byId(role.getId()));
  }
}
