// Stand-in for the bean of the host IDE's applicationService and projectService extension points.
package com.intellij.serviceContainer;

public final class ServiceDescriptor {
}
