// Stand-in for the bean of the host IDE's applicationService and projectService extension points.
package com.intellij.serviceContainer;

import com.intellij.util.xmlb.annotations.Attribute;

public final class ServiceDescriptor {
  @Attribute("serviceInterface") public String serviceInterface;
  @Attribute("serviceImplementation") public String serviceImplementation;
}
