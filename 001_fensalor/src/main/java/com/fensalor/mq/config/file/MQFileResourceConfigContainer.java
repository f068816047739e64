/*
 * JAXB root for the mq-file-resource document. It keeps local and remote pool configs in one list
 * that AbstractConfigContainer reaches through the two overridden hooks.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "mq-file-resource")
@XmlAccessorType(XmlAccessType.NONE)
public class MQFileResourceConfigContainer extends AbstractConfigContainer<FilePoolConfig> {

    /**
     * The tag name decides the class: pool-local builds a LocalFilePoolConfig and pool-remote
     * builds a RemoteFilePoolConfig.
     */
    @XmlElements({
                @XmlElement(name = "pool-local", type = LocalFilePoolConfig.class),
                @XmlElement(name = "pool-remote", type = RemoteFilePoolConfig.class),
        })
    private List<FilePoolConfig> lResources = new ArrayList<FilePoolConfig>();
	
    @Override
	protected List<FilePoolConfig> getResourceConfigs() {
		return lResources;
	}
    
    @Override
	protected void setResourceConfigs(List<FilePoolConfig> cfgs){
		lResources=cfgs;		
	}

	
}
