/*
 * Runs as an upgrade hook after an upgrade SQL script has executed: inside a new transaction, it
 * asks the basedata BOS service to parse a license gray-control config file. The result reports
 * success, or failure with the exception message.
 */
package kd.macc.cad.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GroupCostLicenseGrayService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(GroupCostLicenseGrayService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            TXHandle txHandle = TX.requiresNew();
            Throwable primaryError = null;

            try {
                DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService",
                        "parseLicenseGrayControlFile", new Object[]{"/grayConfig/licenseGrayControl_constellation_cal001.config"});

                result.setSuccess(true);
                logger.info("GroupCostLicenseGrayService Sussess");
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                // The transaction handle is closed whether or not the service call threw. If the
                // call did throw, an error from closing is attached as suppressed, so the call's
                // error is the one that propagates.
                if (txHandle != null) {
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }
        } catch (Exception ex) {
            // Only Exception is caught here, so an Error thrown by the service call leaves the
            // method instead of producing a failed result.
            logger.info("GroupCostLicenseGrayService Error");
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

}
