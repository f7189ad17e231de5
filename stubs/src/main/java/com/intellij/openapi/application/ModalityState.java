// Stand-in for the IDE's ModalityState. The stand-in shows no modal dialogs, so there is one state.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }
}
