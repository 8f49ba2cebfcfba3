/*
 * Keeps the lifecycle of a cad_calctaskrecord. createTask saves a running record at 0 %,
 * setProgress updates it while work goes on, getTaskPorgress reads it back, and finishTask writes
 * the per-material rows, the counts, the final status and the duration. Every write loads or
 * builds the whole record and saves it through SaveServiceHelper. The starttime set at creation is
 * what finishTask later measures the duration from.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Task records of the standard cost roll-up (cad_calctaskrecord): one per check run and per
 * calculation run, with its status ("1" running, "2" failed, "3" done, "5" done with failed
 * materials), progress 0-100, start and end time, duration in seconds ("time"), the success and
 * failure counts as JSON in "nextpagepara", and one matentryentity row per material (keycol,
 * matstatus "1" success or "2" failure, errormsg).
 */
public class TaskServiceHelper {

    public static final String ENTITY = "cad_calctaskrecord";

    /**
     * Status codes are stored as text, so comparisons must use the string, for example "3" and not
     * 3.
     */
    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_FAILED = "2";
    public static final String STATUS_DONE = "3";
    public static final String STATUS_PART_DONE = "5";

    private TaskServiceHelper() {
    }

    /** Starts a running task record of the cost type and returns its id. */
    public static Long createTask(Long costTypeId, String taskName, String appNum, long executorId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        task.set("taskname", taskName);
        task.set("costtype", costTypeId);
        task.set("appnum", appNum);
        task.set("executor", executorId);
        task.set("status", STATUS_RUNNING);
        task.set("progress", 0);
        task.set("starttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }

    /** The progress (0-100) of the task; 0 when there is no such task. */
    public static int getTaskPorgress(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(ENTITY, "progress", new QFilter("id", "=", taskId).toArray());
        return task == null ? 0 : task.getInt("progress");
    }

    /** Sets the progress of the task to done of total, in percent. */
    public static void setProgress(Long taskId, int done, int total) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        // A missing task, or a total of 0 or less, leaves the record unchanged; this also keeps
        // the division below from dividing by zero.
        if (task == null || total <= 0) {
            return;
        }
        // Integer division truncates: 2 of 3 done gives 200 / 3 = 66.
        task.set("progress", done * 100 / total);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * Ends the task: one row per material with its keycol and error (none when it succeeded), the
     * counts, progress 100 and the status that follows from them: done, failed when nothing
     * succeeded, or partly done.
     */
    public static void finishTask(Long taskId, List<String> keycols, List<Long> materialIds, List<String> errors) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (task == null) {
            return;
        }
        DynamicObjectCollection rows = task.getDynamicObjectCollection("matentryentity");
        // Rows from an earlier finish are cleared first, so calling finishTask twice replaces the
        // list rather than appending to it.
        rows.clear();
        int failCount = 0;
        // keycols sets the row count. materialIds and errors are read at the same index, so they
        // must be at least as long. A null error marks a success.
        for (int i = 0; i < keycols.size(); i++) {
            DynamicObject row = rows.addNew();
            row.set("keycol", keycols.get(i));
            row.set("material", materialIds.get(i));
            row.set("matstatus", errors.get(i) == null ? "1" : "2");
            row.set("errormsg", errors.get(i));
            failCount += errors.get(i) == null ? 0 : 1;
        }
        int successCount = keycols.size() - failCount;
        // With no materials at all, both counts are 0 and the status is done. With 5 materials and
        // 2 errors, failCount is 2, successCount is 3 and the status is "5".
        String status = failCount == 0 ? STATUS_DONE : successCount == 0 ? STATUS_FAILED : STATUS_PART_DONE;
        JSONObject counts = new JSONObject();
        counts.put("successCount", successCount);
        counts.put("failCount", failCount);
        Date end = TimeServiceHelper.now();
        task.set("status", status);
        task.set("progress", 100);
        task.set("endtime", end);
        // The duration is stored in whole seconds, truncated: a run from 10:00:00.000 to
        // 10:01:30.900 stores 90.
        task.set("time", (end.getTime() - task.getDate("starttime").getTime()) / 1000);
        task.set("nextpagepara", counts.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
