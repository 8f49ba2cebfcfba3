/*
 * An upgrade hook that, after the SQL step, asks the basedata service ILicenseGrayService to parse
 * a fixed license gray control config file. The result is marked successful when the call returns.
 * Any exception marks it failed and stores the exception message as error info. None of the four
 * method arguments are used.
 */
package kd.macc.cad.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PcaLicenseGrayService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PcaLicenseGrayService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "parseLicenseGrayControlFile",
                new Object[] {"/grayConfig/licenseGrayControl_constellation_cal001.config"});
            result.setSuccess(Boolean.valueOf(true));
            logger.info("PcaLicenseGrayService Sussess");
        } catch (Exception ex) {
            logger.info("PcaLicenseGrayService Error");
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(Boolean.valueOf(false));
        }
        return result;
    }
}
