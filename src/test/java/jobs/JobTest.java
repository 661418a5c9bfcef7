package jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.SqlUpdate;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import support.AppTest;

/** Helpers for the job tests: rows written with plain SQL, so tests set every timestamp themselves. */
abstract class JobTest extends AppTest {

  static int sql(String sql, Object... params) {
    SqlUpdate update = Ebean.createSqlUpdate(sql);
    for (int i = 0; i < params.length; i++) {
      update.setParameter(i + 1, params[i]);
    }
    return update.execute();
  }

  static List<SqlRow> rows(String sql, Object... params) {
    SqlQuery query = Ebean.createSqlQuery(sql);
    for (int i = 0; i < params.length; i++) {
      query.setParameter(i + 1, params[i]);
    }
    return query.findList();
  }

  /** The column "n" of the single row the query answers. */
  static Long num(String sql, Object... params) {
    return rows(sql, params).get(0).getLong("n");
  }

  static Date minutesAgo(int minutes) {
    return DateUtils.addMinutes(new Date(), -minutes);
  }
}
