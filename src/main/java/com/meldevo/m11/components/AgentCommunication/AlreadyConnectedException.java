/*
 * An IOException subtype that carries an agent name, so handlers that catch IOException also catch
 * it and can read which agent it concerns through getAgentName.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;

// ---------- already connected exception ----------------------
public class AlreadyConnectedException extends IOException 
{

  private String theAgentName;

  /**
   * The implicit no-argument IOException constructor leaves the detail message null, so the agent
   * name is only reachable through getAgentName.
   */
  public AlreadyConnectedException( String agentName ) 
  {
    if (M11Debug.Invocations)     M11Debug.enter(this);
    theAgentName = agentName;
    
    if (M11Debug.Invocations)     M11Debug.exit(this);
  }
  public String getAgentName() 
  {
    if (M11Debug.Invocations)     M11Debug.enter(this);
    if (M11Debug.Invocations)     M11Debug.exit(this);
    return theAgentName;
  }

}
