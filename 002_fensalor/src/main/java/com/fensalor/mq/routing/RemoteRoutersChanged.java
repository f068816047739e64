/*
 * Keeps the server's remote-router setting in step with new routes. On each added route, the
 * route's destination is appended to the stored list unless it is already there.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 远程路由listener，新增路由时将其加入服务器的远程路由配置
 * 
 */
public class RemoteRoutersChanged implements RouteEventListener {
	private final MQServer server;

	public RemoteRoutersChanged(MQServer server) {
		assert server != null;
		this.server = server;
	}

	public void routeAdded(RouteEvent event) {
		// The list is read and written back as a string. It is rewritten only when the destination
		// is new, so a repeated event changes nothing.
		String[] remoteRouters = StringUtils.convertString2Array(server
				.getRemoteRouters());
		List<String> remoteRoutersList = new LinkedList<String>();
		remoteRoutersList.addAll(Arrays.asList(remoteRouters));
		String destination = event.getDestination();
		if (!remoteRoutersList.contains(destination)) {
			remoteRoutersList.add(destination);
			String[] routers = new String[remoteRoutersList.size()];
			remoteRoutersList.toArray(routers);
			server.setRemoteRouters(StringUtils.convertArray2String(routers));
		}
	}
	
	@Override
	public void routeRemoved(RouteEvent event) {
	}
}
