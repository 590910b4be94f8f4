package com.normerix.haproc.utils;

import com.normerix.haproc.exceptions.StoreUnavailableException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.util.ByteArrayBuffer;
import org.eclipse.jetty.io.EofException;

public class MiscUtil {

	private static final Log logger = LogFactory.getLog(MiscUtil.class);

	/**
      * This method posts the data passed in to the gpudb url, forwarding the headers
      * of the original request
      * 
      * @param gpudbURL
      * @param dataToSend
      * @param request - the original request object
      * @param commitResponse - is it necessary to write the response directly to the client for a create table
      * @return the response from the store, or null if a 504 was sent due to a socket timeout
	  * @throws EofException I/O problem
      */
    public static ByteArrayBuffer sendToStore(String gpudbURL, byte[] dataToSend, HttpServletRequest request, HttpServletResponse response,
    		boolean commitResponse, int connectTimeout, int readTimeout) throws EofException, SocketTimeoutException {
    	
    	// The URI, headers and body of the incoming request are all forwarded, so the store sees
    	// the same path and credentials the client sent.
    	try {
    		return postToStore( gpudbURL, dataToSend, request.getRequestURI(), MiscUtil.extractHeaders(request), response, commitResponse, 
    								connectTimeout, readTimeout);
    	}
    	catch (EofException eofe) {
    		throw eofe;
    	}
    	catch (SocketTimeoutException ste) {
    		logger.error(" Sending a 504 due to socket timeout ", ste);
    		MiscUtil.send50X(504,response,ste);
    		return null;
    	}
    	catch (Exception e) {
    		logger.error("Could not post to store: " + e.getMessage());
    		throw new StoreUnavailableException(e.getMessage());
    	}
    	
    }
    
    /**
	  * Post directly to URI in GPUdb store 
	  *
	  * @param gpudbURL - the base gpudb store url
	  * @param dataToSend byte array of data to send
	  * @param requestURI the request URI, resolved against the base store url
	  * @param headers coming from the original request
	  * @param response (can be null)  servlet response if one needs to set headers in the response
	  * @param commitResponse - is it necessary to write the response directly to the client for a create table
	  * @return a byte array containing the response from the gpudb node
	 * @throws IOException
	  */
	public static ByteArrayBuffer postToStore(String gpudbURL, byte[] dataToSend, String requestURI, Map<String, String> headers, 
			HttpServletResponse response,
			boolean commitResponse, int connectTimeout, int readTimeout) throws IOException {
		
	    ByteArrayBuffer baf = null;
		int bufSize = 200;
		baf = new ByteArrayBuffer(bufSize);
		
		URL tempURL = new URL(gpudbURL);
		// The request URI is resolved against the store URL, so an absolute URI or one starting
		// with "//" could point at another host; comparing protocol and authority keeps the post
		// on the configured store.
		URL fullURI = new URL(tempURL, requestURI);
		if (!Objects.equals(tempURL.getProtocol(), fullURI.getProtocol())
				|| !Objects.equals(tempURL.getAuthority(), fullURI.getAuthority())) {
			throw new MalformedURLException("Request URI does not resolve to the store: " + requestURI);
		}
 		
		long startTime = System.currentTimeMillis ();
 	    HttpURLConnection connection = (HttpURLConnection) fullURI.openConnection();  
 	    connection.setConnectTimeout(connectTimeout);
 	    connection.setReadTimeout(readTimeout);
 	    connection.setRequestMethod("POST"); 
 	    connection.setDoOutput(true);
 	    
 	    logger.debug("Adding headers to postToStore");
 	    for (Map.Entry<String, String> header : headers.entrySet()) {
 	    	// The Authorization value is masked so credentials do not reach the debug log.
 	    	logger.debug(header.getKey() + "\t" + ("Authorization".equalsIgnoreCase(header.getKey()) ? "****" : header.getValue()));
 	    	connection.setRequestProperty(header.getKey(), header.getValue());
 	    }
 	    
 	    // The cast depends on the connection handler returning a ByteArrayOutputStream; a handler
 	    // that returns any other stream type throws ClassCastException here.
 	    ByteArrayOutputStream baos = (ByteArrayOutputStream) connection.getOutputStream();  
 	    baos.write(dataToSend);
 	    baos.close(); 
 	    
 	    logger.debug("before reader");
 	    // Reading the status code sends the buffered body first, so the status is known before the
 	    // body is read.
 	    int statusCode = connection.getResponseCode();
 	    
 	    //
 	    // read response
 	    //
 	    BufferedInputStream bis = null;
 	    // getInputStream throws for error statuses such as 4xx and 5xx, so the store's error body
 	    // is read from the error stream and relayed unchanged; an error without a body has no
 	    // error stream and is relayed with an empty one.
 	    try {
 	    	bis = new BufferedInputStream(connection.getInputStream());	 
 	    }
 	    catch(IOException exception) {
 	    	bis = new BufferedInputStream(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]));	
 	    }
	    int read = 0;
		byte[] buffer = new byte[bufSize]; 
		while ((read  = bis.read(buffer)) != -1) {
		  baf.append(buffer, 0, read);
		}
		bis.close();
		
		long endTime = System.currentTimeMillis();
		logger.debug("sent in (ms): " + (endTime - startTime));
		
		// A non-200 reply is logged but still returned, so callers must check the status they
		// copied into the response.
		if (statusCode != 200) {
			logger.warn("Return code for requestURI " + requestURI + " has statusCode " + statusCode);
			logger.warn("Error message: " + new String(baf.toByteArray()));
		}
		logger.debug("ret ba length [" + baf.length() + "]");
	    
        if (response != null) {
        	//
        	// set the response
        	//
        	String respContentType = connection.getContentType();
        	// Status and headers are set on the servlet response before any body is written; once
        	// the body is written they can no longer change.
        	response.setContentType(respContentType);
        	response.setStatus(statusCode);
        	String responseTime = connection.getHeaderField("x-request-time-secs");
        	if (responseTime != null)
        		response.addHeader("x-request-time-secs", responseTime);

        	// When commitResponse is false the caller writes the body itself, as Mom.doWork does
        	// with the returned buffer.
        	if (commitResponse) {
        		OutputStream resultOutStream = response.getOutputStream();
        		resultOutStream.write(baf.toByteArray());
        		resultOutStream.flush();
        		resultOutStream.close();
        	}
        }
         
        connection.disconnect();
		return baf;	 
	}
	
	/**
	 * Exits the whole JVM with status -1; called when a queue consumer fails fatally.
	 */
	public static void commitSuicide() {
		System.exit(-1);		
	}
	public static void send50X(int code, HttpServletResponse response, Exception e) {
		try {
			response.sendError(code, "Error received... "+e.getMessage());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Extract the tablename header field
	 * 
	 * @param request - the Http request
	 * @return the table name in the request header
	 */
	public static String getTableName(HttpServletRequest request) {
		// A missing header yields "_UNKNOWN_", never null.
		String ret = request.getHeader("tablename");
		return (ret == null) ? "_UNKNOWN_" : ret;
	}

	/**
	 * Extracts headers from the request and transfers them to   a map
	 * 
	 * @param request - the original request that arrived at the facade
	 * @return a map containing the headers
	 */
	public static Map<String, String> extractHeaders(HttpServletRequest request) {
		
		// Only the first value of a repeated header is kept, because getHeader returns one value
		// per name.
		Map<String, String> headers = new HashMap<String, String>();
		Enumeration<String> requestHeaders = request.getHeaderNames();
		while (requestHeaders.hasMoreElements()) {
			String header = requestHeaders.nextElement();
			headers.put(header, request.getHeader(header));		
		}
		return headers;
	}
	
   
	/**
	 * For a URL of format http://localhost:9090 , create a new URL with the port offset by haIndex
	 * 
	 * @param gpudbURL a valid URL
	 * 
	 * @return  a URL with the port number offset by haIndex
	 * @throws MalformedURLException 
	 */
	public static String validateUrlAdjustPorts(String gpudbURL, int haIndex) throws MalformedURLException {
		
		try {
			logger.info("Validating URL: " + gpudbURL);
			URL url = new URL(gpudbURL);
			 
			String protocol = url.getProtocol();
			String host = url.getHost(); 
			// a URL without a port is shifted from its protocol's default port
			int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
			String path = url.getPath();
			 
			 System.out.println("URL created: " + url);
			 System.out.println("protocol: " + protocol);
			 System.out.println("host: " + host);
			 System.out.println("port: " + port);
			 System.out.println("path: " + path);
			 
			 //shift the port by the HA index, dropping the path
			 URL newURL = new URL(protocol, host, (port+haIndex), "");
			 return newURL.toString();
		
		}
		catch (MalformedURLException e) {
			logger.error("Malformed URL: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * For an Inet address of format localhost:9090 , create a new address with the port offset by haIndex
	 * 
	 * @param inetAddr a valid Inet address
	 * 
	 * @return  an Inet address with the port number offset by haIndex
	 * @throws MalformedURLException 
	 */
	public static String validateInetAdjustPorts(String inetAddr, int haIndex) throws MalformedURLException {
		
		try {
			logger.info("Processing Inet: " + inetAddr);
			// Example: "localhost:9090" with haIndex 1 gives "localhost:9091". An input without a
			// colon throws ArrayIndexOutOfBoundsException, which is logged and rethrown.
			String[] parts = inetAddr.split(":");
			int port = Integer.parseInt(parts[1]) + haIndex;
			return parts[0] + ":" + port;
		
		}
		catch (Exception e) {
			logger.error("Malformed Inet Address: " + e.getMessage());
			throw e;
		}
	}

}
