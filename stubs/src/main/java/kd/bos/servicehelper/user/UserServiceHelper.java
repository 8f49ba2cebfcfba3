package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** Stand-in of the platform's user service: the current user is the request context's. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
