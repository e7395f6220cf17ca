/*
 * Logs in to a server through a form post and then fetches the same URL, printing the body and
 * failing the Ant build on errors. execute posts wasuser and waspassword to url plus AUTH_PATH,
 * then sends a GET to url with the same HttpClient, so cookies from the login go with it. The
 * setters must run before execute. handleConnectionError wraps each I/O or HTTP failure in a
 * BuildException that names url.
 */
package com.ibm.mm.deploy.tasks.impl;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A Task which sends a HTTP GET request to a secured URL.
 */
public class GetSecureURLTask extends Task {

    private String wasuser, waspassword, url;

    private static final String AUTH_PATH = "/j_security_check";

    public void setWasuser(String wasuser) {
        this.wasuser = wasuser;
    }

    public void setWaspassword(String waspassword) {
        this.waspassword = waspassword;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Always throws, so a caller never continues past this call.
     */
    private void handleConnectionError(String host, Exception e) throws BuildException {
        throw new BuildException ("\nConnection to "+ host + " failed.", e);
    }
    
    public void execute() throws BuildException {

        // One client serves both requests, so session state from the login carries over to the
        // GET.
        HttpClient client = new HttpClient();

        PostMethod authMethod = new PostMethod (url + AUTH_PATH);

        authMethod.setParameter ("j_username", wasuser);
        authMethod.setParameter ("j_password", waspassword);
        
        try {
            int result = client.executeMethod (authMethod);
            // A status of 400 or more, such as 401 for a wrong login, fails the login.
            if (result >= 400) {
                throw new HttpException ("The server returned an error.");
            }
        } catch (HttpException e) {
            handleConnectionError (url, e);
        } catch (IOException e) {
            handleConnectionError (url, e);
        } finally {
            // Runs in finally so the connection is released even when the login fails.
            authMethod.releaseConnection();
        }

        // Reached only after a successful login, since every failure above throws.
        HttpMethod         httpMethod = new GetMethod (url);

        try {
            int result = client.executeMethod (httpMethod);
            
            byte[] responseBody = (httpMethod.getResponseBody());
            
            // A null body becomes an empty string, and the body is decoded as UTF-8 whatever
            // charset the server declares.
            String response_string = responseBody == null ? "" : new String (responseBody, "UTF-8");
            // If the response does not contain BMWFA0023E, we think everything is ok, otherwise we fail.
            if (response_string != null && response_string.indexOf ("BMWFA0023E") != -1) {
                throw new BuildException ("The server returned an error.\n"+response_string);
            }
            // Only 500 fails here; a status such as 404 still prints the body.
            if (result == 500) {
                throw new BuildException ("The server returned an error.\n"+response_string);
            }
            System.out.println(response_string);
        } catch (HttpException e) {
            handleConnectionError (url, e);
        } catch (IOException e) {
            handleConnectionError (url, e);
        } finally {
            httpMethod.releaseConnection();
        }

    }

}
