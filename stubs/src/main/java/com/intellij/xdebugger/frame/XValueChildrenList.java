// Stand-in for the host IDE's XValueChildrenList: named child values and child groups.
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

  private final List<String> myNames;
  private final List<XValue> myValues;
  private final List<XValueGroup> myGroups;

  private XValueChildrenList(List<String> names, List<XValue> values, List<XValueGroup> groups) {
    myNames = names;
    myValues = values;
    myGroups = groups;
  }

  public XValueChildrenList(int initialCapacity) {
    this(new ArrayList<>(initialCapacity), new ArrayList<>(initialCapacity), new ArrayList<>());
  }

  public XValueChildrenList() {
    this(0);
  }

  public void add(XNamedValue value) {
    add(value.getName(), value);
  }

  public void add(String name, XValue value) {
    myNames.add(name);
    myValues.add(value);
  }

  public void addTopGroup(XValueGroup group) {
    myGroups.add(group);
  }

  public int size() {
    return myValues.size();
  }

  public String getName(int i) {
    return myNames.get(i);
  }

  public XValue getValue(int i) {
    return myValues.get(i);
  }

  public List<XValueGroup> getTopGroups() {
    return myGroups;
  }
}
