/*
 * Carries the filters of a material-list query: the cost type, an optional status, a BOM audit
 * date range, a look-back day count for failed materials, and text filters on material and
 * handler. Every field is an object type, so any filter left unset stays null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 查询AI卷算物料清单请求DTO
 */
public class MaterialListQueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 状态过滤（PENDING/SUCCESS/FAIL） */
    private String status;

    /** BOM审核日期起 */
    private Date startDate;

    /** BOM审核日期止 */
    private Date endDate;

    /** 失败物料回溯天数 */
    private Integer failDays;

    /** 物料编码/名称过滤 */
    private String materialFilter;

    /** 处理人编码/名称过滤 */
    private String userFilter;

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    /**
     * startDate and endDate are independent; nothing here checks that the start comes before the
     * end.
     */
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }

    /**
     * failDays is a boxed Integer, so an unset value is null rather than 0.
     */
    public Integer getFailDays() { return failDays; }
    public void setFailDays(Integer failDays) { this.failDays = failDays; }

    public String getMaterialFilter() { return materialFilter; }
    public void setMaterialFilter(String materialFilter) { this.materialFilter = materialFilter; }

    public String getUserFilter() { return userFilter; }
    public void setUserFilter(String userFilter) { this.userFilter = userFilter; }
}
