/*
 * Holds one scanned call record. The scanner sets the private fields by their names, so renaming a
 * field stops it being filled. Only name has a setter, so a name can be added after scanning.
 */
package cn.eltalix.datarecovery.jni;

import java.util.Objects;

/**
 * 扫描得到的一条通话记录(由native库创建并按字段名赋值)
 */
public class CallEntity {

    private String number;//电话
    private String name;//姓名
    private long date;//日期
    private long duration;//持续时间
    private long type;//类型

    public CallEntity() {
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public long getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CallEntity)) {
            return false;
        }
        CallEntity call = (CallEntity) obj;
        // name is left out of equals and hashCode, so the same call found once with a name and
        // once without one counts as a single record in a HashSet.
        return date == call.date && duration == call.duration && type == call.type && Objects.equals(number, call.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, date, duration, type);
    }

    @Override
    public String toString() {
        return "CallEntity{number=" + number + ", name=" + name + ", date=" + date + ", duration=" + duration + ", type=" + type + '}';
    }
}
