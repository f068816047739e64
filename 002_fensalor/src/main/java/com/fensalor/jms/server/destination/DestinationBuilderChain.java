/*
 * Composite builder that asks its registered builders in registration order and returns the first
 * non-null destination. Both methods are synchronized on the chain, so a registration cannot
 * interleave with a build.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.DestinationImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  依次通过注册的DestinationBuilder来创建
 *  com.fensalor.jms.server.destination.JMSDestination
 */
public class DestinationBuilderChain implements DestinationBuilder {
    private final List<DestinationBuilder> builders = new ArrayList<DestinationBuilder>();
    
    public synchronized void registerBuilder(DestinationBuilder builder){
    	 // A builder already in the list by equals is not added again, so each builder is
    	 // consulted at most once per build.
    	 if(!builders.contains(builder)){
    		 builders.add(builder);
    	 }
    }

    public synchronized JMSDestination build(DestinationImpl d, DestinationContext ctx) throws Exception {
    	JMSDestination ret = null;
        
        Iterator<DestinationBuilder> it = builders.iterator();
        // The loop body is empty because the condition itself calls build and stops at the first
        // non-null result; with no match or no builders, null is returned.
        while (it.hasNext() && (ret = it.next().build(d, ctx)) == null) {
        }
        
        return ret;
    }

}
