package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * When a progress bar's value is changed a number of times
 * in rapid succession, there is a flicker as its value is
 * reset from its previous value to its new value. This
 * is a helper class used in order to avoid that
 * flicker by gradually growing a progress bar.
 */
public
class AutoProgressBar extends JProgressBar implements Runnable
{
	//.................................................................
	// Class constants
	//.................................................................

	public static final int Interval=100; // milliseconds
	/**
	 * With a 100 ms interval, 3 seconds gives NumberOfIntervals of 30 steps.
	 */
	public static final int SecondsToReachTarget=3;
	public static final int MillisecondsInSecond=1000;
	public static final int MillisecondsToReachTarget=SecondsToReachTarget*MillisecondsInSecond; // 3 seconds converted into milliseconds
	/**
	 * Integer division, so an Interval that does not divide 3000 evenly rounds the step count
	 * down.
	 */
	public static final int NumberOfIntervals=MillisecondsToReachTarget / Interval;

	private static final Log log=new Log("autoprogressbar");
	private static final int DefaultMaximum=1000;

	// The current actual displayed position of the progress bar.
	private int currentPosition=0;
	// The target value of the progress bar.
	private int targetPosition=0;
	// When growing the progress bar, this number is added to the moving position grow it in big steps.
	private int increment=1;

	// Progress bar growth is done by a thread that wakes up every interval
	// and grows the displayed progress bar value in big leaps.

	// A thread to test if we need to update the progress bar.
	private Thread thread=null;
	private boolean running=false;

	//.................................................................
	// Public methods
	//.................................................................

	// Grow the displayed value of this progress bar towards the target value.
	public
	void run()
	{
		boolean setDirectly;

		// Loops until stop() clears running, either from outside or once the displayed value
		// reaches the maximum.
		while (running) {
			// If we need to increase the value of the progress bar, do that now.
			if (currentPosition<=targetPosition) {
				log("currentPosition: "+currentPosition);
				log("targetPosition: "+targetPosition);
				// If increments are big enough, grow the progressbar in big leaps.
				setDirectly=false;
				// Reaching the target in one leap, or when the next leap would overshoot it, sets
				// the value exactly to the target.
				if (increment>0) {
					log("increment: "+increment);
					if ((currentPosition + increment)<=targetPosition) {
						setValueNow(currentPosition + increment);
						setDirectly=true;
						log("currentPosition + increment: "+currentPosition);
					}
				}
				// If still not done growing or if there are no increments, grow
				// the progress bar directly to its target value.
				if (!setDirectly) {
					setValueNow(targetPosition);
					log("currentPosition set to targetPosition: "+currentPosition);
				}
			}

			// Checked on every pass, so a bar whose value already meets the maximum ends its
			// thread after one iteration.
			if (isMaximized()) {
				stop();
				log("maximized progress bar");
			} else {
				// Loop after a short wait.
				log("starting to sleep");
				ThreadManager.sleep(Interval);
				log("finished sleeping");
			}
		}
	}

	/**
	 * Returns the position last requested from the thread, which can be ahead of what Swing has
	 * painted.
	 */
	public
	int getValue()
	{
		return currentPosition;
	}

	/**
	 * Only records a target while running; before start() or after stop() the call is ignored and
	 * the bar does not move.
	 */
	public
	void setValue(int newValue)
	{
		if (running) {
			// Determine what the increment will be between each interval
			// in order to reach the target value within the time limit.
			targetPosition=newValue;
			log("set target value: "+newValue);
			log("currentPosition: "+currentPosition);
			if (newValue>currentPosition) {
				// Example: going from 0 to 600 with 30 intervals gives an increment of 20 per 100
				// ms.
				increment=(newValue - currentPosition) / NumberOfIntervals;
			}
			// Always grow a little, even if it means we won't reach the 3 second target.
			if (increment<=0) {
				increment=1;
			}
			log("increment: "+increment);
		}
	}

	public
	void setValueNow(int newValue)
	{
		// Zero, negative and unchanged values are ignored, so the bar never goes back to zero
		// here.
		if ((newValue>0) && (newValue!=currentPosition)) {
			currentPosition=newValue;
			// The painted value is changed on the event thread and reads currentPosition when it
			// runs, so it takes the latest value.
			SwingUtilities.invokeLater(new Runnable() {
				public
				void run()
				{
					superSetValue(currentPosition);
				}
			});
			log("scheduled set value: "+currentPosition);
		}
	}

	public
	void start()
	{
		running=true;
		// A zero or negative maximum would make isMaximized true at once, so a default of 1000 is
		// used.
		if (getMaximum()<=0) {
			setMaximum(DefaultMaximum);
		}
		// Only one growth thread is created per bar, so calling start() again after stop() does
		// not restart growth.
		if (thread==null) {
			thread=new Thread(this);
			thread.start();
		}
		log("started");
	}

	public
	void stop()
	{
		running=false;
		log("stopped");
	}

	public
	void maximize()
	{
		setValue(getMaximum());
		log("scheduled maximum");
	}

	//.................................................................
	// Private methods
	//.................................................................

	private
	void superSetValue(int newValue)
	{
		// Never paints a value below the latest recorded position.
		if (newValue<currentPosition) {
			newValue=currentPosition;
		}
		super.setValue(newValue);
		log("progress bar set now: "+newValue);
	}

	public
	boolean isMaximized()
	{
		return (getValue()>=getMaximum());
	}

	private
	void log(String str)
	{
		String name=getName();
		if (name!=null) {
			str=name + ": " + str;
		}
		log.write(str);
		log.flush();
	}
}
