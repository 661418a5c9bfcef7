/*
 * Returns the first row of an Ebean query, or null when it has none, fetching only a one-row page
 * instead of the whole result.
 */
package models;

import com.avaje.ebean.Query;

import java.util.List;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class ModelHelper {

    public static <T> T firstRecord(Query<T> query) {
        List<T> list = query.findPagingList(1).getAsList();
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

}
