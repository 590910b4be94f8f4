/*
 * Handles bulk add requests asynchronously. While the processor is serving all requests, the
 * request is suspended as a Jetty continuation and queued with MomManager under its table name,
 * together with the child store URL, the main exchange and the full add routing key. Unless
 * queueing is rejected, doWork returns with the response still open. The time spent on the handoff
 * is logged and, when a statsd logger exists, reported to it.
 */
package com.normerix.haproc.servlets;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.HAProcessor;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.MomManager;
import com.normerix.haproc.utils.ReqRespHolder;
import com.google.common.base.Stopwatch;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

/****
 * Handler for bulk add (insert) requests. The request is suspended and handed
 * to the MOM under its table name, to be forwarded to the child store.
 */

@InterfaceAudience.Private
@InterfaceStability.Unstable
@WebServlet(asyncSupported = true)
public class AddBulkAddServlet extends HAProcBaseServlet {
	private static final long serialVersionUID = -8429705965731853196L;
	private static final Log logger = LogFactory.getLog(AddBulkAddServlet.class);
    
	@Override
	void doWork(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HAProcessor.HAProcServerState procState = haProcessor.getServerState();
        // Any other server state is answered with 500 before a continuation is taken or the timer
        // started.
        if (procState != HAProcessor.HAProcServerState.SERVING_ALL) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Server is not ready to serve the world...");
            return;
        }
        response.addHeader("gpudb", gpudbName);
        Stopwatch timer = Stopwatch.createStarted();
        Continuation cont = ContinuationSupport.getContinuation(request);
        logger.debug("Got continuation and response is " + cont.getServletResponse());
        try {
        	// The table name is read before suspending, so a failure here is wrapped below without
        	// leaving a suspended request.
        	String tableName = MiscUtil.getTableName(request);
            // Passing the response lets it be written after this thread returns.
            cont.suspend(response);
            try {
                MomManager.addToMom(tableName, new ReqRespHolder(cont, request, gpudbURL,
                		XMLConfiguration.getMainExchangeName(), XMLConfiguration.getFullAddRoutingKey(), statsdLogger));
            }
            catch (IllegalStateException ise) {
                // When MomManager rejects the holder, the continuation is completed so the request
                // is not left suspended, and a 500 is written.
                cont.complete();
                MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, ise);
            }
        } catch (Exception e) {
        	// doPost sees only this IOException and answers it with a 500, without taking its
        	// process-exit path.
        	throw new IOException(e);
        } 
        finally {
            // This runs on every path after the readiness check, so the measured time covers
            // suspension and queueing only, not the later forwarding.
            Stopwatch tstop = timer.stop();
            if (statsdLogger != null)
            {
            	statsdLogger.logAddHandoffTimes(tstop);
            }
            logger.info("Add request " + request.getRequestURI() + " added to MOM in " + tstop);
        }
	}
}
