/*
 * Holds one scanned text message, read through getters only. equals and hashCode use all four
 * fields, so a HashSet keeps one record per matching address, date, type and body. Two messages
 * that differ only in body stay apart.
 */
package cn.eltalix.datarecovery.jni;

import java.util.Objects;

/**
 * 扫描得到的一条短信(由native库创建并按字段名赋值)
 */
public class SMSEntity {

    private String address;//号码
    private long date;//日期
    private long type;//类型
    private String body;//内容

    public SMSEntity() {
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public long getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SMSEntity)) {
            return false;
        }
        SMSEntity sms = (SMSEntity) obj;
        return date == sms.date && type == sms.type && Objects.equals(address, sms.address) && Objects.equals(body, sms.body);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, date, type, body);
    }

    @Override
    public String toString() {
        return "SMSEntity{address=" + address + ", date=" + date + ", type=" + type + ", body=" + body + '}';
    }
}
