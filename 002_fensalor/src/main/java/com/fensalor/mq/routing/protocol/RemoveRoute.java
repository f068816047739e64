/*
 * Counterpart of AddRoute with the same body, a single RouteInfoImpl, but under the REMOVE_ROUTE
 * type code; it has no reply content of its own.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.routing.RouteInfoImpl;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class RemoveRoute extends ProtocolUnit {

  /**
   * Create RemoveRoute.
   */
  RemoveRoute() {
    /* empty */
  }

  /**
   * Create RemoveRoute.
   */
  public RemoveRoute(RouteInfoImpl routeInfo) {
    this.routeInfo = routeInfo;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.REMOVE_ROUTE;
  }

  public RouteInfoImpl getRouteInfo() {
    return routeInfo;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds)
      throws IOException {
    // routeInfo must be non-null here; only the public constructor or a prior readRequest sets it.
    routeInfo.writeContent(ds);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    routeInfo = new RouteInfoImpl().readContent(ds);
  }

  private RouteInfoImpl routeInfo;
}
