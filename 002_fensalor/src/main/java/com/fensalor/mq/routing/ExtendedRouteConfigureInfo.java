/*
 * Routing connector configuration that also carries runtime link state: the state of the local
 * connector, the state of the remote server and the remote router's name. `mergeToMe` copies the
 * base configuration and then these three fields from another instance with the same name.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.config.base.BaseConfig;

import java.io.Serializable;

public class ExtendedRouteConfigureInfo extends RoutingConnectorConfig implements Serializable{
	private static final long serialVersionUID = -7269037674340743474L;
	//链路的本端的状态
	private String localConnectorState;
	//链路的对端的状态
	private String remoteServerState;
	
	private String remoteRouterName;
	
	public ExtendedRouteConfigureInfo(String name, String host, int port) {
		super(name, host, port);
	}

	public String getLocalConnectorState() {
		return localConnectorState;
	}

	public void setLocalConnectorState(String localConnectorState) {
		this.localConnectorState = localConnectorState;
	}

	public String getRemoteServerState() {
		return remoteServerState;
	}

	public void setRemoteServerState(String remoteServerState) {
		this.remoteServerState = remoteServerState;
	}

	public String getRemoteRouterName() {
		return remoteRouterName;
	}

	public void setRemoteRouterName(String remoteRouterName) {
		this.remoteRouterName = remoteRouterName;
	}
	
	@Override
	public void mergeToMe(BaseConfig v) throws IllegalArgumentException{
		// Accepts only an instance of this class or a subclass with an equal name; otherwise it
		// throws with both the expected and actual type and name. Base fields merge first, then
		// all three extra fields are overwritten, including with null.
		if(v instanceof ExtendedRouteConfigureInfo){
			if(this.getName().equals(v.getName())){
				super.mergeToMe(v);
				ExtendedRouteConfigureInfo cj = (ExtendedRouteConfigureInfo)v;
				localConnectorState = cj.localConnectorState;
				remoteServerState = cj.remoteServerState;
		    	remoteRouterName = cj.remoteRouterName;
			}else
				throw new IllegalArgumentException("Illegal type or name,expected type is "+ getClass().getSimpleName()+" and actual is "+v.getClass().getSimpleName()+",expected name is "+ getName()+" and actual is "+v.getName()+".");
		}else
			throw new IllegalArgumentException("Illegal type or name,expected type is "+ getClass().getSimpleName()+" and actual is "+v.getClass().getSimpleName()+",expected name is "+ getName()+" and actual is "+v.getName()+".");
	}
}
