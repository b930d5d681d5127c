/*
 * Combines several SetResult objects into one that reports done or successful only when every
 * child does; with no children both checks report true. All methods synchronize on the aggregate,
 * so children can be added while another thread polls.
 */
package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.SetResult;

import java.io.Serializable;
import java.util.Vector;

public class SetResultAgg extends SetResult {
    Vector<SetResult> results=new Vector<SetResult>();

    @Override
    public synchronized boolean isDone() {
        boolean result=true;
        for (SetResult r:results) {
            // The && short-circuits: once one child is not done, isDone is not called on the later
            // children.
            result=result && r.isDone();
        }
        return result;
    }

    public synchronized void addSetResult(SetResult setresult) {
        results.add(setresult);
    }

    @Override
    public synchronized boolean wasSuccessful() throws CommunicationException {
        boolean result=true;
        for (SetResult r:results) {
            // Once one child reports failure, later children are not asked, so a
            // CommunicationException they would throw is never raised.
            result=result && r.wasSuccessful();
        }
        return result;
    }

    @Override
    public synchronized void setSuccessful(boolean b, Serializable ser) {
        // A success flag is recorded as a new child rather than as the aggregate's own state, so
        // it joins the AND like any other result.
        SetResult r=new SetResult();
        results.add(r);
        r.setSuccessful(b,ser);
    }

    @Override
    public synchronized void setSuccessful(boolean b) {
        SetResult r=new SetResult();
        results.add(r);
        r.setSuccessful(b);
    }
}
