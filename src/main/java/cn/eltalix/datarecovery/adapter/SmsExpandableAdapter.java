/*
 * Builds an expandable list of recovered SMS messages grouped by address, with a three-state check
 * icon per group and a check icon per message. The constructor groups the entities and seeds two
 * maps keyed by group index: groupStates (0 none, 1 some, 2 all) and checkedMap (child index to
 * Boolean). ChildCheckListener and GroupCheckListener, created in the view methods, update these
 * maps, and getSelectedEntities reads them back. Group and child indices line up with the maps
 * because this class does not change groups or their entity lists after construction.
 */
package cn.eltalix.datarecovery.adapter;

import android.content.Context;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eltalix.datarecovery.R;
import cn.eltalix.datarecovery.jni.SMSEntity;
import cn.eltalix.datarecovery.model.SmsGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 短信可扩展ListView适配器
 *
 */
public class SmsExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    /**
     * Maps group index to 0, 1 or 2; package-visible so GroupCheckListener can write it directly.
     */
    HashMap groupStates = new HashMap();//组状态
    /**
     * Maps group index to a HashMap of child index to Boolean; the constructor adds an entry for
     * every group and child, so the unboxing casts in the getters and listeners find a value.
     */
    HashMap checkedMap = new HashMap();//子项状态
    /**
     * SmsGroup objects in first-seen address order; their list positions are the keys of both
     * maps.
     */
    ArrayList groups;
    /**
     * Caches one inflated header View per group index, so getGroupView reuses the view it built
     * for an index instead of the convertView it is given.
     */
    private HashMap groupViews = new HashMap();
    /**
     * Pattern used to render each message's date in getChildView.
     */
    SimpleDateFormat dateFormat;

    /**
     * Grouping takes two passes: first collect distinct addresses, then rescan all entities for
     * each group, which costs groups times entities comparisons. Group order follows the iteration
     * order of the given Set.
     */
    public SmsExpandableAdapter(Set entities, Context context) {
        this.inflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat("yyyy:MM:dd  HH:mm:ss");

        groups = new ArrayList();
        //1.遍历集合，取得分组
        Iterator iterator = entities.iterator();
        while (iterator.hasNext()) {
            SMSEntity entity = (SMSEntity) iterator.next();
            String address = entity.getAddress();
            boolean exists = false;
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                SmsGroup group = (SmsGroup) it.next();
                // The scan continues after a match; exists only records that some group already
                // uses this address.
                if (group.getAddress().equals(address)) {
                    exists = true;
                }
            }
            //分组列表中不存在该项
            if (!exists) {
                // A new group starts with null entities; step 2 below fills every group before any
                // getter calls getEntities.
                SmsGroup group = new SmsGroup(address);
                groups.add(group);
            }
        }

        //2.给每个分组赋值
        Iterator groupIterator = groups.iterator();
        while (groupIterator.hasNext()) {
            //子项集合
            ArrayList items = new ArrayList();
            SmsGroup group = (SmsGroup) groupIterator.next();
            Iterator it = entities.iterator();
            while (it.hasNext()) {
                SMSEntity entity = (SMSEntity) it.next();
                // Each entity lands in exactly one group because addresses were deduplicated
                // above, e.g. three messages from one address and one from another give two groups
                // of sizes 3 and 1.
                if (group.getAddress().equals(entity.getAddress())) {
                    items.add(entity);
                }
            }
            //给每个组的子项赋值
            group.setEntities(items);
        }

        //3.设置默认组状态 0 未选中  1 子项不完全选中  2 全选
        for (int i = 0; i < groups.size(); i++) {
            // Every group starts unchecked (0), matching the all-false child flags seeded next.
            groupStates.put(i, 0);
        }
        //4.设置单项未选中
        for (int i = 0; i < groups.size(); i++) {
            //1.根据组索引获取子项集合 并添加标示
            ArrayList sms = ((SmsGroup)groups.get(i)).getEntities();
            // Child keys are the list indices 0 to size-1, so checkedMap.get(i).get(j) lines up
            // with getEntities().get(j).
            HashMap items = new HashMap();
            for (int j = 0; j < sms.size(); j++) {
                items.put(j, false);//子项默认未选中
            }
            checkedMap.put(i,items);
        }
    }

    /**
     * 设置每个子项的选中状态
     * @param groupPosition 组索引
     * @param childPosition 子项索引
     * @param isChecked 是否选中
     */
    final void setChildChecked(int groupPosition, int childPosition, boolean isChecked) {
        //更新子项状态
        HashMap children = (HashMap) checkedMap.get(groupPosition);
        // The new flag is stored first so the count below already includes it.
        children.put(childPosition,isChecked);
        //遍历子项,更新分组状态
        int count = 0;
        // Counts true flags across the whole group to choose the header state.
        Iterator iterator = children.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Boolean check = (Boolean) entry.getValue();
            if (check) {
                count++;
            }
        }
        //未全选
        if (count==0) {
            // e.g. a group of 3 with 0 checked becomes 0, with all 3 checked becomes 2, and with 1
            // or 2 checked becomes 1.
            groupStates.put(groupPosition,0);
        //全选
        } else if (count == ((SmsGroup)groups.get(groupPosition)).getEntities().size()) {
            groupStates.put(groupPosition,2);
        //子项部分选中
        } else {
            groupStates.put(groupPosition,1);
        }
        // Redraws so both the child icon and the group's three-state icon show the new maps.
        notifyDataSetChanged();
    }

    /**
     * 选中所有项
     */
    public void selectAll() {
        //1.遍历组状态
        for (int i=0;i<groups.size();i++) {
            // Sets the header state to 2 directly instead of going through setChildChecked, so
            // there is no recount and only one redraw at the end.
            groupStates.put(i,2);
            //全选所有子项
            for (int j = 0; j < ((SmsGroup)groups.get(i)).getEntities().size(); j++) {
                HashMap temp = (HashMap) checkedMap.get(i);
                temp.put(j,true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取选中的项
     */
    public ArrayList getSelectedEntities() {
        // Collects entities in group order, then child order; only checkedMap decides membership,
        // so groupStates is not consulted.
        ArrayList selected = new ArrayList();
        //1.遍历组
        for (int i=0;i<groups.size();i++) {
            //2.遍历子项
            for (int j = 0;j<((HashMap)checkedMap.get(i)).size();j++) {
                // Child j in checkedMap corresponds to entity j in the group because both were
                // built from the same index range.
                if ((boolean)((HashMap)checkedMap.get(i)).get(j)) {
                    selected.add(((SmsGroup)groups.get(i)).getEntities().get(j));
                }
            }
        }

        return  selected;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((SmsGroup)groups.get(groupPosition)).getEntities().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is just the index within the group; hasStableIds returns false, so these
        // ids are not promised to persist across data changes.
        return childPosition;
    }

    /**
     *  1.获取索引位置的绑定视图
        2.从视图中获得组件
        3.获取数据
        4.为组件设置数据
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        //获取数据
        SMSEntity sms = (SMSEntity) ((SmsGroup)groups.get(groupPosition)).getEntities().get(childPosition);
        // Recycled rows are reused; every field below is set on each bind, so stale text or icons
        // from an earlier message are overwritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_child, null);
        }
        TextView tv_state= convertView.findViewById(R.id.tv_state);
        TextView tv_time = convertView.findViewById(R.id.tv_time);
        TextView tv_body = convertView.findViewById(R.id.tv_body);
        ImageView ck= convertView.findViewById(R.id.cb_state);

        //根据短信类型显示状态
        switch ((int)sms.getType()) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
                tv_state.setText("收件箱");
                break;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                tv_state.setText("已发送");
                break;
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                tv_state.setText("草稿箱");
                break;
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                tv_state.setText("发件箱");
                break;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                tv_state.setText("发送失败");
                break;
            default:
                tv_state.setText("正在发送");
                break;
        }
        long date = sms.getDate();
        // A date of 0 is shown as empty text rather than formatted.
        if (date != 0) {
            tv_time.setText(dateFormat.format(date));
        } else {
            tv_time.setText("");
        }
        String body = sms.getBody();
        // A null body is shown as empty text.
        if (body != null) {
            tv_body.setText(body);
        } else {
            tv_body.setText("");
        }
        //根据子项选中状态设置复选框图标
        if ((boolean)((HashMap)checkedMap.get(groupPosition)).get(childPosition)) {
            ck.setImageResource(R.mipmap.checked_all);
        } else {
            ck.setImageResource(R.mipmap.checked_none);
        }
        //5.设置选中监听事件
        ck.setOnClickListener(new ChildCheckListener(this,groupPosition,childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((SmsGroup) groups.get(groupPosition)).getEntities().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    /**
     * 执行逻辑
     * 1.将组视图的xml布局解析成View对象
     * 2.设置布局中组件显示的数据
     * 3.返回组视图对象
     * @param groupPosition 组索引
     * @param convertView null  ||  getGroupView() 返回的组view对象
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = null;
        //如果不存在GroupView就新建一个，存在的话就直接使用
        if (!groupViews.containsKey(groupPosition)) {
            groupView = inflater.inflate(R.layout.lv_group_item, null);
            groupViews.put(groupPosition, groupView);
        } else {
            groupView = (View) groupViews.get(groupPosition);
        }
        //2.view对象中获取组件 findViewById()
        TextView tv_count = groupView.findViewById(R.id.tv_count);
        ImageView iv_arrow = groupView.findViewById(R.id.arrow);
        //取得分组中的复选框对象
        ImageView cb_state = groupView.findViewById(R.id.cb_state);
        // Expanded groups get the right-pointing arrow and collapsed ones the down arrow.
        if (isExpanded) {
            iv_arrow.setImageResource(R.mipmap.arrow_right);
        } else {
            iv_arrow.setImageResource(R.mipmap.arrow_down);
        }
        int item_count = this.getChildrenCount(groupPosition);
        // Header text is the address in parentheses followed by the message count.
        tv_count.setText("(" + ((SmsGroup)groups.get(groupPosition)).getAddress() + ")" + "共" + item_count + "条信息");
        // Unboxes the stored Integer; a value other than 0, 1 or 2 leaves the icon as it was.
        switch ((int)groupStates.get(groupPosition)) {
            case 0:
                cb_state.setImageResource(R.mipmap.checked_none);
                break;
            case 1:
                cb_state.setImageResource(R.mipmap.checked_some);
                break;
            case 2 :
                cb_state.setImageResource(R.mipmap.checked_all);
                break;
        }
        //设置选中监听事件
        cb_state.setOnClickListener(new GroupCheckListener(this,groupPosition));
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
