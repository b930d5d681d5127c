package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of web sessions that regularly send heartbeat requests.<br>
 * A master Timer periodically removes sessions whose last heartbeat is too old,
 * also from the login sessions.
 */
public class Heartbeat extends AJAXServlet
{
    /**
     * The session map is static, so it is shared by every instance of this servlet; the timer is
     * static as well.
     */
    private static final Logger logger = LogManager.getLogger(Heartbeat.class);
    /** Active web sessions (id) mapped to the time of their last heartbeat */
    protected static final Hashtable<String, Date> theHeartbeatSession = new Hashtable<String, Date>();
    /** The master Timer checking the sessions. It runs as long as there 
     * are session(s) in the Hashtable */
    private static Timer timer = new Timer();
    private static String theResponse = "boom";
    /**
     * Poll interval in milliseconds: 60*1000 = 60000, that is one minute.
     */
    private static int poll = 60*1000;

    public Heartbeat(ServiceManager sm)
    {
        super(sm);
    }

    /**
     * Answers the heartbeat request with an alternating text and records the heartbeat
     * of the current session.
     * 
     * @param pageContext The PageContext object for the current user
     */
    @Override
	protected void doPost(PageContext pageContext) throws ServletException, IOException
    {
    	// This toggle on a static field is not synchronized, so concurrent requests may answer
    	// with the same text.
    	if(theResponse.equals("da"))
    		theResponse = "boom";
    	else
    		theResponse = "da";
    	
        pageContext.writeHTML(new Text(theResponse));
        // The response is written before the heartbeat is recorded.
        doHeartbeatSession( pageContext.getSession().getId() );
    }

    /**
     * Stores the web session id in the Hashtable as a key. The value is the actual time.
     * If the Hashtable is empty, starts the master Timer.
     * 
     * @param theSessionId
     */
    protected synchronized void doHeartbeatSession(String theSessionId)
    {
    	// start the timer only once
        if( theHeartbeatSession.isEmpty() )
        {
            // A new task is scheduled only when the map is empty, so only one sweep runs while
            // sessions exist. It starts at once and then runs every poll interval.
            timer.scheduleAtFixedRate(new TimerTask()
            {
            	private Heartbeat parent = Heartbeat.this;
            	
            	@Override
                public void run()
                {
                   	// The task cancels itself once no session is left; the next heartbeat
                   	// schedules a new one on the same Timer.
                   	if(!parent.checkHeartbeat())
                   		this.cancel();
                }
            }, 0L, poll);
        }
        
        Date dd = new Date();
		Date old = theHeartbeatSession.put(theSessionId, dd);
		if(old != null)
			logger.info("heartbeat put :" + "->" + dd.getTime() + " " + old.getTime() + ":" + (dd.getTime() - old.getTime()));
		else
			logger.info("heartbeat put :" + "->" + dd.getTime() + " xxx : xx");
    }

    /**
     * It checks the Hashtable for last heartbeats older than the poll interval plus 500ms
     * and removes those sessions
     * @return True if any session is left in the Hashtable
     */
    protected synchronized boolean checkHeartbeat()
    {
      	Enumeration<String> keys = theHeartbeatSession.keys();
      	while(keys.hasMoreElements())
    	{
    		try
    		{
    			String k = keys.nextElement();
    			Date value = theHeartbeatSession.get(k);
    			Date dd = new Date();
    			logger.info("cheackHeartbeat got :" + "->" + value.getTime() + " " + (dd.getTime()-value.getTime()));
    			// put an toleration of 500ms
    			if(dd.getTime()-value.getTime() > poll + 500)
    			{
    				logger.info("cheackHeartbeat dead :" + "->" + value.getTime() + " " + (dd.getTime()-value.getTime()));
    				theHeartbeatSession.remove(k);
    				// An expired session is also removed from the login sessions, which logs it
    				// out there.
    				theLoginSession.remove(k);
    			}
    		} catch(Exception e)
    		{
    			// might throw exceptions (ConcurrentModificationException,NullPointerException)
    		}
    	}

        // False cancels the timer task.
        return !theHeartbeatSession.isEmpty();
    }
}
