/*
 * An empty marker interface for the results that RequestModel.getResult returns.
 */
package com.meldevo.pcns.restservice;

public interface RestResponse {

}
