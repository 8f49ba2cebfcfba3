package kd.sdk.macc.sca.extpoint;

/** Stand-in of the sca app's SDK extension point called around cost recovery calculation. */
public interface ICostRecoveryCalcPlugin {

    void costRecoveryCalcBefore(String calcJson);

    void costRecoveryCalcAfter(String calcJson);
}
