/*
 * A serializable subclass of UserLicense that adds no instance state or behavior, only a fixed
 * serialVersionUID.
 */
package com.talnolio.licensing;

import java.io.Serializable;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class ManagedLicense extends UserLicense implements Serializable {

  static final long serialVersionUID = 13L;
  
}
