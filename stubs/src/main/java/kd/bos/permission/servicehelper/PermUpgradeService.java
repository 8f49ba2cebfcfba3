package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in of the platform's base of permission upgrade steps: gives an exception's stack trace as text. */
public class PermUpgradeService {

    public String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
