/*
 * Configures the accepting side of a linker, adding a single nio flag to the settings LinkerConfig
 * already holds. The flag is bound as an XML attribute, exposed as "NIO" in the attribute map, and
 * copied over by mergeToMe together with the shared fields.
 */
package com.fensalor.mq.config.linker;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class LinkAcceptorConfig extends LinkerConfig{

	private static final long serialVersionUID = -7590747004026018343L;
	public static final LinkerType TYPE = LinkerType.LinkAcceptor;

	public final static boolean DEF_NIO = false;

	@XmlAttribute
	private boolean	nio = DEF_NIO;

	public LinkAcceptorConfig(String id, String targetRouter, String targetLinker) {
		super(id, targetRouter, targetLinker);
	}

	/**
	 * JAXB needs this no-argument constructor; name and targets stay null until unmarshalling
	 * fills them.
	 */
	public LinkAcceptorConfig() {
		/* For JAXB */
	}

	public LinkerType getLinkerType() {
		return TYPE;
	}

	@Override
	public Map<String, Object> toAttributeList() {
		Map<String, Object> props =super.toAttributeList();
		props.put("NIO", nio);
		return props;
	}

	public boolean isNIO() {
		return nio;
	}

	public void setNIO(boolean nio) {
		this.nio = nio;
	}

	@Override
	public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
		// Both checks must pass: cfg must be a LinkAcceptorConfig and must carry the same name,
		// otherwise the call throws.
		if (cfg instanceof LinkAcceptorConfig && this.name.equals(cfg.getName())) {
			// The shared linker fields are copied first, and the parent repeats the type and name
			// check against LinkerConfig.
			super.mergeToMe(cfg);
			LinkAcceptorConfig newCfg = (LinkAcceptorConfig) cfg;
			this.nio = newCfg.nio;
		} else {
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+cfg.getClass().getSimpleName()+",expected name is "+this.name+" and actual is "+cfg.getName()+".");
		}
	}

}
