package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.pcns.util.CountdownTimer;

import lombok.NonNull;

/**
 * <p>Title: ReloadConfigurationTask</p>
 * <p>Description: A task to reload the configuration of a PowerComponent</p>
 *
 */

public class ReloadConfigurationTask implements Runnable{

    private CountdownTimer timer;
    private PowerSourceComponent powersource;

    public ReloadConfigurationTask(@NonNull  CountdownTimer timer, @NonNull PowerSourceComponent ps){
        super();
        this.timer = timer;
        this.powersource = ps;
    }

    @Override
    public void run(){
        //sleep until the timer expires
        timer.sleep();
        // Loading starts only once timer.sleep() returns. A ComponentFailureException ends the
        // task with no log or retry.
        try{
            //call load Configuration
            powersource.loadConfiguration();
        }
        catch(ComponentFailureException e){
            //swallow all errors
        }
    }
}
