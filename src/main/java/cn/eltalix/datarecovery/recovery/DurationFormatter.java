/*
 * Turns a call duration in seconds into Chinese day, hour, minute and second units, leaving out
 * zero units and zero-padding each shown unit below 10.
 */
package cn.eltalix.datarecovery.recovery;

/**
 * 通话记录时间格式化类
 *
 * 1.传递一个通话时间整型数值
 * 2.获得处理后的汉字格式的通话时间
 */

public class DurationFormatter {

    public  static String  formatDuration(int duration){
        // Negative input returns the zero text.
        if(duration<0){
            return "0分0秒";
        }
        //创建一个StringBuilder对象来拼接 字符串
        StringBuilder builder=new StringBuilder();
        //第一步秒数转为天时分秒(int)
        int days=duration/(24*3600);
        // e.g. 3725 seconds gives 0 days, then 3725 / 3600 = 1 hour, (3725 - 3600) / 60 = 2
        // minutes and 5 seconds.
        int hours=(Math.round(duration)-days*24*3600)/3600;
        int minutes=(Math.round(duration)-days*24*3600-hours*3600)/60;
        int seconds=Math.round(duration)-days*24*3600-hours*3600-minutes*60;
            //不足两位时前面补“0”
        String dayStr=Math.round(days)<10 ? (days>0  ? "0"+days : "") : String.valueOf(days);
        String hourStr=Math.round(hours)<10 ? "0"+hours : String.valueOf(hours);
        String minuteStr=Math.round(minutes)<10 ? "0"+minutes : String.valueOf(minutes);
        String secondStr=Math.round(seconds)<10 ? "0"+seconds : String.valueOf(seconds);

        //将所有的天时分秒拼接为，最终需要的格式
        if(days>0){
            builder.append(dayStr+"天");
        }
        if(hours>0){
            builder.append(hourStr+"时");
        }
        if(minutes>0){
            builder.append(minuteStr+"分");
        }
        if(seconds>0){
            builder.append(secondStr+"秒");
        }
        //0秒转换
        if("".equals(builder.toString())){
            return "0分0秒";
        }
        //最终所需要的格式
        return builder.toString();
    }


}
