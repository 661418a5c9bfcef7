/*
 * Serves the role administration pages: a list of roles sorted by name, a creation form, deletion,
 * and two edit endpoints, one changing a role's name and description and one adding or removing a
 * single permission. Creation and deletion are each recorded through EventRepository with the
 * current user and logged, while the two edit endpoints save without recording an event. A role id
 * that finds nothing is reported through a flash message and a redirect back to the index.
 */
package controllers;

import com.google.common.collect.Lists;
import com.talnolio.ls.security.Restrict;

import java.util.List;
import java.util.Map;

import models.EventType;
import models.Permission;
import models.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.libs.Json;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.permissions.create;
import views.html.permissions.index;

/**
 * Controller for roles.
 */
@Restrict(Permission.MANAGE_ROLES)
public class Permissions extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(Permissions.class);

  /**
   * @return a view that lists all the roles and related permissions.
   */
  public static Result index() {
    final List<Role> roles = Role.find.order("name").findList();
    return ok(index.render(roles));
  }

  /**
   * @return a view that allows the creation of user roles.
   */
  public static Result create() {
    return ok(create.render(Form.form(Role.class)));
  }

  /**
   * Removes an existing role by ID.
   *
   * @param id of the role to be removed.
   */
  public static Result delete(Long id) {
    final Role role = Role.find.byId(id);

    if (role == null) {
      flash("error", "Role does not exist.");
    } else {
      // The removal event is added before delete, so it is built from the role while its row still
      // exists.
      EventRepository.add(EventType.ROLE_REMOVAL, getCurrentUser(), role);
      log.info("{} was deleted.", role.toString());
      role.delete();

      flash("success", "Role removed.");
    }

    return redirect(routes.Permissions.index());
  }

  /**
   * Creates a role by the given name.
   */
  public static Result save() {
    final Form<Role> form = Form.form(Role.class).bindFromRequest();

    if (form.hasErrors()) {
      return badRequest(create.render(form));
    }

    Map<String, String[]> data = request().body().asFormUrlEncoded();
    // Collect the permissions submitted with the form.
    List<Permission> permissions = Lists.newArrayList();
    // A form with no permission boxes checked sends no "permissions" key, so the role is saved
    // with an empty list; an unknown name makes Permission.valueOf throw IllegalArgumentException.
    if (data.containsKey("permissions")) {
      for (String value : data.get("permissions")) {
        permissions.add(Permission.valueOf(value));
      }
    }

    Role role = form.get();
    role.setPermissions(permissions);
    role.save();
    EventRepository.add(EventType.ROLE_CREATION, getCurrentUser(), role);
    log.info("{} was created.", role.toString());
    return redirect(routes.Permissions.index());
  }

  /**
   * Copies only the name and description from the bound form onto the stored role, leaving its
   * permissions untouched, and answers with either the saved role or the binding errors as JSON.
   */
  public static Result ajaxUpdate(Long id) {
    Role role = Role.find.byId(id);
    if (role == null) {
      flash("error", "Role does not exist.");
      return redirect(routes.Permissions.index());
    }

    final Form<Role> form = Form.form(Role.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(form.errorsAsJson());
    }

    Role formData = form.get();
    role.setName(formData.name);
    role.setDescription(formData.getDescription());
    role.save();

    return ok(Json.toJson(role));
  }

  /**
   * Updates permissions of a role.
   */
  public static Result updatePermission() {
    Map<String, String[]> data = request().body().asFormUrlEncoded();

    Long id = Long.parseLong(data.get("id")[0]);
    Role role = Role.find.byId(id);
    if (role == null)  {
      flash("error", "Role does not exist.");
      return redirect(routes.Permissions.index());
    }

    String permission = data.get("permission")[0];
    // Boolean.parseBoolean yields true only for "true" in any letter case, so any other value,
    // such as "1" or "yes", takes the removal branch.
    Boolean toAdd = Boolean.parseBoolean(data.get("toAdd")[0]);

    // Current permissions of role.
    List<Permission> permissions = role.getPermissions();
    if (toAdd) {
      permissions.add(Permission.valueOf(permission));
    } else {
      // Removing a permission the role does not hold leaves the list unchanged, and the role is
      // still saved.
      permissions.remove(Permission.valueOf(permission));
    }

    role.setPermissions(permissions);
    role.save();

    return ok();
  }

}
