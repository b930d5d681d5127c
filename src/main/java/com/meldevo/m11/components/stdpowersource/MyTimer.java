/*
 * Retries listener registration with the datagram manager on the component's event port on its own
 * Timer thread, at once and then every 120000 ms. A successful addDatagramListener sets
 * socketOccupiedflag, and on the next run the task cancels itself unless the communication status
 * still reads 7, in which case it registers again. A CommunicationException or SocketException
 * clears the flag and, when aFlag was false, logs "RegStatus.ListenError" with the port. Other
 * exceptions are only logged and leave the flag as it was.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.pcns.datagramservice.DatagramListener;
import com.meldevo.pcns.datagramservice.DatagramManager;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a task every 2 minutes that tries to register the listener with the
 * datagram manager on the component's event port. On failure it logs a
 * communication status error unless the flag was set.
 */
public class MyTimer {

    private PowerSourceComponent thePowerSourceComponent;
    private DatagramListener dataGramListener;
    private static final Logger logger = LogManager.getLogger(MyTimer.class);

    public MyTimer(boolean aFlag,
                   PowerSourceComponent component,
                   DatagramListener listener,
                   @NonNull DatagramManager datagramManager) {
        super();
        thePowerSourceComponent = component;
        dataGramListener = listener;

        new Timer().scheduleAtFixedRate(
                new TimerTask() {
                    // Fixed for the task's life; true suppresses the listen-error log on every
                    // run.
                    boolean flag = aFlag;
                    boolean socketOccupiedflag = false;

                    @Override
                    public void run() {
                        Vector eventData = new Vector();
                        // Once registered, stop retrying unless the status reports the socket as occupied (7)
                        if (socketOccupiedflag && thePowerSourceComponent.getCommunicationStatusLogStatus(false) != 7) {
                            cancel();
                        } else {
                            try {
                                try {
                                    // eventData carries the port as text for the error log. If
                                    // reading the port fails here, the registration call below
                                    // reads it again, and any error it raises is logged with an
                                    // empty list.
                                    eventData.add(Integer.toString(thePowerSourceComponent.getEventPort()));
                                } catch (CommunicationException e) {
                                } catch (Exception e) {
                                    logger.error(e);
                                }
                                // Registration is attempted on each run until the task is
                                // cancelled, so while the status stays 7 the manager receives the
                                // same listener again every two minutes.
                                datagramManager.addDatagramListener(dataGramListener, thePowerSourceComponent.getEventPort());
                                socketOccupiedflag = true;
                            } catch (CommunicationException e) {
                                socketOccupiedflag = false;
                                if (!flag) {
                                    thePowerSourceComponent.logCommunicationStatusError(
                                            "RegStatus.ListenError", eventData);
                                }
                            } catch (SocketException e) {
                                socketOccupiedflag = false;
                                if (!flag) {
                                    thePowerSourceComponent.logCommunicationStatusError(
                                            "RegStatus.ListenError", eventData);
                                }
                            } catch (Exception e) {
                                logger.error(e);
                            }
                        }
                    }
                },
                0, // start immediately
                120000); // repeat for every 2 minutes
    }

}
