/*
 * Extends the service config with the parser it was built for. Merging accepts only another helper
 * with the same name: it copies all the base fields through the superclass and then also takes
 * over the other helper's parser.
 */
package com.fensalor.mq.config.service;

import com.fensalor.mq.config.base.BaseConfig;

public class MQServiceConfigHelper extends MQServiceConfig {

    private static final long serialVersionUID = 1336474008583620076L;
    private ServiceConfigParser<?> parser;
    public MQServiceConfigHelper(ServiceConfigParser<?> parser) {
        this.parser = parser;
    }

    public void setParser(ServiceConfigParser<?> p) {
        setConfigFileName(p.getConfigFile().getName());
    }

    public ServiceConfigParser<?> getParser() {
        return parser;
    }
    @Override
    public void mergeToMe(BaseConfig toMe) throws IllegalArgumentException {
        // The type and name check happens here before the superclass runs its own, so a plain
        // MQServiceConfig is rejected even when its name matches.
        if(toMe instanceof MQServiceConfigHelper&&this.getName().equals(toMe.getName())){
            super.mergeToMe(toMe);
            MQServiceConfigHelper mc=(MQServiceConfigHelper)toMe;
            parser=mc.parser;
        }else{
            throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+toMe.getClass().getSimpleName()+",expected name is "+this.getName()+" and actual is "+toMe.getName()+".");
        }
    }
    
}
