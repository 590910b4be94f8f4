/*
 * Carries one HTTP request through asynchronous processing. It holds the Jetty Continuation, the
 * request, the target URL, the exchange name, the routing key and a StatsdLogger, plus a
 * Stopwatch. Fields are package-private and can be replaced through setters, so code in this
 * package can read them directly.
 */
package com.normerix.haproc.utils;

import com.normerix.haproc.StatsdLogger;
import com.google.common.base.Stopwatch;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.continuation.Continuation;

public class ReqRespHolder  {

    /**
     * The Continuation is held so the suspended HTTP exchange can be resumed or completed once
     * processing ends.
     */
    Continuation cont;
    HttpServletRequest request;
    String gpudbURL;
    String exchangeName;
    String routingKey;
    StatsdLogger statsdLogger;
    
    /**
     * Starts when the holder is built, so elapsed time counts from construction, including any
     * time spent waiting in a queue.
     */
    Stopwatch timer = Stopwatch.createStarted();
    
    public ReqRespHolder(Continuation cont, HttpServletRequest request, String gpudb, String exchange, String routingKey, StatsdLogger statsdLogger) {
        this.cont = cont;
        this.request = request;
        this.gpudbURL = gpudb;
        this.exchangeName = exchange;
        this.routingKey = routingKey;
        this.statsdLogger = statsdLogger;
    }
    
    
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public String getGpudbURL() {
        return gpudbURL;
    }

    public void setGpudbURL(String gpudbURL) {
        this.gpudbURL = gpudbURL;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }


	public Continuation getCont() {
		return cont;
	}


	public void setCont(Continuation cont) {
		this.cont = cont;
	}


	public String getRoutingKey() {
		return routingKey;
	}


	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	
    public StatsdLogger getStatsdLogger() {
        return statsdLogger;
    }

    public void setStatsdLogger(StatsdLogger statsdLogger) {
        this.statsdLogger = statsdLogger;
    }

}
