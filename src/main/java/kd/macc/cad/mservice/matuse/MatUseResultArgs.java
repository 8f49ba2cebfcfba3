/*
 * Holds, for one scheme, what the import hands on to the allocation bill step. Every field starts
 * empty except the old bills array, so readers can walk the lists and the collection without a
 * null check.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 材料耗用量归集结果：what one scheme's import left for the allocation bill step, under the
 * scheme's id in the context — the bills to save (new and updated), the updated bills as they
 * were before the import changed them, the org's cost objects the rows were matched against and
 * the cost centers imported for.
 */
public class MatUseResultArgs {

    /**
     * Holds both new bills and existing bills the import updated; the setter replaces the list
     * rather than appending to it.
     */
    private List<DynamicObject> newBillList = new ArrayList<>(0);

    /**
     * Null when no existing bill took part.
     */
    private DynamicObject[] oldMatUseCollects;

    private DynamicObjectCollection existCostObjects = new DynamicObjectCollection();

    private Set<Long> impCostCenters = new HashSet<>(0);

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    public void setNewBillList(List<DynamicObject> newBillList) {
        this.newBillList = newBillList;
    }

    public DynamicObject[] getOldMatUseCollects() {
        return oldMatUseCollects;
    }

    public void setOldMatUseCollects(DynamicObject[] oldMatUseCollects) {
        this.oldMatUseCollects = oldMatUseCollects;
    }

    public DynamicObjectCollection getExistCostObjects() {
        return existCostObjects;
    }

    public void setExistCostObjects(DynamicObjectCollection existCostObjects) {
        this.existCostObjects = existCostObjects;
    }

    public void setImpCostCenters(Set<Long> impCostCenters) {
        this.impCostCenters = impCostCenters;
    }
}
