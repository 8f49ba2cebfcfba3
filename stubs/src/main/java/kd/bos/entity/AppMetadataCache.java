package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's app metadata: an app seeded in {@code bos_devportal_bizapp} (number,
 * id) answers with its id; an app not seeded answers with its number as id.
 */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return new AppInfo(app == null ? appNumber : app.getString("id"), appNumber);
    }
}
