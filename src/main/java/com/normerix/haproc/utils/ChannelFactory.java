/*
 * Commons Pool factory that creates RabbitMQ channels through ConnectionManager, closes them on
 * destroy and treats a channel as valid only while it is open; ChannelPool is its user.
 */
package com.normerix.haproc.utils;

import com.rabbitmq.client.Channel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;

public class ChannelFactory implements PoolableObjectFactory {
    public static final Log logger = LogFactory.getLog( ChannelFactory.class ) ;

    @Override
    public Object makeObject() throws Exception {
        // Use the connection manager to create a channel
        logger.info("Making channel object for pool.....") ;
        // Opens the shared connection first if needed; either call may retry for minutes, and
        // getConnection can end the process.
        return ConnectionManager.getChannel(ConnectionManager.getConnection());
    }

    @Override
    public void destroyObject(Object obj) {
        // Close the channel when it is removed from the pool.
        try {
            Channel c = (Channel)obj ;
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        logger.warn("Destroying channel object in pool.....") ;
    }

    @Override
    public boolean validateObject(Object obj) {
        // A channel is usable while it is open.
        logger.debug("Validating object.....") ;
        Channel c = (Channel)obj;
        // ChannelPool tests on both borrow and return, so a closed channel is destroyed instead of
        // being handed out or kept.
        return c.isOpen();
    }

    @Override
    public void activateObject(Object obj) throws Exception {
        // nothing to do
    }

    @Override
    public void passivateObject(Object obj) throws Exception {
        // nothing to do
    }
    
}
