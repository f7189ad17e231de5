// Stand-in for the IDE's ProcessingContext: data shared by the steps that match and process one
// element (reference providers get a fresh one per element).
package com.intellij.util;

public class ProcessingContext {
}
