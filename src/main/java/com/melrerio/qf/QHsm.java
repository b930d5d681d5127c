package com.melrerio.qf;

/** The base class for hierarchical state machines. */
public abstract class QHsm
{
    // private inner classes
    // standard events: 0 = superstate query, 1 = initial transition, 2 = entry, 3 = exit
    private static final QEvent[] STD_EVENTS = {
        new QEvent(0), new QEvent(1),
        new QEvent(2), new QEvent(3)};

    /** Maximum number of states recorded on the entry path of a transition. */
    private static final int MAX_ENTRY_ARRAY_SIZE = 8;

    // private QHsm variables -------------------------------------------------
    private QState _currentState = TOP;
    /**
     * Before init, holds the state given to setInitialState. During dispatch, holds the state
     * whose handler is running; transDynamic exits from the current state up to it.
     */
    private QState _sourceState;

    /**
     * A special top state to indicate the outmost state which serves as the
     * source state for an initialization transition.
     */
    protected static final QState TOP = new QState()
    {
        // anonymous class
        public final QState handle(QEvent event)
        {
            return null;
        }

        public final String toString()
        {
            return "TOP";
        }
    };

    /** Default constructor. */
    protected QHsm()
    {
    }

    /**
     * Initialize this HSM by running the initial transition with the given
     * event, which may be null.
     */
    public final void init(QEvent event)
    {
        // Requires that setInitialState was called and that init has not run yet.
        QAssert.require(_currentState == TOP && _sourceState != null);

        QState stateR = _currentState; // save the source of the init transition (TOP)
        QState state;
        // The handler is expected to call initTrans, which moves _currentState to the target.
        _sourceState.handle(event); // run the top-most intial transition

        // The target of the initial transition must be a direct child of TOP;
        // enter it and then drill down through the nested initial transitions.
        QAssert.assertTrue(stateR == trigger(_currentState, 0));
        state = _currentState;
        trigger(state, 2);

        // A null reply to the initial event means the state took a nested initial transition. Each
        // new target must be a direct child, and entry repeats until a state declines.
        while (trigger(state, 1) == null)
        {
            QAssert.assertTrue(state == trigger(_currentState, 0));
            state = _currentState;
            trigger(state, 2);
        }
    }

    /** Initializes this HSM with a null event. */
    public final void init()
    {
        init(null);
    }

    /** Dispatches an event for processing by a state machine derived from this class. */
    public final void dispatch(QEvent event)
    {
        // pass the event up the state hierarchy until a state handles it
        _sourceState = _currentState;
        // A handler returns its superstate to pass the event up, or null once handled. TOP always
        // returns null, so the loop ends there at the latest.
        do{
        	_sourceState = _sourceState.handle(event);
        } while (_sourceState != null);
    }

    /**
     * Tests if 'this' state machine derived from QHsm is in a particular state.
     * Returns <i>true</i> if the current state or one of its superstates is
     * the given state; returns <i>false</i> otherwise.
     */
    public final boolean isIn(QState state)
    {
        boolean inState = false;
        QState s = _currentState;

        // TOP answers the superstate query with null, so the walk stops after TOP, and isIn(TOP)
        // is always true.
        while (s != null)
        {
            if (s == state)
            {
                inState = true;
                break;
            }
            s = trigger(s, 0);
        }

        return inState;
    }

    /** Returns the current active leaf state of 'this' state machine. */
    protected final QState getState()
    {
        return _currentState;
    }

    /**
     * Sets the starting point for the HSM. Must be called before init().
     */
    protected final void setInitialState(QState state)
    {
        // Requires that _sourceState is still null, so this may be called only once, before init.
        QAssert.require(state != null && _currentState == TOP && _sourceState == null);
        _sourceState = state;
    }

    /**
     * Execute an initial transition to the given target state.
     */
    protected final void initTrans(QState target)
    {
        // Only records the target; the caller runs the entry action.
        _currentState = target;
    }

    /**
     * Makes a transition from the currently active state to the target state.
     */
    protected final void trans(QState target)
    {
        transDynamic(target);
    }

    /**
	 * Makes a transition from the currently active state to the target state.
	 */
    protected final void transDynamic(QState target)
    {
        QState sourceParent;
        // Entry path holds at most 8 states, target included.
        QState[] even = new QState[MAX_ENTRY_ARRAY_SIZE];
        int n;
        int m;
        QState s;
        QState t;

        QAssert.require(target != TOP);

        // exit the states from the current state up to the source state
        t = _currentState;
        // Exits every state below the source, leaf first. A non-null reply to exit is used as the
        // parent; otherwise the parent is queried.
        while (t != _sourceState)
        {
            QAssert.assertTrue(t != null);
            s = trigger(t, 3);
            if (s != null)
            {
                t = s;
            }
            else
            {
                t = trigger(t, 0);
            }
        }

        // the target is always the last state to enter
        n = 0;
        // Index 0 is the target. Entries run from the highest index down, so the target is entered
        // last.
        even[n] = target;

        exitPath:
        {
            // (a) check source==target (transition to self)
            if (_sourceState == target)
            {
                // exit the source
                trigger(_sourceState, 3);
            }
            // (b) check source==target->parent
            else if (_sourceState == (sourceParent = trigger(target, 0)))
            {
                // nothing to exit
            }
            // (c) check source->parent==target->parent
            else if ((s = trigger(_sourceState, 0)) == sourceParent)
            {
                // exit the source
                trigger(_sourceState, 3);
            }
            // (d) check source->parent==target
            else if (s == target)
            {
                // exit the source, the target is not entered again
                trigger(_sourceState, 3);
                // -1 enters nothing, because the target is the source's parent and is still
                // active.
                n = -1;
            }
            else
            {
                // (e) record the target's ancestors until the source is found
                even[++n] = sourceParent;

                for (t = trigger(sourceParent, 0); t != null; t = trigger(t, 0))
                {
                    if (_sourceState == t)
                    {
                        // The source is an ancestor of the target, so nothing is exited. Example:
                        // target T, parent P, grandparent source S; even = [T, P], entering P then
                        // T.
                        break exitPath;
                    }
                    even[++n] = t;
                }

                // exit the source
                trigger(_sourceState, 3);

                // check whether source->parent is among the recorded ancestors
                for (m = n; m >= 0; --m)
                {
                    if (s == even[m])
                    {
                        // The source's parent is the common ancestor, so only the states recorded
                        // below it are entered.
                        n = m - 1;
                        break exitPath;
                    }
                }

                // (f) exit the source's ancestors until a recorded ancestor is found
                for (t = s; t != null; t = trigger(t, 0))
                {
                    for (m = n; m >= 0; --m)
                    {
                        if (t == even[m])
                        {
                            n = m - 1;
                            break exitPath;
                        }
                    }
                    trigger(t, 3);
                }

                // Reached only when source and target share no ancestor.
                QAssert.assertTrue(false); // we are not in the hierarchy!
            }
        }

        // retrace the entry path in reverse (desired) order...
        QAssert.assertTrue(n < even.length);

        for (; n >= 0; --n)
        {
            trigger(even[n], 2);
        }

        // Set after the entry actions, so they run while the old leaf is still current.
        _currentState = target;

        // drill into the target hierarchy...
        s = target;

        while (trigger(s, 1) == null)
        {
            QAssert.assertTrue(s == trigger(_currentState, 0));
            s = _currentState;
            trigger(s, 2);
        }
    }

    /** Helper method to send one of the standard events to a state. */
    private QState trigger(QState t, int signal)
    {
        // Shared event instances; signal must be 0 to 3.
        return t.handle(STD_EVENTS[signal]);
    }
}
