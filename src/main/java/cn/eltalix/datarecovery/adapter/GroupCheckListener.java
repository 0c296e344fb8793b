/*
 * Handles a tap on a group header's check icon by cycling the group state in the adapter's
 * groupStates and copying the result onto every child flag in checkedMap. States 0 (none) and 1
 * (some) both go to 2 (all), and 2 goes back to 0. It then calls notifyDataSetChanged so headers
 * and rows redraw from the updated maps.
 */
package cn.eltalix.datarecovery.adapter;

import android.view.View;

import cn.eltalix.datarecovery.model.SmsGroup;

import java.util.HashMap;

/**
 * Sms分组监听器
 */
class GroupCheckListener implements View.OnClickListener{

    //持有Adapter对象
    private  SmsExpandableAdapter smsExpandableAdapter ;
    //持有组索引
    private  int groupPosition;

    public GroupCheckListener(SmsExpandableAdapter smsExpandableAdapter, int groupPosition) {
        this.smsExpandableAdapter = smsExpandableAdapter;
        this.groupPosition = groupPosition;
    }

    /**
     * 修改组状态,以及所有子项状态
     */
    @Override
    public void onClick(View v) {
        //0 未选中 或 1 部分选中-->全部选中
        boolean isChecked ;
        // Both 0 and 1 count as "not fully checked", so a partly checked group becomes fully
        // checked on the first tap rather than cleared.
        if (((Integer)(smsExpandableAdapter.groupStates.get(groupPosition)) == 0) || (Integer)(smsExpandableAdapter.groupStates.get(groupPosition)) == 1) {
            smsExpandableAdapter.groupStates.put(groupPosition,2);
            isChecked = true;
        //2 全选-->全不选
        } else {
            smsExpandableAdapter.groupStates.put(groupPosition,0);
            isChecked = false;
        }
        //选中或者取消选中此组所有子项
        for (int i=0;i<((SmsGroup)(smsExpandableAdapter.groups.get(groupPosition))).getEntities().size();i++) {
            HashMap map = (HashMap)(smsExpandableAdapter.checkedMap.get(groupPosition));
            map.put(i,isChecked);
        }
        smsExpandableAdapter.notifyDataSetChanged();
    }
}
