// Stand-in for the IDE's PsiFileBase: a file whose tree the language's ParserDefinition builds,
// lexing and parsing its text on first use.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeElement;

public abstract class PsiFileBase extends ASTDelegatePsiElement implements PsiFile {
  private final FileViewProvider viewProvider;
  private final Language language;
  private TreeElement root;

  protected PsiFileBase(FileViewProvider viewProvider, Language language) {
    this.viewProvider = viewProvider;
    this.language = language;
  }

  @Override
  public synchronized ASTNode getNode() {
    // The tree is parsed once and kept, so later changes to the view provider's contents never
    // reach it, unlike the IDE, which reparses on change.
    if (root == null) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
      CharSequence text = viewProvider.getContents();
      PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(getProject()), text);
      root = (TreeElement)definition.createParser(getProject()).parse(definition.getFileNodeType(), builder);
      root.setPsi(this);
    }
    return root;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return viewProvider;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return viewProvider.getVirtualFile();
  }

  @Override
  public FileType getFileType() {
    return viewProvider.getVirtualFile().getFileType();
  }

  @Override
  public Project getProject() {
    return viewProvider.getManager().getProject();
  }

  @Override
  public Language getLanguage() {
    return language;
  }

  @Override
  public PsiElement getParent() {
    // Always null in this stub, unlike the IDE's PSI files, whose parent is their containing
    // directory.
    return null;
  }

  /** All children, whitespace and comments included. */
  @Override
  public PsiElement[] getChildren() {
    ASTNode[] nodes = getNode().getChildren(null);
    PsiElement[] result = new PsiElement[nodes.length];
    for (int i = 0; i < nodes.length; i++) result[i] = nodes[i].getPsi();
    return result;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public String getName() {
    return viewProvider.getVirtualFile().getName();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
