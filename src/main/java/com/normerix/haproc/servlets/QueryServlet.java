/*
 * Proxies client HTTP requests to a child store whose URL, name and timeouts init reads from
 * objects that other components place in the servlet context. GET requests for URIs listed in
 * getEndpoints are replayed on the store with their query string and Authorization header, and the
 * store's body and request-time header are streamed back. POST requests are accepted only while
 * the HAProcessor reports SERVING_ALL; their body is buffered and handed to MiscUtil.sendToStore.
 * Every response carries the store name in a header, and an unavailable store or message broker on
 * POST stops the process through MiscUtil.commitSuicide.
 */
package com.normerix.haproc.servlets;

import com.normerix.haproc.HAConfig;
import com.normerix.haproc.HAProcessor;
import com.normerix.haproc.StatsdLogger;
import com.normerix.haproc.exceptions.MsgBrokerUnavailableException;
import com.normerix.haproc.exceptions.StoreUnavailableException;
import com.normerix.haproc.utils.MiscUtil;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.eclipse.jetty.util.StringUtil;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public class QueryServlet extends HttpServlet implements HAConfig {

  private static final long serialVersionUID = 1098067286360060324L;
  
  /**
   * URIs allowed on GET; doGet tests exact equality with the request URI, so an empty set answers
   * every GET with 405. It is public, static and shared by all instances.
   */
  public static HashSet<String> getEndpoints = new HashSet<String>();

  private static final Log logger = LogFactory.getLog(QueryServlet.class);

  /**
   * Both are taken from the servlet context in init and stay null until it has run.
   */
  Configuration conf;
  HAProcessor haProcessor;

  String gpudbURL = null;
  String gpudbName = null;

  /**
   * Stays null when no statsdlogger attribute exists, and doWork then skips reporting its timings.
   */
  private StatsdLogger statsdLogger ;
  /**
   * Milliseconds for the child store connection; init defaults them to 30000 and 120000.
   */
  private int childConnectTimeout, childReadTimeout ;
  
  @Override
  public void doGet( HttpServletRequest request, HttpServletResponse response )
         throws ServletException, IOException {
    logger.info("Got a get from " + request.getRemoteAddr()
          + ", req-URI is " + request.getRequestURI()
          + ", content-type is " + request.getContentType()
          + ", for table name" + MiscUtil.getTableName(request)
          );
    response.addHeader( "gpudb" , gpudbName);
    
    Stopwatch timer = Stopwatch.createStarted();
    
    String uri = request.getRequestURI();
    // Exact match on the raw request URI, so a trailing slash or a different case is a different
    // key and is refused with 405.
    if( !getEndpoints.contains(uri) ) {
        response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method GET is not supported by this URL" );
        return;
    } else {
        InputStream resultInStream = null;
        OutputStream resultOutStream = response.getOutputStream();

        // Set before any bytes are written, since the content type cannot change once the response
        // is committed.
        if (uri.equals("/wms")) {
            response.setContentType("image/png");
        }
        try {            
            String queryString = request.getQueryString();
            String query = "";
            // Example: URI /wms with query a=1 becomes the store URL followed by /wms?a=1; without
            // a query nothing is appended.
            if (queryString != null) {
                query = "?" + queryString;
            }
            String reqUrl = gpudbURL + uri + query;
            logger.debug("URL: " + reqUrl);
                        
            URL url = new URL(reqUrl);

            URLConnection urlCon = url.openConnection();
            // A read that stalls longer than childReadTimeout throws SocketTimeoutException, which
            // is not a SocketException and so lands in the general catch.
            urlCon.setConnectTimeout(childConnectTimeout);
            urlCon.setReadTimeout(childReadTimeout);

                // pass the caller's credentials through to the store
                String authorization = request.getHeader("Authorization");
                if (StringUtil.isNotBlank(authorization)) {
                    urlCon.setRequestProperty("Authorization", authorization);
                }
                
            // On an HTTP connection an error status from the store throws IOException here, before
            // any byte is sent, so the client gets a 500.
            resultInStream = urlCon.getInputStream();

            // Forward the request time header from the store, before the body commits the response
            String responseTime = urlCon.getHeaderField("x-request-time-secs");
            if (responseTime != null) {
                response.addHeader("x-request-time-secs", responseTime);
            }

            byte[] buffer = new byte[4096];
            int bytes_read;

            // Copies in 4096-byte chunks as they arrive rather than holding the whole reply; once
            // enough is written the response commits, which is why the catches below check
            // isCommitted before sending an error.
            while ((bytes_read = resultInStream.read(buffer)) != -1) {
                resultOutStream.write(buffer, 0, bytes_read);
            }
        } catch(java.net.SocketException e) {
            logger.info("Connection to remote server was aborted.", e);
            if (!response.isCommitted()) MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
        } catch (Exception e) {
            logger.error(" Exception received : ", e);
            if (!response.isCommitted()) MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
        } finally {
            // Output is flushed and closed before input; any failure here is only logged, and the
            // closes after it in this block are skipped.
            try {
                resultOutStream.flush();
                resultOutStream.close();
                resultInStream.close();
            } catch (Exception e) {
                logger.warn(" Exception received in finally cleanouts " + e.getMessage());
            }
            Stopwatch tstop = timer.stop();
            logger.info("Request succeeded in time: " + tstop );
        }
    }
  }

  @Override
  public void doPost( HttpServletRequest request, HttpServletResponse response )
         throws ServletException, IOException {
    logger.info("Got a post call from " + request.getRemoteAddr()
              + ", req-URI is " + request.getRequestURI()
              + ", content-type is " + request.getContentType()
    );

    String  requestURI = request.getRequestURI() ;
    // Rejected before the store name header is added or any work starts.
    if (requestURI.startsWith("//")) {
    	response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Malformed URI encountered " + requestURI);
    	return ;
    }
    
    response.addHeader( "gpudb" , gpudbName);

    Stopwatch timer = Stopwatch.createStarted();
    try {
        this.doWork(request, response);
    } catch(StoreUnavailableException|MsgBrokerUnavailableException e) {
    	e.printStackTrace();
    	logger.error("Bad news. Exiting...", e);
    	// timer.stop() runs here and Guava's Stopwatch throws if stopped twice, so the finally
    	// below checks isRunning first.
    	logger.error("Request failed with exception in " + timer.stop());
    	MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
    	MiscUtil.commitSuicide();
    	return;
    } catch(Exception e) {
    	e.printStackTrace();
        logger.error("Bad news..." , e);
        logger.error("Request failed with exception in " + timer.stop());
        MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
        return;
    } finally {
    	if (timer.isRunning()) timer.stop();
    }
  }
  
  @Override
  public void init(ServletConfig config) throws ServletException {
    logger.info("QueryServlet init starting...");
    try {
      super.init(config);
      // These context attributes must be set before the container initialises this servlet; a
      // missing one surfaces as an exception below, which is logged and rethrown.
      haProcessor = (HAProcessor) getServletContext().getAttribute("ha.proc");
      conf = (Configuration) getServletContext().getAttribute("haproc.conf");

      if (getServletContext().getAttribute("statsdlogger") != null) {
        statsdLogger = (StatsdLogger)getServletContext().getAttribute("statsdlogger");
        logger.info(" QueryServlet captured statsd object....");
      } else {
        logger.info(" QueryServlet could not capture statsd object....");
      }
      
      // The raw child.store value and this process's HA rank index go to
      // MiscUtil.validateUrlAdjustPorts; a MalformedURLException from it stops the process instead
      // of being rethrown.
      String gpudbURL = MiscUtil.validateUrlAdjustPorts(conf.get("child.store"), haProcessor.getHARankIndex()) ;

      String gpudbName = conf.get("child.store.name");

      logger.info("child.store: " + gpudbURL);
      logger.info("child.store.name: " + gpudbName);
      
      // The locals above shadow these fields, so the values reach the fields only through these
      // assignments.
      this.gpudbURL = gpudbURL;
      this.gpudbName = gpudbName;
      childConnectTimeout = conf.getInt("child.connect.timeout", 30 * 1000) ;
      childReadTimeout    = conf.getInt("child.read.timeout"   , 2 * 60 * 1000) ;

      logger.info("child.connect.timeout: " + childConnectTimeout) ;
      logger.info("child.read.timeout: "    + childReadTimeout) ;
    } catch (MalformedURLException mue) {
        logger.error("Caught exception in init", mue) ;
        MiscUtil.commitSuicide() ;
    } catch (Exception e) {
        logger.error("Caught exception in init", e) ;
        throw e;
    }
  }
  
  void doWork(HttpServletRequest request, HttpServletResponse response) throws IOException {
    logger.debug("QueryServlet doWork...");
    Stopwatch timer = Stopwatch.createStarted();

    try {
        HAProcessor.HAProcServerState procState = haProcessor.getServerState();

        // Any state other than SERVING_ALL answers 500 without reading the body.
        if (procState != HAProcessor.HAProcServerState.SERVING_ALL) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server is not ready to serve the world...");
            return;
        }
        //  get the data from request
        InputStream rawData = request.getInputStream();
        // The full body is held in memory before it is forwarded.
        byte[] dataToSend = IOUtils.toByteArray(rawData);
    
        MiscUtil.sendToStore(gpudbURL, dataToSend, request, response, true, childConnectTimeout, childReadTimeout) ;
    } finally {
        // Runs on every path, including the not-ready return, so the handoff times sent to statsd
        // include rejected requests.
        Stopwatch tstop = timer.stop();

        if (statsdLogger != null) {
            statsdLogger.logQueryHandoffTimes(tstop);
        }

        logger.info("Completed " + request.getRequestURI() + " in: " + tstop );
    }
  }
}
