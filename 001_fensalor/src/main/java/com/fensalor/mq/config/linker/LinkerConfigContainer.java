/*
 * Serves as the JAXB root for the linker configuration document, holding both linker kinds in one
 * list that AbstractConfigContainer reaches through the getResourceConfigs and setResourceConfigs
 * overrides.
 */
package com.fensalor.mq.config.linker;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mq-linker-config")
@XmlAccessorType(XmlAccessType.NONE)
public class LinkerConfigContainer extends AbstractConfigContainer<LinkerConfig> {

    /**
     * Each element name selects the subclass JAXB creates, so Link-Activator and Link-Acceptor
     * entries share the list in document order and are written back under the matching name.
     */
    @XmlElements({
        @XmlElement(name = "Link-Activator", type = LinkActivatorConfig.class),
        @XmlElement(name = "Link-Acceptor", type = LinkAcceptorConfig.class)
    })
	private List<LinkerConfig> lLinkerCfg = new ArrayList<LinkerConfig>();

	@Override
	protected List<LinkerConfig> getResourceConfigs() {
		return lLinkerCfg;
	}

	@Override
	protected void setResourceConfigs(List<LinkerConfig> lCfg) {
		// Replaces the list reference instead of copying, so later changes to lCfg show up in this
		// container.
		lLinkerCfg = lCfg;
	}


}
