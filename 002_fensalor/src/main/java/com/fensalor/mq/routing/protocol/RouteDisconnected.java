/*
 * Reports that a route between two named routers went down. Its body has the same shape as
 * RouteConnected, source name, destination name and route path, and only the ROUTE_DISCONNECTED
 * type code separates them.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.routing.RouteInfoImpl;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class RouteDisconnected extends ProtocolUnit {

  /**
   * Create RouteDisconnected.
   */
  RouteDisconnected() {
    /* empty */
  }

  /**
   * Create RouteDisconnected.
   */
  public RouteDisconnected(String srcRouterName, String desRouterName,
      RouteInfoImpl routePath) {
    this.srcRouterName = srcRouterName;
    this.desRouterName = desRouterName;
    this.routePath = routePath;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.ROUTE_DISCONNECTED;
  }

  public String getDesRouterName() {
    return desRouterName;
  }

  public String getSrcRouterName() {
    return srcRouterName;
  }

  public RouteInfoImpl getRoutePath() {
    return routePath;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds)
      throws IOException {
    // The order is source name, destination name, then route path, matched by readRequest;
    // routePath must be non-null.
    ds.writeUTF(srcRouterName);
    ds.writeUTF(desRouterName);
    routePath.writeContent(ds);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    srcRouterName = ds.readUTF();
    desRouterName = ds.readUTF();
    routePath = new RouteInfoImpl().readContent(ds);
  }

  private RouteInfoImpl routePath = null;

  private String srcRouterName = null;

  private String desRouterName = null;
}
