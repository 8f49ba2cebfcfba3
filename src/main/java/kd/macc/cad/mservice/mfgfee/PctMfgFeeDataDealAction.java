/*
 * Clears project references on bills that have no cost object: a set WBS is reset to 0, and
 * otherwise a project is reset to 0 when no bd_wbs record refers to it. Bills with a cost object
 * are left as they are.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * Title: 针对WBS和项目的处理
 * </p>
 */
public class PctMfgFeeDataDealAction extends AbstractMfgFeeAction {

    private static final Log logger = LogFactory.getLog(PctMfgFeeDataDealAction.class);

    @Override
    protected void doExecute() {
        List<DynamicObject> mfgFeeBills = getMfgFeeContext().getMfgFeeBills();
        Map<Long, Boolean> projectRefWbsMap = new HashMap<>(16);

        for (DynamicObject mfgFeeBill : mfgFeeBills) {
            if (mfgFeeBill.get("costobject") != null) {
                continue;
            }
            if (mfgFeeBill.get("wbs") != null) {
                mfgFeeBill.set("wbs", 0L);
                mfgFeeBill.set("wbs_id", 0L);
            } else if (mfgFeeBill.get("projectnumber") != null) {
                // The project may be held as a loaded object or as a bare id; any other type
                // leaves the id at 0.
                Long projectId = 0L;
                if (mfgFeeBill.get("projectnumber") instanceof  DynamicObject){
                    projectId = ((DynamicObject)mfgFeeBill.get("projectnumber")).getLong("id");
                }else if (mfgFeeBill.get("projectnumber") instanceof  Long){
                    projectId = (Long)mfgFeeBill.get("projectnumber");
                }

                // WBS existence is cached per project id, so each project is queried once per pass
                // over the bill list.
                if (!projectRefWbsMap.containsKey(projectId)){
                    //判断项目下是否有WBS，没有则置为0
                    QFilter filter = new QFilter("project","=",projectId);
                    projectRefWbsMap.put(projectId,QueryServiceHelper.exists("bd_wbs",new QFilter[]{filter}));
                }
                if (!projectRefWbsMap.get(projectId)){
                    mfgFeeBill.set("projectnumber",0L);
                    mfgFeeBill.set("projectnumber_id",0L);
                }
            }

        }
    }

}
