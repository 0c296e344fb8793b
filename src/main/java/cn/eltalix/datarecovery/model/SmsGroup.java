/*
 * Groups SMS entities under one shared address; entities stays null until setEntities is called,
 * which SmsExpandableAdapter does for every group right after creating it.
 */
package cn.eltalix.datarecovery.model;

import java.util.ArrayList;

/**
 * 短信分组
 */
public class SmsGroup {

    private String address;//分组名
    private ArrayList entities;

    public SmsGroup(String address) {
        this.address = address;
    }

    public ArrayList getEntities() {
        return entities;
    }

    public void setEntities(ArrayList entities) {
        this.entities = entities;
    }

    public String getAddress() {
        return address;
    }
}
