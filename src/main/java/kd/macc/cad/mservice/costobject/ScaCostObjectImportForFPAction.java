package kd.macc.cad.mservice.costobject;

/**
 * 分批法下根据归集配置方案生成成本核算对象（标准成本）：the standard cost app makes its batch-method
 * (SO) cost objects by material, BOM version, auxiliary property and production number exactly as
 * the actual cost app does, so it runs that action.
 */
public class ScaCostObjectImportForFPAction extends AcaCostObjectImportForFPAction {
}
