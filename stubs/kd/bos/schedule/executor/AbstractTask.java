// Stand-in for the Kingdee Cosmic platform (kd.bos): a scheduled job's task; the scheduler creates it by class name and calls execute with the job's custom parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;
}
