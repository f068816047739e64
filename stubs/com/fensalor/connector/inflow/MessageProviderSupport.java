// Stand-in for the host application server's class com.fensalor.connector.inflow.MessageProviderSupport:
// base of a message provider: the resource adapter that delivers messages to message-driven
// beans and the activation spec it builds for a bean.
package com.fensalor.connector.inflow;

import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;

public abstract class MessageProviderSupport {
    public abstract ResourceAdapter getResourceAdapter();

    public abstract ActivationSpec createActivationSpec(MessageDrivenBeanModel bean) throws ResourceException;
}
