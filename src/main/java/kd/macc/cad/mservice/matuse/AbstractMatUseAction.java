/*
 * Base for the steps of a material-use collection run: each step gets a shared MatUseContext
 * through setContext and runs its doExecute only while that context allows execution to continue.
 * Subclasses use the shared helpers to save collected bills through the platform save operation,
 * to advance a progress record kept under the run's progress id, and to read the import date scope
 * for an organisation. Each progress update is also written to the collection report row, as a
 * percentage and as elapsed seconds, in a transaction of its own. setContext must be called before
 * execute or any helper that reads the context.
 */
package kd.macc.cad.mservice.matuse;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractMatUseAction implements IMatUseAction {
    private Log logger = LogFactory.getLog(AbstractMatUseAction.class);
    private MatUseContext matUseContext;

    protected abstract void doExecute();

    @Override
    public void execute() {
        // Skips the step when the context says execution should not continue; if no context was
        // set, this line throws NullPointerException.
        if (matUseContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    public MatUseContext getMatUseContext() {
        return matUseContext;
    }

    /**
     * 保存数据
     */
    protected void save(List<DynamicObject> sourceBills) {
        // Null or empty input returns without running the operation.
        if (CollectionUtils.isEmpty(sourceBills)) {
            return;
        }
        List<String> billNos = sourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集-引入的归集单编号：{}",JSON.toJSONString(billNos));

        // Runs the platform "save" operation once for all bills, on the entity type named in the
        // run arguments.
        OperationResult operateResult = OperationServiceHelper.executeOperate(
                "save",
                getMatUseContext().getMatUseArgs().getEntityId(),
                sourceBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        // On failure the validate flag is set on the shared context before the combined error text
        // is thrown as KDBizException, so the flag stays set for later readers of the context.
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            getMatUseContext().setValidate(true);
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * 刷新已执行进度
     * @param opContent 操作内容
     * @param nowComplete 已完成的
     * @param total 全部
     * @param isAddNum 是否需累加
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        MatUseContext matUseContext = getMatUseContext();
        String progressId = matUseContext.getMatUseArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // Without a stored progress record, neither the record nor the report row is updated.
        if (paramDto == null) return;

        paramDto.setOpContent(opContent);
        // isAddNum is unboxed, so null throws; true adds nowComplete to the stored count (3 stored
        // plus 1 gives 4), false overwrites it.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The stored total is replaced only when CadEmptyUtils does not treat the passed total as
        // empty; otherwise the earlier total is kept.
        if (!CadEmptyUtils.isEmpty(total)) paramDto.setTotal(total);
        paramDto.setUnit(ResManager.loadKDString("步","AbstractMatUseAction_0","macc-cad-mservice",new Object[0]));
        // 重置记时器
        paramDto.setDurationTimes(0);
        // A nowComplete of -1 means finished: complete is set to the total after the branch above,
        // so a total of 5 shows 5 of 5.
        if (nowComplete == -1) paramDto.setComplete(paramDto.getTotal());
        ProgressHelper.setProgressParam(progressId, paramDto);
        // 设置报告的进度条、时长
        setReportPressAndDur(progressId);
    }

    /**
     * 设置报告的进度条、时长
     */
    private void setReportPressAndDur(String progressId) {
        int progress = getProgress(progressId);
        Long id = getMatUseContext().getCollectReport().getId();
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        String duration = "";
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                // Elapsed seconds since the report's collection date; a positive value under one
                // second is raised to 1, and others are truncated, so 2.7 s becomes "2".
                double time = (System.currentTimeMillis() - coldate.getTime()) / 1000.0;
                if (0.0 < time && time < 1.0) time = 1.0;
                duration = String.valueOf((int) time);
            }
        }
        // The update runs in a new transaction, so it commits apart from any transaction of the
        // caller; fduration is left unchanged when no collection date was found.
        try (TXHandle handle = TX.requiresNew();) {
            DB.execute(DBRoute.of("cal"),
                    "update t_cad_colreport set fprogress=" + progress +
                            (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
        }
    }

    /**
     * 获取已执行进度百分比
     */
    public int getProgress(String progressId) {
        if (StringUtils.isEmpty(progressId)) return 0;
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) return 0;
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) return 0;
        // Truncated percentage: 2 complete of 3 total gives 66. An empty total or complete count
        // returns 0 instead.
        return (int) ((double) paramDto.getComplete() / (double) paramDto.getTotal() * 100);
    }

    public List<Map<String, Date>> getImportScopeDate(Long orgId, Long costaccountId, String appnum) {
        // Scope dates cached in the context for this organisation come first; otherwise pct looks
        // them up by cost account, and other apps look them up by organisation with 0 as the
        // second argument.
        if (getMatUseContext().getOrgImportScopeDate() != null && getMatUseContext().getOrgImportScopeDate().containsKey(orgId)) {
            return getMatUseContext().getOrgImportScopeDate().get(orgId);
        } else {
            if (!"pct".equals(appnum)) {
                return SysParamHelper.getImportScopeDate(orgId, 0L, appnum);
            } else {
                return SysParamHelper.getPctImportScopeDate(costaccountId);
            }
        }
    }
}
