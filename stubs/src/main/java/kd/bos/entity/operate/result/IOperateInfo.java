package kd.bos.entity.operate.result;

/** Stand-in of the platform's operation message: what went wrong for one object. */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
