package kd.bos.entity.operate.result;

import java.io.Serializable;

/** Stand-in of the platform's operation error: the message, the object's id and its index in the batch. */
public class OperateErrorInfo implements IOperateInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final Object pkValue;
    private final int dataEntityIndex;

    public OperateErrorInfo(String message, Object pkValue, int dataEntityIndex) {
        this.message = message;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
