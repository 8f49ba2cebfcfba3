package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in of the platform's check results of an operation. */
public class ValidateResultCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    /** The batch indexes of the objects that failed a check. */
    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> indexes = new HashSet<>();
        for (ValidateResult result : results) {
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                indexes.add(error.getDataEntityIndex());
            }
        }
        return indexes;
    }
}
