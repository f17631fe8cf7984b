/*
 * Plain public-field record of a failed REST call: status, URL, method and error details.
 */
package com.talvira.jsinterop;

public class RESTError {
    public int Status;
    public String URL;
    public String Method;
    public RESTException Exception;

    public String Stack;
    public String Message;

    public String ExceptionName;
    
}
