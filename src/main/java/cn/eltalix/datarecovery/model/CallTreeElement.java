/*
 * Holds one node of a call-log tree: a CallEntity plus its parentLevel, child list, position,
 * offset, length and the expandable and checked flags. Only expandable and checked can change
 * after construction; everything else is fixed by the constructor. DataRestorer.insertCallLogs
 * reads the CallEntity from each element it receives.
 */
package cn.eltalix.datarecovery.model;

import cn.eltalix.datarecovery.jni.CallEntity;

import java.util.ArrayList;

/**
 * 通话记录树节点
 */
public class CallTreeElement {

    private int parentLevel;
    /**
     * The inline empty list is replaced by whatever the constructor is given, so hasChildren and
     * toString work on the caller's list.
     */
    private ArrayList children = new ArrayList();
    private boolean expandable;
    private int position;
    private boolean checked;
    private CallEntity callEntity;
    private int offset;
    private int length;

    /**
     * All fields are assigned as given; the children list is stored by reference, so later changes
     * by the caller show through getChildren.
     */
    public CallTreeElement(int parentLevel, ArrayList children, CallEntity callEntity, boolean expandable, int position, int offset, int length, boolean checked) {
        this.parentLevel = parentLevel;
        this.children = children;
        this.expandable = expandable;
        this.position = position;
        this.checked = checked;
        this.callEntity = callEntity;
        this.offset = offset;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public int getLength() {
        return length;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public CallEntity getCallEntity() {
        return callEntity;
    }

    public int getParentLevel() {
        return parentLevel;
    }

    public ArrayList getChildren() {
        return children;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * True when the children list holds at least one entry.
     */
    public boolean hasChildren() {
        return children.size() != 0;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The text leaves out offset and length and calls callEntity.toString(), so callEntity must be
     * non-null here.
     */
    @Override
    public String toString() {
        return "TreeElement{" +
                "parentLevel=" + parentLevel +
                ", callEntity=" + callEntity.toString() +
                ", children=" + children +
                ", isExpandAble=" + expandable +
                ", position=" + position +
                ", isChecked=" + checked +
                '}';
    }
}
