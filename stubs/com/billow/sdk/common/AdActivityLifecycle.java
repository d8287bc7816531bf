// Stand-in for the Billow ad SDK's lifecycle of its ad activities: keeps observers and tells them each state change.
package com.billow.sdk.common;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Observers get the lifecycle itself as the owner of the events. */
public class AdActivityLifecycle extends Lifecycle implements LifecycleOwner {

    private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private State state = State.INITIALIZED;

    @Override
    public Lifecycle getLifecycle() {
        return this;
    }

    /** A new observer is brought up to the current state. */
    @Override
    public void addObserver(LifecycleObserver observer) {
        observers.add(observer);
        for (State s = State.INITIALIZED; s.compareTo(state) < 0 && Event.upFrom(s) != null; s = Event.upFrom(s).getTargetState()) {
            dispatch(observer, Event.upFrom(s));
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** Moves to the given state one event at a time, telling every observer each event. */
    public void setCurrentState(State target) {
        while (state != target) {
            Event event = state.compareTo(target) < 0 ? Event.upFrom(state) : Event.downFrom(state);
            if (event == null) {
                state = target;
                return;
            }
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                dispatch(observer, event);
            }
        }
    }

    private void dispatch(LifecycleObserver observer, Event event) {
        if (observer instanceof DefaultLifecycleObserver) {
            DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
            switch (event) {
                case ON_CREATE: o.onCreate(this); break;
                case ON_START: o.onStart(this); break;
                case ON_RESUME: o.onResume(this); break;
                case ON_PAUSE: o.onPause(this); break;
                case ON_STOP: o.onStop(this); break;
                case ON_DESTROY: o.onDestroy(this); break;
                default: break;
            }
        }
        if (observer instanceof LifecycleEventObserver) {
            ((LifecycleEventObserver) observer).onStateChanged(this, event);
        }
    }
}
