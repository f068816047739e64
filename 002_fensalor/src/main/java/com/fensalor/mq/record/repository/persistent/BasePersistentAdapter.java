/*
 * Base for the adapters, holding the name returned by getName.
 */
package com.fensalor.mq.record.repository.persistent;

abstract class BasePersistentAdapter implements PersistentAdapter {

    protected String name;

    protected BasePersistentAdapter(String name) {
        this.name = name;
    }

  @Override
  public String getName(){
      return name;
  }
}
