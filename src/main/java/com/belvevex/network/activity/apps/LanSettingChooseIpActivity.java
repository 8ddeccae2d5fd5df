/*
 * Lets the user pick a LAN IPv4 address on four wheel pickers, limited to the 10, 172 and 192
 * private prefixes. initWheels reads the starting address from the "index" extra, fills each
 * wheel's list and moves each wheel to the matching position. Choosing a first octet refills the
 * second wheel's list in place and resets the other wheels. Save joins the four selected strings
 * into a dotted address and returns it under the same "index" key with RESULT_OK. Save stays
 * disabled until one of the wheels reports a selection.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

public class LanSettingChooseIpActivity extends BaseActivity {

    /**
     * Each wheel shows the list with the same ordinal below, so a wheel's current position is an
     * index into that list.
     */
    private WheelView firstOctetWheel;
    private WheelView secondOctetWheel;
    private WheelView thirdOctetWheel;
    private WheelView fourthOctetWheel;

    private List<String> firstOctetItems;
    private List<String> secondOctetItems;
    private List<String> thirdOctetItems;
    private List<String> fourthOctetItems;


    /**
     * Wraps secondOctetItems, which is cleared and refilled in place when the first octet changes.
     */
    private ArrayWheelAdapter secondOctetAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.lan_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // The second list can change size, so each position is checked against its list
                // first; if any wheel points past its list, Save does nothing.
                if (firstOctetWheel.getCurrentItem() >= firstOctetItems.size()
                        || secondOctetWheel.getCurrentItem() >= secondOctetItems.size()
                        || thirdOctetWheel.getCurrentItem() >= thirdOctetItems.size()
                        || fourthOctetWheel.getCurrentItem() >= fourthOctetItems.size()) {
                    return;
                }

                String ip = firstOctetItems.get(firstOctetWheel.getCurrentItem()) + "."
                        + secondOctetItems.get(secondOctetWheel.getCurrentItem()) + "."
                        + thirdOctetItems.get(thirdOctetWheel.getCurrentItem()) + "."
                        + fourthOctetItems.get(fourthOctetWheel.getCurrentItem());
                Intent intent = new Intent();
                intent.putExtra("index", ip);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        initWheels();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_setting_choose_ip;
    }

    private void initWheels() {
        // If the extra is not a valid address, all four octets stay empty: no prefix branch below
        // matches, the second list stays empty, and the third and fourth wheels land on "0" and
        // "1".
        String ip = getIntent().getStringExtra("index");
        String firstOctet = "";
        String secondOctet = "";
        String thirdOctet = "";
        String fourthOctet = "";
        if (NetValidator.isIpAddress(ip)) {
            String[] octets = ip.split("\\.");
            firstOctet = octets[0];
            secondOctet = octets[1];
            thirdOctet = octets[2];
            fourthOctet = octets[3];
        }
        firstOctetItems = new ArrayList<>();
        secondOctetItems = new ArrayList<>();
        thirdOctetItems = new ArrayList<>();
        fourthOctetItems = new ArrayList<>();
        firstOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel1);
        firstOctetWheel.setCyclic(false);
        firstOctetWheel.setGravity(Gravity.CENTER);
        // Positions 0, 1 and 2 are the ones the prefix branches and the first-wheel listener use,
        // so this order must be kept.
        firstOctetItems.add("10");
        firstOctetItems.add("172");
        firstOctetItems.add("192");
        firstOctetWheel.setAdapter(new ArrayWheelAdapter<>(firstOctetItems));


        secondOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel2);
        secondOctetWheel.setCyclic(false);
        secondOctetWheel.setGravity(Gravity.CENTER);
        secondOctetAdapter = new ArrayWheelAdapter<>(secondOctetItems);
        secondOctetWheel.setAdapter(secondOctetAdapter);

        thirdOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel3);
        thirdOctetWheel.setCyclic(false);
        thirdOctetWheel.setGravity(Gravity.CENTER);
        thirdOctetWheel.setAdapter(new ArrayWheelAdapter<>(thirdOctetItems));

        fourthOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel4);
        fourthOctetWheel.setCyclic(false);
        fourthOctetWheel.setGravity(Gravity.CENTER);
        fourthOctetWheel.setAdapter(new ArrayWheelAdapter<>(fourthOctetItems));

        // Both "10" and "11" select position 0 and the full 0..255 list, where a value's position
        // equals the value itself; an unmatched second octet stays at 0.
        if ("10".equals(firstOctet) || "11".equals(firstOctet)) {
            firstOctetWheel.setCurrentItem(0);
            int secondOctetIndex = 0;
            for (int i = 0; i <= 255; i++) {
                secondOctetItems.add("" + i);
                if (("" + i).equals(secondOctet)) {
                    secondOctetIndex = i;
                }
            }
            secondOctetWheel.setCurrentItem(secondOctetIndex);
        } else if ("172".equals(firstOctet)) {
            firstOctetWheel.setCurrentItem(1);
            // -1 marks "no match" so that the snap step below can tell it apart from a real
            // position. Example: "172.40" snaps to position 15 ("31"), and "172.5" snaps to
            // position 0 ("16").
            int secondOctetIndex = -1;
            for (int i = 16; i <= 31; i++) {
                secondOctetItems.add("" + i);
                if (("" + i).equals(secondOctet)) {
                    secondOctetIndex = i - 16;
                }
            }
            // Out-of-range value: snap to the nearest end of 16..31
            if (secondOctetIndex == -1) {
                if (Integer.parseInt(secondOctet) > 31) {
                    secondOctetIndex = 15;
                } else {
                    secondOctetIndex = 0;
                }
            }
            secondOctetWheel.setCurrentItem(secondOctetIndex);
        } else if ("192".equals(firstOctet)) {
            firstOctetWheel.setCurrentItem(2);
            // With the 192 prefix the second octet can only be 168.
            secondOctetItems.add("168");
            secondOctetWheel.setCurrentItem(0);
        }

        int thirdOctetIndex = 0;
        int fourthOctetIndex = 0;
        // One pass fills the third list with 0..255 and the fourth list with 1..255. Example: a
        // fourth octet of "25" becomes position 24. Values that match nothing leave the wheels on
        // "0" and "1".
        for (int i = 0; i <= 255; i++) {
            thirdOctetItems.add("" + i);
            if (("" + i).equals(thirdOctet)) {
                thirdOctetIndex = i;
            }
            // The fourth octet list starts at 1
            if (("" + i).equals(fourthOctet)) {
                fourthOctetIndex = i - 1;
            }
            if (i != 0) {
                fourthOctetItems.add("" + i);
            }
        }
        thirdOctetWheel.setCurrentItem(thirdOctetIndex);
        fourthOctetWheel.setCurrentItem(fourthOctetIndex);
        firstOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The list is refilled in place because the adapter holds it. The other wheels go
                // back to position 0, so no wheel is left pointing past a list that has shrunk.
                secondOctetItems.clear();
                if (index == 0) {
                    for (int i = 0; i <= 255; i++) {
                        secondOctetItems.add("" + i);
                    }
                } else if (index == 1) {
                    for (int i = 16; i <= 31; i++) {
                        secondOctetItems.add("" + i);
                    }
                } else if (index == 2) {
                    secondOctetItems.add("168");
                }
                secondOctetWheel.setCurrentItem(0);
                thirdOctetWheel.setCurrentItem(0);
                fourthOctetWheel.setCurrentItem(0);
                // Any change of the first octet enables Save, whatever is chosen.
                titleView.setSaveEnable(true);
            }
        });
        secondOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                titleView.setSaveEnable(true);
            }
        });
        thirdOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                titleView.setSaveEnable(true);
            }
        });
        fourthOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                titleView.setSaveEnable(true);
            }
        });
        // Disabled last, after the starting positions are set. Save turns on only once a listener
        // fires.
        titleView.setSaveEnable(false);
    }
}
