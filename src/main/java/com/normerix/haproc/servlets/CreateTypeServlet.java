/*
 * Handles create requests the same way as the bulk add handler: it checks readiness, suspends the
 * request, queues it with MomManager and times the handoff. Unlike add, every create is queued
 * under one fixed key whatever the table, so all creates share a single mailbox, and the holder
 * gets no routing key. A rejected handoff completes the continuation and returns 500. Other
 * failures are wrapped in IOException for doPost to answer.
 */
package com.normerix.haproc.servlets;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.HAConfig;
import com.normerix.haproc.HAProcessor;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.MomManager;
import com.normerix.haproc.utils.ReqRespHolder;
import com.google.common.base.Stopwatch;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public class CreateTypeServlet extends HAProcBaseServlet implements HAConfig {
	private static final long serialVersionUID = -8841406533022671605L;
	private static final Log logger = LogFactory.getLog(CreateTypeServlet.class);
    
	@Override
	void doWork(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("doWork - create servlet starting...");
        HAProcessor.HAProcServerState procState = haProcessor.getServerState();
        // In any state but serving all, the request is refused with 500 before anything is queued.
        if (procState != HAProcessor.HAProcServerState.SERVING_ALL) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Server is not ready to serve the world...");
            return;
        }
        response.addHeader("gpudb", gpudbName);
        Stopwatch timer = Stopwatch.createStarted();
        Continuation cont = ContinuationSupport.getContinuation(request);
        logger.debug(" Got continuation and response is " + cont.getServletResponse());
        try {
            // After suspend the response stays open beyond this method's return, unless the
            // rejection path below completes it.
            cont.suspend(response);
            // A null routing key is passed, unlike add, which uses the full add key.
            try {
                // Create requests all share one mailbox key
                MomManager.addToMom("$$CREATEMMBL$$", new ReqRespHolder(cont, request, gpudbURL,
                		XMLConfiguration.getMainExchangeName(), null, statsdLogger));
            }
            catch (IllegalStateException ise) {
                // The continuation is completed before the error is written, so a rejected create
                // does not stay suspended.
                cont.complete();
                MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, ise);
            }
        } catch (Exception e) {
        	throw new IOException(e);
        } 		
        finally {
            // Runs on every path after the readiness check and reports the create handoff time
            // separately from add timings.
            Stopwatch tstop = timer.stop();
            if (statsdLogger != null)
            {
            	statsdLogger.logCreateHandoffTime(tstop);
            }
            logger.info("Create request " + request.getRequestURI() + " added to MOM in " + tstop);
        }
	}
}
