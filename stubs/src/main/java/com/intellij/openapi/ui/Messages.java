// Stand-in for the host IDE's Messages: dialogs can't be shown here, so an input dialog takes the
// next answer the program playing the user queued (null, as for Cancel, when none is queued).
package com.intellij.openapi.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.Icon;

public final class Messages {
  private static final Queue<String> ANSWERS = new ConcurrentLinkedQueue<>();
  private static final Icon QUESTION = new AllIcons.Named("general/questionDialog");

  private Messages() {}

  public static Icon getQuestionIcon() {
    return QUESTION;
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon) {
    return ANSWERS.poll();
  }

  /** Stand-in only: the user will type [answer] into the next input dialog. */
  public static void queueInputAnswer(String answer) {
    ANSWERS.add(answer);
  }
}
