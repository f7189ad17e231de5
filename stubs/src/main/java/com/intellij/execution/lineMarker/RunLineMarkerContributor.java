// Stand-in for the IDE's RunLineMarkerContributor: registered as com.intellij.runLineMarkerContributor
// for a language, it tells which elements get a run line marker and with which actions.
package com.intellij.execution.lineMarker;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import java.util.function.Function;
import javax.swing.Icon;

public abstract class RunLineMarkerContributor {
  public static final LanguageExtension<RunLineMarkerContributor> EXTENSION =
    new LanguageExtension<>("com.intellij.runLineMarkerContributor");

  /** The marker of the element, or null. */
  public abstract Info getInfo(PsiElement element);

  /** The marker found with slower checks (outside the editor's quick pass); the quick one by default. */
  public Info getSlowInfo(PsiElement element) {
    return getInfo(element);
  }

  public static class Info {
    public final AnAction[] actions;
    /** The marker's tooltip for its element; null when it has none. */
    public final Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, AnAction[] actions, Function<? super PsiElement, String> tooltipProvider) {
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }
  }
}
