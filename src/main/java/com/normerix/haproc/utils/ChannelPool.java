/*
 * Holds one static pool of RabbitMQ channels made by ChannelFactory; callers borrow with
 * getChannel and must hand each back with returnChannel, or it counts against the active limit for
 * good.
 */
package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.rabbitmq.client.Channel;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.hadoop.conf.Configuration;

public final class ChannelPool {

    private ChannelPool() {

    }
    
    static GenericObjectPool pool = new GenericObjectPool(new ChannelFactory()) ;
    static {
        // At most 100 channels are out at once and at most 50 wait idle; a return that would
        // exceed 50 idle closes the channel.
        pool.setMaxActive(100);
        pool.setMaxIdle(50);
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
    }
    
    public static Channel getChannel() throws Exception {
        return (Channel)pool.borrowObject();
    }
    
    public static void returnChannel(Channel c) throws Exception {
        pool.returnObject(c);
    }
    
    /**
     * clear drops only idle channels; borrowed ones stay out until returned.
     */
    public static void closeChannels() throws Exception {
        pool.clear();
    }
    
    public static void main( String[] args ) throws Exception  {
        System.out.println("111111") ;
        Configuration conf = new Configuration() ;
        // The static configuration must be set before the first borrow, since ConnectionManager
        // reads the broker list and credentials from it.
        XMLConfiguration.setStaticConf(conf);
        
        conf.set("msgq.url", "mq1.example,mq2.example,mq3.example") ;
        conf.set("rabbitmq.user", "gpudb") ;
        conf.set("rabbitmq.password", "<rabbitmq-password>") ;
        System.out.println("222222") ;
        for(int ii = 0 ; ii < 10 ; ii++ ) {
            Channel c = ChannelPool.getChannel();
            System.out.println("33333") ;
            ChannelPool.returnChannel(c);
        }
        System.exit(0) ;
    }

    public static int getCountActiveChannels() {
	return pool.getNumActive() ;
    }
    
    public static int getCountIdleChannels() {
	return pool.getNumIdle() ;
    }
    
}
