/*
 * Reports the cost-calculation settle tasks of an org for the month that contains a given date, as
 * a map with the keys msg, tasks (a JSON array string) and size. The result starts as a "no
 * calculate task info" answer with an empty array. That answer is returned on any missing
 * argument, and when no cost account, no period or no settle report is found. Otherwise the period
 * is found from the date and the cost account, the matching report ids are queried, and those
 * reports are loaded with the listed fields. Each report is written as JSON with nested
 * function-type and subtask arrays, and three lookup maps turn status and type codes into
 * descriptions.
 */
package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.TaskStartInfoService;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @Description: 获取成本计算任务信息
 */
public class TaskStartInfoServiceImpl implements TaskStartInfoService {

    @Override
    public Map<String, Object> getTaskInfo(Long orgId, Date monthFirstDay, Map<String,Object> paramMap) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("msg","no calculate task info");
        result.put("tasks", new JSONArray().toString());
        result.put("size", 0L);
        // Every field read from the loaded tasks below is named in this list: header fields,
        // entryentity.functype, and the subentryentity fields.
        String selectFields = "taskid,executor,org,costaccount,scheme,period,status,progress,starttime,endtime,entryentity.functype,subentryentity.settleitem,subentryentity.substatus,subentryentity.subprogress,subentryentity.executionlog";
        if(orgId==null||monthFirstDay==null||paramMap==null){
            return result;
        }
        // paramMap must contain "castaccounttype" whose string form is a number. A missing key
        // throws NullPointerException from toString, a non-numeric value throws
        // NumberFormatException, and neither is caught in this method.
        Long costAccountType = Long.parseLong(paramMap.get("castaccounttype").toString());
        QFilter filterCostAccount = new QFilter("calorg", "=", orgId);
        filterCostAccount.and(new QFilter("booktype", "=", costAccountType));
        // The cost account is matched by calorg and booktype, and a null result ends the call with
        // the default answer.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy", filterCostAccount.toArray());
        if(costAccount == null){
            return result;
        }

        // The period is looked up by the given date within the cost account's periods, using the
        // id found above.
        DynamicObject period = PeriodHelper.getPeriodByDate(monthFirstDay, costAccount.getLong("id"));
        if (period == null) {
            return result;
        }
        QFilter filterSettleReport = new QFilter("org", "=", orgId);
        filterSettleReport.and(new QFilter("costaccount", "=", costAccount.getLong("id")));
        filterSettleReport.and(new QFilter("period", "=", period.getLong("id")));
        // This query fetches only ids. The full reports, with entries and subentries, are loaded
        // further down.
        DynamicObjectCollection calcTaskInfo = QueryServiceHelper.query("cad_settlereport","id",filterSettleReport.toArray());
        if(CadEmptyUtils.isEmpty(calcTaskInfo)){
            return result;
        }

        // Header status codes map to descriptions. For example, "40" becomes the SETTLESTATUS_SUCC
        // description, and a code not in the map makes the lookup return null.
        Map<String, String> calcStatusNameMap = new HashMap<>();
        calcStatusNameMap.put("10", CalcSettleEnum.SETTLESTATUS_UNEXEC.getDesc());
        calcStatusNameMap.put("20", CalcSettleEnum.SETTLESTATUS_RUN.getDesc());
        calcStatusNameMap.put("30", CalcSettleEnum.SETTLESTATUS_WARN.getDesc());
        calcStatusNameMap.put("40", CalcSettleEnum.SETTLESTATUS_SUCC.getDesc());
        calcStatusNameMap.put("50", CalcSettleEnum.SETTLESTATUS_FAIL.getDesc());
        calcStatusNameMap.put("60", CalcSettleEnum.SETTLESTATUS_ABORT.getDesc());
        calcStatusNameMap.put("70", CalcSettleEnum.SETTLESTATUS_CONFIRM.getDesc());

        // Subtask status codes differ from the header set: "12" is present here while "60" is
        // absent.
        Map<String, String> statusNameMap = new HashMap<>();
        statusNameMap.put("10", CalcSettleEnum.SETTLESUB_UNEXEC.getDesc());
        statusNameMap.put("12", CalcSettleEnum.SETTLESUB_WAIT.getDesc());
        statusNameMap.put("20", CalcSettleEnum.SETTLESUB_RUN.getDesc());
        statusNameMap.put("30", CalcSettleEnum.SETTLESUB_WARN.getDesc());
        statusNameMap.put("40", CalcSettleEnum.SETTLESUB_SUCC.getDesc());
        statusNameMap.put("50", CalcSettleEnum.SETTLESUB_FAIL.getDesc());
        statusNameMap.put("70", CalcSettleEnum.SETTLESUB_CONFIRM.getDesc());

        // Function-type codes of the entry rows map to descriptions, from "10" for ready through
        // "50" for close account.
        Map<String, String> funTypeNameMap = new HashMap<>();
        funTypeNameMap.put("10", CalcSettleEnum.FUNCTYPE_READY.getDesc());
        funTypeNameMap.put("20", CalcSettleEnum.FUNCTYPE_CALC.getDesc());
        funTypeNameMap.put("30", CalcSettleEnum.FUNCTYPE_VOUCHER.getDesc());
        funTypeNameMap.put("40", CalcSettleEnum.FUNCTYPE_ACCOUNT.getDesc());
        funTypeNameMap.put("50", CalcSettleEnum.FUNCTYPE_CLOSEACCOUNT.getDesc());

        // The ids go into a set for the "in" filter of the load below.
        Set<Long> taskIds = calcTaskInfo.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cad_settlereport", selectFields,
                new QFilter[]{new QFilter("id", "in", taskIds)});

        JSONArray jsonArray = new JSONArray();
        for (DynamicObject task : tasks) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("taskid",task.getLong("taskid"));
            // Referenced fields such as executor, org and scheme are output as ids, read through
            // ".id".
            jsonObject.put("executor",task.getLong("executor.id"));
            jsonObject.put("org",task.getLong("org.id"));
            jsonObject.put("costaccount",task.getLong("costaccount.id"));
            jsonObject.put("scheme",task.getLong("scheme.id"));
            jsonObject.put("period",task.getLong("period.id"));
            jsonObject.put("status",calcStatusNameMap.get(task.getString("status")));
            jsonObject.put("progress",task.getInt("progress"));
            jsonObject.put("starttime",task.getDate("starttime"));
            jsonObject.put("endtime",task.getDate("endtime"));
            DynamicObjectCollection taskTypes = task.getDynamicObjectCollection("entryentity");
            JSONArray taskTypeArray = new JSONArray();
            if (!CadEmptyUtils.isEmpty(taskTypes)) {
                for (DynamicObject taskType : taskTypes) {
                    JSONObject taskTypeObject = new JSONObject();
                    // Each function-type row holds its own subtask collection, which gives the
                    // two-level nesting in the output.
                    DynamicObjectCollection subTasks = taskType.getDynamicObjectCollection("subentryentity");
                    JSONArray subTaskArray = new JSONArray();
                    if (!CadEmptyUtils.isEmpty(subTasks)) {
                        for (DynamicObject subTask : subTasks) {
                            JSONObject subTaskObject = new JSONObject();
                            // The settle item is written by name, not by id.
                            subTaskObject.put("settleitem", subTask.getString("settleitem.name"));
                            subTaskObject.put("substatus", statusNameMap.get(subTask.getString("substatus")));
                            subTaskObject.put("subprogress",subTask.getInt("subprogress"));
                            subTaskObject.put("executionlog",subTask.getString("executionlog"));
                            subTaskArray.add(subTaskObject);
                        }
                    }
                    // The function type is translated with funTypeNameMap, and the subtask array
                    // is attached under the key "subTasks".
                    taskTypeObject.put("functype",funTypeNameMap.get(taskType.getString("functype")));
                    taskTypeObject.put("subTasks",subTaskArray);
                    taskTypeArray.add(taskTypeObject);
                }
            }
            jsonObject.put("taskTypes",taskTypeArray);
            jsonArray.add(jsonObject);
        }
        // This point is reached only when the report query found ids, so the success message
        // replaces the default answer.
        result.put("msg","get calculate task info success");
        result.put("tasks", jsonArray.toString());
        // size counts top-level tasks only, not their function types or subtasks.
        result.put("size", jsonArray.size());
        return result;

    }

}
