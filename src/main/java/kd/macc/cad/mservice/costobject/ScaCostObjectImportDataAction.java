package kd.macc.cad.mservice.costobject;

/**
 * 按工单成本归集配置方案生成成本核算对象（标准成本）：the standard cost app makes its order (RO)
 * cost objects and product groups from manufacturing order rows exactly as the actual cost app
 * does, so it runs that action; the app-specific part (relating materials by product group) sits
 * in {@link BaseImportDataAction}.
 */
public class ScaCostObjectImportDataAction extends AcaCostObjectImportDataAction {
}
