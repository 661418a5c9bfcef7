/*
 * Serves the admin pages for LDAP domains and their group-to-role mappings, all behind the
 * MANAGE_USERS permission. Domain forms are bound through getLdapDomainForm, which adds the
 * default-role check. The bound domain is then saved, re-rendered with preset values, or passed to
 * LdapService for a connection test. A blank password on an existing domain is replaced by the
 * stored one before testing or updating. Group actions persist LdapGroupRole rows and return the
 * rendered group list fragment, built from a fresh LdapService.
 */
package controllers;

import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.LdapService;
import com.talnolio.ls.util.ValidatorUtil;

import java.util.Map;

import models.EventType;
import models.LdapDomain;
import models.LdapGroupRole;
import models.Permission;
import models.Role;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.ldap.edit;
import views.html.ldap.index;
import views.html.ldap.ldapGroups;

@Restrict(Permission.MANAGE_USERS)
public class LdapController extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(LdapController.class);

  public static Result index() {
    return ok(index.render(LdapDomain.find.all()));
  }

  public static Result newDomain() {
    return ok(edit.render(Form.form(LdapDomain.class)));
  }

  public static Result edit(Long id) {
    Form<LdapDomain> form = Form.form(LdapDomain.class);
    // Fills the form from the stored domain, so the edit page opens with its current values.
    form = form.fill(LdapDomain.find.byId(id));
    return ok(edit.render(form));
  }

  public static Result delete(Long id) {
    LdapDomain.find.byId(id).delete();
    return redirect(routes.LdapController.index());
  }

  public static Result testConnection() {
    Form<LdapDomain> form = getLdapDomainForm();

    // Errors go back as JSON rather than as a page. Both outcomes of the test are a 200 response
    // carrying an HTML snippet, so only validation problems produce a 400.
    if (form.hasErrors()) {
      return badRequest(form.errorsAsJson());
    }

    LdapDomain ldapDomain = form.get();

    // an empty password keeps the stored one of an existing domain
    if (StringUtils.isEmpty(ldapDomain.getPassword())) {
      // A new domain has no stored password to fall back on, so it is never tested. A submitted
      // but empty password field is marked required, and the errors are returned.
      if (ldapDomain.getId() == null) {
        if ("".equals(form.data().get("password"))) {
          ValidatorUtil.error(form, "password", "This field is required");
        }
        return badRequest(form.errorsAsJson());
      }
      LdapDomain origLdapDomain = LdapDomain.find.byId(ldapDomain.getId());
      ldapDomain.setPassword(origLdapDomain.getPassword());
    }

    boolean ok = LdapService.createForDomain(ldapDomain).testConnection();
    if (ok) {
      return ok("<span class='green bold'>Connection succeeded.</span>");
    } else {
      return ok("<span class='red bold'>Connection failed.</span>");
    }
  }

  private static Form<LdapDomain> getLdapDomainForm() {
    Form<LdapDomain> form = Form.form(LdapDomain.class).bindFromRequest();

    // a default role has to be chosen
    if ("".equals(form.data().get("defaultRole.id"))) {
      ValidatorUtil.error(form, "defaultRole.id", "This field is required");
    }

    return form;
  }

  public static Result saveDomain() {
    Form<LdapDomain> form = getLdapDomainForm();

    // The preset buttons are checked before validation, so they work on an incomplete form. They
    // overwrite the five search fields in the bound data and re-render with errors discarded,
    // without saving anything.
    if (form.data().containsKey("fill-with-active-directory")) {
      form.data().put("userDN", "CN=Users");
      form.data().put("groupDN", "CN=Users");
      form.data().put("userAttribute", "(&(objectClass=user)(sAMAccountName={}))");
      form.data().put("groupAttribute", "name");
      form.data().put("memberAttribute", "(member={0})");
      form.discardErrors();
      return ok(edit.render(form));
    } else if (form.data().containsKey("fill-with-openldap")) {
      form.data().put("userDN", "OU=People");
      form.data().put("groupDN", "OU=Groups");
      form.data().put("userAttribute", "(&(objectClass=posixAccount)(uid={}))");
      form.data().put("groupAttribute", "cn");
      form.data().put("memberAttribute", "(uniqueMember={0})");
      form.discardErrors();
      return ok(edit.render(form));
    }

    if (form.hasErrors()) {
      return badRequest(edit.render(form));
    }

    LdapDomain ldapDomain = form.get();

    // a missing password keeps the stored one of an existing domain
    if (ldapDomain.getId() != null) {
      LdapDomain origLdapDomain = LdapDomain.find.byId(ldapDomain.getId());
      if (StringUtils.isEmpty(ldapDomain.getPassword())) {
        ldapDomain.setPassword(origLdapDomain.getPassword());
      }
      ldapDomain.update();
    } else {
      ldapDomain.save();
      EventRepository.add(EventType.LDAP_DOMAIN_CREATION, getCurrentUser(), ldapDomain);
      log.info("{} was created.", ldapDomain.toString());
    }

    return redirect(routes.LdapController.index());
  }

  public static Result deleteGroup(Long id) {
    LdapGroupRole ldapGroupRole = LdapGroupRole.find.byId(id);
    LdapDomain domain = ldapGroupRole.getDomain();
    EventRepository.add(EventType.LDAP_DOMAIN_REMOVAL, getCurrentUser(), domain);
    log.info("{} was deleted.", domain.toString());

    // The event and log entry use the domain the group belonged to, taken before the row is
    // deleted.
    ldapGroupRole.delete();

    // reload the domain so that its group roles are current
    domain.refresh();
    LdapService ldapService = LdapService.createForDomain(domain);
    return ok(ldapGroups.render(domain, ldapService));
  }

  public static Result saveGroup() {
    DynamicForm data = Form.form().bindFromRequest();
    Long domainId = Long.parseLong(data.get("domainId"));
    LdapDomain domain = LdapDomain.find.byId(domainId);
    Long roleId = Long.parseLong(data.get("role"));
    Role role = Role.find.byId(roleId);
    String groupId = data.get("group");
    // The stored group name is looked up from the groups LdapService lists for this domain, keyed
    // by the submitted group id, so it reflects the directory at save time.
    String groupName = LdapService.createForDomain(domain).getLdapGroups().get(groupId);

    LdapGroupRole lgr = new LdapGroupRole();
    lgr.setRole(role);
    lgr.setDomain(domain);
    lgr.setGroupId(groupId);
    lgr.setGroupName(groupName);
    lgr.save();

    LdapService ldapService = LdapService.createForDomain(domain);

    return ok(ldapGroups.render(domain, ldapService));
  }

  public static Result updateGroup(Long id) {
    // Reads the raw urlencoded body and takes the first value of role. Only the role of the
    // mapping changes, and an empty 200 is returned.
    Map<String, String[]> data = request().body().asFormUrlEncoded();
    Long roleId = Long.parseLong(data.get("role")[0]);
    Role role = Role.find.byId(roleId);
    LdapGroupRole groupRole = LdapGroupRole.find.byId(id);
    groupRole.setRole(role);
    groupRole.save();
    return ok();
  }
}
