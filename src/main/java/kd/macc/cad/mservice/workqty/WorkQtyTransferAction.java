/*
 * Builds a collection config engine from the args and the cost object rules that the
 * build-condition action stored. It uses the engine to turn the context's collect report into
 * target work-quantity bills, then merges the resulting source-to-target bill map and the config
 * and rule mappings into the context for later steps.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

public class WorkQtyTransferAction extends AbstractWorkQtyAction {

    @Override
    protected void doExecute() {

        WorkQtyContext context = this.getWorkQtyContext();
        WorkQtyArgs collectionArgs = context.getWorkQtyArgs();
        // Unboxing here throws a NullPointerException if the accounting organization id was never
        // set.
        long acctOrgId = collectionArgs.getAcctOrgId();
        List<Long> costCenterIds = collectionArgs.getCostCenterIds();

        // The lists are copied into arrays; the manufacturing organization list is never null
        // because its setter ignores empty input.
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId
                , collectionArgs.getCostAccountId()
                , null
                , collectionArgs.getManuOrgs().toArray(new Long[0])
                , costCenterIds.toArray(new Long[0])
                , "sca_workqtycollec"
                , context.getAcctOrgObjRules()
                , collectionArgs.getAppNum());

        refreshProgress(ResManager.loadKDString("归集配置方案获取源单", "WorkQtyTransferAction_0", "macc-cad-mservice"), 3, 14, false);

        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);

        // 归集配置方案源单和目标单对应关系
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

        refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成。", "WorkQtyTransferAction_1", "macc-cad-mservice"), 5, 14, false);
    }
}
