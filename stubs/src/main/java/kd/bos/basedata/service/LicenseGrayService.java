package kd.bos.basedata.service;

import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's licence gray-control service, a licence server: it always refuses.
 * Nothing here makes it accept.
 */
public class LicenseGrayService {

    public void parseLicenseGrayControlFile(String configFile) {
        throw new KDBizException("Licence gray control refused: no licence server here (" + configFile + ")");
    }
}
