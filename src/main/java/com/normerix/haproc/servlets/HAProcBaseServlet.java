/*
 * Common base for the handler servlets. init pulls the processor, the configuration and an
 * optional statsd logger from servlet context attributes, then resolves the child store URL and
 * name. doPost logs each call, sets the gpudb header and delegates to the subclass's doWork,
 * turning any failure into a 500 and ending the process on store or broker unavailability.
 * publishToExchange is a static path for sending a QueueMessage to a RabbitMQ exchange through
 * pooled channels, with up to three attempts. The fields set in init are shared by all requests on
 * the servlet instance and are only read afterwards.
 */
package com.normerix.haproc.servlets;

import com.normerix.haproc.HAConfig;
import com.normerix.haproc.HAProcessor;
import com.normerix.haproc.StatsdLogger;
import com.normerix.haproc.exceptions.MsgBrokerUnavailableException;
import com.normerix.haproc.exceptions.StoreUnavailableException;
import com.normerix.haproc.utils.ChannelPool;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.QueueMessage;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public abstract class HAProcBaseServlet extends HttpServlet implements HAConfig
{

    private static final long serialVersionUID = 4238259382263229487L;
    Configuration conf;
    /**
     * Taken from the ha.proc context attribute; its rank index adjusts the child store ports and
     * subclasses read its server state.
     */
    HAProcessor haProcessor;

    /**
     * Child store URL after port adjustment; null until init succeeds.
     */
    String gpudbURL = null;
    String gpudbName = null;
    String createQueueName = null;
    String addQueueName = null;
    
    /**
     * Null when the context has no statsdlogger attribute, so subclasses check it before use.
     */
    StatsdLogger statsdLogger;
	private static final Log logger = LogFactory.getLog(HAProcBaseServlet.class);    
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        logger.info("Got a call from " + request.getRemoteAddr() + ", req-URI is " + request.getRequestURI() + 
        		    ", content-type is " + request.getContentType() + ", for table name " + MiscUtil.getTableName(request));
        // Set before doWork, so error responses also carry the header.
        response.addHeader("gpudb", gpudbName);
        try
        {
            doWork(request, response);
        } catch (StoreUnavailableException | MsgBrokerUnavailableException e) {
        	e.printStackTrace();
        	logger.error("Request failed with exception...Exiting... ", e);
            MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
            MiscUtil.commitSuicide();
        } catch (Exception e) {        	
        	e.printStackTrace();
            logger.error("Request failed with exception.. ", e);
            MiscUtil.send50X(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
        } 
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
    	try {
    		super.init(config);
    		// The attributes must be in the context before init runs; a null conf makes conf.get
    		// throw, which the catch turns into process exit.
    		haProcessor = (HAProcessor) getServletContext().getAttribute("ha.proc");
    		conf = (Configuration) getServletContext().getAttribute("haproc.conf");
    		if ( getServletContext().getAttribute("statsdlogger") != null ) {
    			statsdLogger = (StatsdLogger) getServletContext().getAttribute("statsdlogger");
    			logger.info(" ProcBaseServlet captured statsd object....");
    		} else
    			logger.info(" ProcBaseServlet could not capture statsd object....");
    		
    		// Locals shadow the fields, and the fields are assigned only after both values have
    		// been read.
    		String gpudbURL = MiscUtil.validateUrlAdjustPorts(conf.get("child.store"), haProcessor.getHARankIndex());
    		String gpudbName = conf.get("child.store.name");
    		logger.info("child.store: " + gpudbURL);
    		logger.info("child.store.name: " + gpudbName);
    		this.gpudbURL = gpudbURL;
    		this.gpudbName = gpudbName;
    		logger.info("Base servlet init completed for thread ID: " + Thread.currentThread().getId());
    	} catch (Exception e) {
    		logger.error("Caught exception in init ", e);
    		// Any init failure ends the process instead of throwing ServletException.
    		MiscUtil.commitSuicide();
    	}
    }
    
    @Override
    public void destroy()
    {
        super.destroy();
    }
    
    public static void publishToExchange(String exchangeName, QueueMessage qm, String routingKey) {
    	basicPublishOrRetry(exchangeName, "", qm, routingKey);
    }
       
    
    // Publishes the message, retrying up to 3 attempts before giving up
    private static void basicPublishOrRetry(String exchangeName, String queueName, QueueMessage qm, String routingKey) {
    	
    	// count tracks failed attempts; fail, sleep 500 ms, fail, sleep 500 ms, then a third
    	// failure throws, for at most about one second of waiting.
    	int count = 0;
    	Channel channel = null;
    	while (count < 3) {
    		try {
    			// Serializing inside the try means a serialization failure also uses up an
    			// attempt.
    			byte[] bob = qm.serialize();
    			channel = ChannelPool.getChannel();           			
    			// PERSISTENT_BASIC marks the message persistent with an application/octet-stream
    			// content type.
    			channel.basicPublish(exchangeName, routingKey, MessageProperties.PERSISTENT_BASIC, bob);
    			logger.info("Sent " + qm.getOperation() + " type msg to exchange: '" + exchangeName + "' and routing key : '" + routingKey + "'");
    			// After a successful send, break leaves the loop, and finally still returns the
    			// channel.
    			break;
    		} catch (Exception e) {
    			count++;
    			if ( count < 3 ) {
    				logger.warn("Couldn't publish to exchange: '" + exchangeName + "' and routing key: '" + routingKey + "', will sleep and then retry... for thread ID: " + Thread.currentThread().getId(), e);
    				try {
    					// An interrupt is printed and swallowed, so the next attempt still runs.
    					Thread.sleep(500);
    				} catch (InterruptedException e1) {
    					e1.printStackTrace();
    				}
    			} else {
    				logger.error("Msg Q failure while publishing to " + exchangeName + "... exception is: "  + e.getMessage());
    				// If this propagates out of doWork, doPost answers 500 and ends the process.
    				throw new MsgBrokerUnavailableException(e.getMessage());
    			}
    		} finally {
    			// The channel goes back to the pool after every attempt, including failed ones, so
    			// a broken channel may be handed out again. It is returned once only, even when the
    			// next attempt fails before it gets a channel.
    			try {
    				if ( channel != null )
    					ChannelPool.returnChannel(channel);
    			} catch (Exception e) {
    				logger.warn(" Exception while returning channel to pool :", e);
    			}
    			channel = null;
    		}
    	}    	
    }

    /**
     * Subclass hook called by doPost after the header is set; whatever it throws is turned into a
     * response by doPost.
     */
    abstract void doWork(HttpServletRequest request, HttpServletResponse response) throws Exception;

}
