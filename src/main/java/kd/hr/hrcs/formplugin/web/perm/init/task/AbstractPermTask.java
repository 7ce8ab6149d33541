package kd.hr.hrcs.formplugin.web.perm.init.task;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Base of the permission export tasks: each (text, total, current) step the task reports is shown
 * as the platform's progress, current out of total in percent.
 */
public abstract class AbstractPermTask extends AbstractTask {
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        doExecute(rc, params, step -> feedbackProgress((int) (step.getRight() * 100 / step.getMiddle()), step.getLeft()));
    }

    protected abstract void doExecute(RequestContext rc, Map<String, Object> params,
                                      Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException;
}
