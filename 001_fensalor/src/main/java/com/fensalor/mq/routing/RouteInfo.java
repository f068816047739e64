package com.fensalor.mq.routing;

/**
 * RouteInfo describes a router of an MBroker plus the information
 * of how to get there.
 *
 */

public interface RouteInfo {
    
    /**
     * Returns the unique destination key for duplicate message detection.
     *
     * @return The unique destination key.
     */

    public String getKey();
    
    /**
     * Adds a router as the next hop.
     *
     * @param hop The unique name of the hop to be added as the next router.
     */
    
    public void addHop(String hop);
    
    /**
     * Returns the router name of the first hop.
     *
     * @return The first hop router name.
     */
    
    public String getSource();
    
    /**
     * Returns the router name of the next hop.
     *
     * @return The next hop router name.
     */
    
    public String getNextHop();
    
    /**
     * Returns the final destination name.
     *
     * @return The final destination name.
     */
    
    public String getDestination();
    
    /**
     * Given a hop name, check whether we have reachable this
     * hop before. Only check if the hop name exist in the whole
     * hops.
     *
     * @param hop The hop to find from all the hops.
     */
    
    public boolean containsHop(String hop);

    /**
     * Returns the hop count.
     *
     * @return the number of hops
     */
    
    public int getHopCount();

}
