/*
 * Imports production order entries into process-cost structure data for one accounting org. Each
 * org gets its own exclusive mutex, so two imports for the same org cannot run at once.
 * importManftech checks that process cost calculation is enabled for the cost account, takes the
 * "processImport" mutex keyed by org, and delegates to executeImport. It always releases the mutex
 * in finally unless the mutex check reported it busy. executeImport packs the arguments into a
 * ProcessArgs inside one ProcessContext and runs each IProcessAction that
 * IProcessAction.initialize(appNum) returns, in list order, on that shared context. It then builds
 * the message map from the context.
 */
package kd.macc.cad.mservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.ProcessStructureService;
import kd.macc.cad.mservice.process.IProcessAction;
import kd.macc.cad.mservice.process.ProcessArgs;
import kd.macc.cad.mservice.process.ProcessContext;
import kd.macc.cad.mservice.process.ProcessResultBuilder;

import org.apache.commons.lang3.StringUtils;

public class ProcessStructureServiceImpl implements ProcessStructureService {
    private static final Log logger = LogFactory.getLog(ProcessStructureServiceImpl.class);

    private static final String LOCK_TYPE = "processImport";

    @Override
    public Map<String, String> importManftech(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenters, String appNum, String progressId) {
        // When process cost calculation is off for this cost account, an empty map is returned
        // before the try block, so no mutex is requested or released.
        if(!ProcessCostHelper.processCostCalc(costAccount)){
            //未启用工序成本计算
            return new HashMap<>();
        }
        // Starts true so the finally block releases the mutex both on success and when
        // executeImport throws; only the busy-mutex branch clears it.
        boolean isGetLock = true;
        // A null org maps to lock id "0", so every null-org call contends for the same lock.
        String lockId = org == null ? "0" : org.toString();
        try{
             // 检查是否已加互斥锁，若加锁，则返回。
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex(LOCK_TYPE, lockId);
            // A non-empty result means another import already holds the mutex for this org. The
            // helper's text is replaced by a localized message and stored under the "mutex" key,
            // and the error is pushed to the progress display.
            if(StringUtils.isNotEmpty(lockErr)) {
                lockErr = ResManager.loadKDString("\u5de5\u5e8f\u7ed3\u6784\u5355\u6b63\u5728\u5f52\u96c6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "ProcessStructureServiceImpl_1", "macc-cad-mservice", new Object[0]);
                Map<String,String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                // Cleared so the finally block does not release a mutex that another import owns.
                isGetLock = false;
                // 向前端显示错误信息
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            // Exceptions rethrown by executeImport land in the catch below rather than reaching
            // the caller.
            return executeImport(collectParamMap, mftOrderEntryIds, org, costAccount, costCenters, appNum, progressId);
        }catch (Exception ex){
            logger.error("\u8f66\u95f4\u5de5\u5e8f\u7ed3\u6784\u5355\u5f52\u96c6\u3002", ex);
            Map<String,String> errorMsgMap = new HashMap<>(3);
            // Any failure becomes a single "tip" entry whose text has the exception message
            // formatted into a localized template. The progress parameters are cleared instead of
            // an error being shown.
            String errorMsg = String.format(ResManager.loadKDString("\u5bfc\u5165\u5b58\u5728\u5f02\u5e38\uff1a%s", "ProcessStructureServiceImpl_0", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        }finally{
            if(isGetLock){
                SimpleMutexHelper.releaseXMutex(LOCK_TYPE, lockId);
            }
        }
    }

    /**
     * 获取 process action 进行处理.
     */
    private Map<String,String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenters, String appNum, String progressId) {
        ProcessArgs processArgs = new ProcessArgs();
        processArgs.setProgressId(progressId);
        processArgs.setMftOrderEntryIds(mftOrderEntryIds);
        processArgs.setCollectParamMap(collectParamMap);
        processArgs.setAcctOrgId(org);
        processArgs.setCostAccountId(costAccount);
        processArgs.setAppNum(appNum);
        // 使用数据规则过滤成本中心.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(org), Sets.newHashSet(costCenters), "cad_plannedoutputbill", appNum);
        // Only cost centers that pass the current user's data rule for "cad_plannedoutputbill" in
        // this org reach the actions. costCenters must be non-null here, because it goes straight
        // into Sets.newHashSet.
        processArgs.setCostCenterIds(enableCostCenters);
        ProcessContext processContext = new ProcessContext();
        processContext.setProcessArgs(processArgs);
        long time = System.currentTimeMillis();
        // 获取 Process Action
        List<IProcessAction> processActions = IProcessAction.initialize(appNum);
        // All actions share the same context, so later actions read what earlier ones stored. An
        // exception stops the remaining actions, is logged and is rethrown. The finally block logs
        // the total elapsed milliseconds on both paths.
        try {
            for (IProcessAction processAction : processActions) {
                long actionTime = System.currentTimeMillis();
                processAction.setContext(processContext);
                // 执行 Process Action.
                processAction.execute();
                logger.info("\u8f66\u95f4\u5de5\u5e8f\u7ed3\u6784\u5355\u5f52\u96c6-action{},\u8017\u65f6\uff1a{}ms", processAction.getClass().getSimpleName(),(System.currentTimeMillis()-actionTime));
            }
        }catch (Exception e){
            logger.error("\u8f66\u95f4\u5de5\u5e8f\u7ed3\u6784\u5355\u5f52\u96c6\u5f02\u5e38\u3002",e);
            throw e;
        } finally {
            logger.info("\u8f66\u95f4\u5de5\u5e8f\u7ed3\u6784\u5355\u5f52\u96c6\u8017\u65f6\uff1a{}ms", (System.currentTimeMillis()-time));
        }
        //构建返回结果.
        Map<String, String> msgMap = new ProcessResultBuilder(processContext).buildResult();
        //如果无法生成成本中心，则返回无法生成成本中心的生产订单单据
        if(!processContext.getBtCostcenterNullBillMap().isEmpty()){
            //如果Map不为空，则将无法生成成本中心的生产订单单据返回
            msgMap.put("btCostcenterNullBillMap", JSON.toJSONString(processContext.getBtCostcenterNullBillMap()));
        }
        // The result holds the builder's messages. Only when some production order bills could not
        // get a cost center is that map also added as JSON under "btCostcenterNullBillMap".
        return msgMap;
    }
}
