/*
 * Holds the serializable collection parameters: the accounting organization, cost accounts, cost
 * centers, manufacturing organizations and app code, plus three maps keyed by cost account id. The
 * maps start empty and have getters only, so callers fill them in place. The list and set fields
 * stay null until a setter runs. MfgFeeBuildConditionAction reads the organization, cost accounts,
 * cost centers and app code, and CompletionSaveAction reads the app code.
 */
package kd.macc.cad.mservice.mfgfee;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 制造费用归集条件参数实体
 */
public class MfgFeeArgs implements Serializable {

    /**
     * 会计组织
     */
    private Long accountOrgId;

    /**
     * 成本账户Id
     */
    private Set<Long> costAccountIds;

    /**
     * 成本中心Id集合
     */
    private List<Long> costCenterIds;


    /**
     * 成本账户成本期间
     * <成本账户id,成本期间Id>
     */
    private Map<Long, Long> costAccountPeriodMap = new HashMap<>(2);
    /**
     * 成本账户成本期间
     * <成本账户id,成本期间对象>
     */
    private Map<Long, DynamicObject> costAccountPeriodDynMap = new HashMap<>(2);

    /**
     * 成本账户币别
     * <成本账户id,币别id>
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(2);

    /**
     * 制造组织集合
     */
    private List<Long> manuOrgs;
    /**
     * 应用编码
     */
    private String appNum;

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    /**
     * MfgFeeBuildConditionAction iterates this set directly, so it must be set before that step
     * runs.
     */
    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * All three map getters return the live map, not a copy, so entries a caller puts in become
     * part of these arguments.
     */
    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    public Map<Long, DynamicObject> getCostAccountPeriodDynMap() {
        return costAccountPeriodDynMap;
    }

    public Map<Long, Long> getCostAccountCurrencyMap() {
        return costAccountCurrencyMap;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    /**
     * 从JSON字符串解析制造组织集合
     */
    public void setManuOrgs(String manuOrgStr) {
        // A blank string leaves the current list untouched, which may still be null. The JSON is
        // parsed into a raw List, so element types are whatever the parser produces and are not
        // checked as Long.
        if (StringUtils.isNotBlank(manuOrgStr)){
            this.manuOrgs = SerializationUtils.fromJsonString(manuOrgStr,List.class);
        }
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
