/*
 * Handles a tap on one message row's check icon: it reads that child's current flag from the
 * adapter's checkedMap, inverts it, and passes the new value to setChildChecked, which also
 * recomputes the group's three-state value and refreshes the list.
 */
package cn.eltalix.datarecovery.adapter;

import android.view.View;

import java.util.HashMap;

/**
 * 子项监听器
 */
class ChildCheckListener implements View.OnClickListener {

    //持有Adapter对象
    private SmsExpandableAdapter smsExpandableAdapter;
    //组索引
    private int groupPosition;
    //子项索引
    private int childPosition;

    /**
     * 构造函数
     */
    public ChildCheckListener(SmsExpandableAdapter smsExpandableAdapter, int groupPosition, int childPosition) {

        this.smsExpandableAdapter = smsExpandableAdapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }


    @Override
    public void onClick(View view) {
        // The cast expects checkedMap to already hold a Boolean for this group and child, which
        // the adapter constructor seeds for every index; the negation makes each tap a toggle.
        boolean isChecked=!(boolean) ((HashMap)(smsExpandableAdapter.checkedMap.get(groupPosition))).get(childPosition);
        //设置子项选中，并修改组状态
        smsExpandableAdapter.setChildChecked(groupPosition,childPosition,isChecked);
    }
}
