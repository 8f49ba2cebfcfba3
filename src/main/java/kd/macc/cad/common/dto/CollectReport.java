/*
 * Gathers everything in memory as the run logs it. It reaches the database only through
 * transfer2Dynamic, which builds a fresh cad_colreport object from the current state on every
 * call, and through logError, which saves at once. Because the id is fixed per instance, every
 * object built carries the same id. Steps are paired with their check descriptions in details,
 * tips and diffs are plain lists, and the cost-center lists and left-out id sets are flattened to
 * comma-joined strings when the object is built.
 */
package kd.macc.cad.common.dto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * The collect report of one collection run (entity cad_colreport). A run logs its base info,
 * the steps it went through (details, each with its check descriptions), tips on single source
 * bills, the rows it could not collect (diffs), errors and its final status; the report actions
 * save it through {@link #transfer2Dynamic(Boolean)}: once new when the run starts, so progress
 * and duration can be written to it while it runs, and again at the end.
 */
public class CollectReport {

    public static final String ENTITY = "cad_colreport";

    /**
     * Generated once when the report is created, so the save at the start and later saves all
     * carry the same id, and transfer2Dynamic can read back the row saved earlier.
     */
    private final Long id = ID.genLongId();
    private Long org;
    private Long costAccount;
    private String appNum;
    private CollectObjectEnum collectObjectEnum;
    private Date colDate;
    /**
     * Starts as SUCCESS, so a run that never calls logStatusChange or logError is reported as
     * successful.
     */
    private CollectStatus status = CollectStatus.SUCCESS;
    private String statusDesc;
    /**
     * Set only by logError and setError; logStatusChange(FAILURE, ...) alone leaves it false.
     */
    private boolean error;
    private String dateRange;
    /** Step texts in order, each with the check descriptions logged under it. */
    private final List<String[]> details = new ArrayList<>(16);
    private final List<String[]> tips = new ArrayList<>(16);
    private final List<CollectDiff> collectDiffs = new ArrayList<>(16);
    /**
     * A HashMap, so its rows reach the report in no set order.
     */
    private final Map<Long, String> ccRangeMap = new HashMap<>(8);
    /**
     * The cost-center lists below stay null until their setter runs, and join then writes null for
     * them.
     */
    private List<Long> reProCostCenters;
    private List<Long> fpCostCenters;
    private List<Long> pzCostCenters;
    private List<Long> flCostCenters;
    private List<Long> cuCostCenters;
    private List<Long> xmCostCenters;
    private List<Long> wbsCostCenters;
    private List<Long> spCostCenters;
    private List<Long> swCostCenters;
    private Set<Long> bizTypeIds;
    private Set<Long> invSchemeIds;
    private Set<Long> transactionTypes;

    /**
     * Starts the report of a run: the accounting org, cost account, what is collected and the
     * app, with the current time as the collect date.
     */
    public void logBaseInfo(Long org, Long costAccount, CollectObjectEnum collectObjectEnum, String appNum) {
        this.org = org;
        this.costAccount = costAccount;
        this.collectObjectEnum = collectObjectEnum;
        this.appNum = appNum;
        this.colDate = TimeServiceHelper.now();
    }

    /** Opens a new step of the run. */
    public void logReportDetail(String detail) {
        // The second slot stays null until logCheckDesc adds a line to it.
        details.add(new String[]{detail, null});
    }

    /** Adds a line to the check description of the current step (one without a title if none is open). */
    public void logCheckDesc(String checkDesc) {
        // With no open step, a step with a null title is opened first, so descriptions logged
        // before any step are still kept.
        if (details.isEmpty()) {
            details.add(new String[]{null, null});
        }
        String[] current = details.get(details.size() - 1);
        // Lines are joined by newline. For example, logReportDetail("load"), logCheckDesc("a"),
        // logCheckDesc("b") leaves {"load", "a\nb"}.
        current[1] = current[1] == null ? checkDesc : current[1] + "\n" + checkDesc;
    }

    /** A tip on the run or on one source bill. */
    public void logTip(String title, String content) {
        tips.add(new String[]{title, content});
    }

    /** Sets the status of the run with the text that explains it. */
    public void logStatusChange(CollectStatus status, String statusDesc) {
        this.status = status;
        this.statusDesc = statusDesc;
    }

    /**
     * Records a failure of the run: the report turns to error and failure, gets the message with
     * the exception as a tip, and is saved, since nothing after the failure saves it.
     */
    public void logError(Throwable e, String errorMsg) {
        this.error = true;
        logStatusChange(CollectStatus.FAILURE, errorMsg);
        // With a null throwable the tip content is empty. Otherwise it is the message, or the text
        // "null" when there is none, then a newline and the full stack trace.
        StringWriter trace = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        logTip(errorMsg, e == null ? "" : String.valueOf(e.getMessage()) + "\n" + trace);
        // When the collect report is disabled nothing is saved, and the error lives only in
        // memory.
        if (!CollectReportHelper.disableCollectReport()) {
            // Saved as not new, so the progress and duration the run already saved are kept and
            // the end date is set.
            SaveServiceHelper.save(new DynamicObject[]{transfer2Dynamic()});
        }
    }

    /** The report to save at the end of a run; see {@link #transfer2Dynamic(Boolean)}. */
    public DynamicObject transfer2Dynamic() {
        return transfer2Dynamic(Boolean.FALSE);
    }

    /**
     * The report as a cad_colreport object under this report's id. A new report starts with
     * progress and duration 0; otherwise the collect date, progress and duration written while the
     * run went on are kept from the saved report and the end date is set.
     */
    public DynamicObject transfer2Dynamic(Boolean isNew) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        report.set("id", id);
        report.set("org", org);
        report.set("costaccount", costAccount);
        report.set("colobj", collectObjectEnum == null ? null : collectObjectEnum.getValue());
        report.set("appnum", appNum);
        // Set on every call, so the saved creator is the user of the request that makes the last
        // save.
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("coldate", colDate);
        // These are the defaults for a new report. When not new, they are overwritten below from
        // the saved row if one exists.
        report.set("progress", 0);
        report.set("duration", 0);
        // Boolean.TRUE.equals treats null like FALSE, so only an explicit TRUE builds a new
        // report.
        if (!Boolean.TRUE.equals(isNew)) {
            DynamicObject saved = QueryServiceHelper.queryOne(ENTITY, "coldate,progress,duration",
                    new QFilter("id", "=", id).toArray());
            // With no saved row, for example if the start save never ran, the collect date from
            // logBaseInfo and the zero progress and duration stay.
            if (saved != null) {
                report.set("coldate", saved.getDate("coldate"));
                report.set("progress", saved.getInt("progress"));
                report.set("duration", saved.getInt("duration"));
            }
            report.set("enddate", TimeServiceHelper.now());
        }
        // status must not be null here; logStatusChange(null, ...) would make this call throw.
        report.set("status", status.getValue());
        report.set("statusdesc", statusDesc);
        report.set("iserror", error);
        report.set("daterange", dateRange);
        report.set("reprocostcenters", join(reProCostCenters));
        report.set("fpcostcenters", join(fpCostCenters));
        report.set("pzcostcenters", join(pzCostCenters));
        report.set("flcostcenters", join(flCostCenters));
        report.set("cucostcenters", join(cuCostCenters));
        report.set("xmcostcenters", join(xmCostCenters));
        report.set("wbscostcenters", join(wbsCostCenters));
        report.set("spcostcenters", join(spCostCenters));
        report.set("swcostcenters", join(swCostCenters));
        report.set("biztypes", join(bizTypeIds));
        report.set("invschemes", join(invSchemeIds));
        report.set("transactiontypes", join(transactionTypes));
        // Entries are built from the in-memory lists on each call, so every saved report carries
        // all rows logged up to then.
        DynamicObjectCollection detailEntry = report.getDynamicObjectCollection("detailentry");
        for (String[] detail : details) {
            DynamicObject row = detailEntry.addNew();
            row.set("detail", detail[0]);
            row.set("checkdesc", detail[1]);
        }
        DynamicObjectCollection tipEntry = report.getDynamicObjectCollection("tipentry");
        for (String[] tip : tips) {
            DynamicObject row = tipEntry.addNew();
            row.set("tiptitle", tip[0]);
            row.set("tipcontent", tip[1]);
        }
        DynamicObjectCollection diffEntry = report.getDynamicObjectCollection("diffentry");
        for (CollectDiff diff : collectDiffs) {
            DynamicObject row = diffEntry.addNew();
            row.set("billno", diff.getBillNo());
            row.set("entryseq", diff.getSeq());
            row.set("billtype", diff.getBillType());
            row.set("srcbilltype", diff.getSrcbillType());
            row.set("reason", diff.getReason());
            row.set("suggest", diff.getSuggest());
        }
        DynamicObjectCollection rangeEntry = report.getDynamicObjectCollection("ccrangeentry");
        for (Map.Entry<Long, String> range : ccRangeMap.entrySet()) {
            DynamicObject row = rangeEntry.addNew();
            row.set("costcenter", range.getKey());
            row.set("billrange", range.getValue());
        }
        return report;
    }

    private static String join(java.util.Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // Returns null, not an empty string, for a missing or empty collection.
            return null;
        }
        // Repeats are dropped and first positions kept; for example, [3, 1, 3] becomes "3,1".
        return new LinkedHashSet<>(ids).stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public Long getId() {
        return id;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setCollectObjectEnum(CollectObjectEnum collectObjectEnum) {
        this.collectObjectEnum = collectObjectEnum;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * The live list, so diffs are added through it, and transfer2Dynamic writes whatever it holds.
     */
    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }

    /** Bill ranges by cost center, as read from the system parameters of the run. */
    public Map<Long, String> getCcRangeMap() {
        return ccRangeMap;
    }

    /**
     * Stored as given, not copied, so later changes to the caller's list show in the next report
     * built.
     */
    public void setReProCostCenters(List<Long> reProCostCenters) {
        this.reProCostCenters = reProCostCenters;
    }

    public void setFpCostCenters(List<Long> fpCostCenters) {
        this.fpCostCenters = fpCostCenters;
    }

    public void setPzCostCenters(List<Long> pzCostCenters) {
        this.pzCostCenters = pzCostCenters;
    }

    public void setFlCostCenters(List<Long> flCostCenters) {
        this.flCostCenters = flCostCenters;
    }

    public void setCuCostCenters(List<Long> cuCostCenters) {
        this.cuCostCenters = cuCostCenters;
    }

    public void setXmCostCenters(List<Long> xmCostCenters) {
        this.xmCostCenters = xmCostCenters;
    }

    public void setWbsCostCenters(List<Long> wbsCostCenters) {
        this.wbsCostCenters = wbsCostCenters;
    }

    public void setSpCostCenters(List<Long> spCostCenters) {
        this.spCostCenters = spCostCenters;
    }

    public void setSwCostCenters(List<Long> swCostCenters) {
        this.swCostCenters = swCostCenters;
    }

    /** Business types left out of the run. */
    public void setBizTypeIds(Set<Long> bizTypeIds) {
        this.bizTypeIds = bizTypeIds;
    }

    /** Inventory schemes left out of the run. */
    public void setInvSchemeIds(Set<Long> invSchemeIds) {
        this.invSchemeIds = invSchemeIds;
    }

    /** Transaction types left out of the run. */
    public void setTransactionTypes(Set<Long> transactionTypes) {
        this.transactionTypes = transactionTypes;
    }
}
