/*
 * Lets the user pick a subnet mask, using the same four-wheel layout as the IP picker with a
 * different header. The octets offered depend on the prefix of the IP passed in "index", and the
 * current mask in "tag" sets the starting positions of the second and third wheels. The second and
 * third wheels rebuild the mask on every selection and enable Save only when
 * NetValidator.isNetmask accepts it. The first and fourth wheels enable Save without any check.
 * Save returns the dotted mask under "index" with RESULT_OK.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanSettingChooseMaskActivity extends BaseActivity {

    private WheelView firstOctetWheel;
    private WheelView secondOctetWheel;
    private WheelView thirdOctetWheel;
    private WheelView fourthOctetWheel;

    private List<String> firstOctetItems;
    private List<String> secondOctetItems;
    private List<String> thirdOctetItems;
    private List<String> fourthOctetItems;


    /**
     * The values a single mask octet can take, in ascending order; position 0 holds "0".
     */
    String allMaskOctets[] = {"0", "128", "192", "224", "240", "248", "252", "254", "255"};

    /**
     * Only the second octet uses this subset, and only when the IP starts with 172.
     */
    String tailMaskOctets[] = {"240", "248", "252", "254", "255"};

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
                // Same guard as in the IP picker: if a position is past its list, Save is ignored.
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
        // The layout is shared with the IP picker, so only the header text changes here.
        TextView textView = findViewById(R.id.act_lan_setting_ip_title);
        textView.setText(getResources().getString(R.string.sub_code));
        initWheels();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_setting_choose_ip;
    }

    private void initWheels() {
        String ip = getIntent().getStringExtra("index");
        // Only the second and third octets of the current mask are read, because every branch
        // below fixes the first octet to "255" and the fourth to "0".
        String mask = getIntent().getStringExtra("tag");
        String secondOctet = "";
        String thirdOctet = "";
        // A missing or invalid mask leaves both octets empty, so the lookups find no match and the
        // wheels stay at position 0.
        if (NetValidator.isNetmask(mask)) {
            String[] octets = mask.split("\\.");
            secondOctet = octets[1];
            thirdOctet = octets[2];
        }
        firstOctetItems = new ArrayList<>();
        secondOctetItems = new ArrayList<>();
        thirdOctetItems = new ArrayList<>();
        fourthOctetItems = new ArrayList<>();
        firstOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel1);
        firstOctetWheel.setCyclic(false);
        firstOctetWheel.setGravity(Gravity.CENTER);
        firstOctetWheel.setAdapter(new ArrayWheelAdapter<>(firstOctetItems));


        secondOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel2);
        secondOctetWheel.setCyclic(false);
        secondOctetWheel.setGravity(Gravity.CENTER);
        secondOctetWheel.setAdapter(new ArrayWheelAdapter<>(secondOctetItems));

        thirdOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel3);
        thirdOctetWheel.setCyclic(false);
        thirdOctetWheel.setGravity(Gravity.CENTER);
        thirdOctetWheel.setAdapter(new ArrayWheelAdapter<>(thirdOctetItems));

        fourthOctetWheel = findViewById(R.id.act_lan_setting_ip_wheel4);
        fourthOctetWheel.setCyclic(false);
        fourthOctetWheel.setGravity(Gravity.CENTER);
        fourthOctetWheel.setAdapter(new ArrayWheelAdapter<>(fourthOctetItems));

        // The wheel lists are chosen by a string prefix test on the IP. If none of the three
        // prefixes match, all four lists stay empty.
        if (ip.startsWith("10") || ip.startsWith("11")) {
            firstOctetItems.add("255");
            secondOctetItems.addAll(Arrays.asList(allMaskOctets));
            thirdOctetItems.addAll(Arrays.asList(allMaskOctets));
            int secondOctetIndex = 0;
            int thirdOctetIndex = 0;
            // Finds the positions of the current octets; if a value is not found, the wheel stays
            // at "0".
            for (int i = 0; i < allMaskOctets.length; i++) {
                if (allMaskOctets[i].equals(secondOctet)) {
                    secondOctetIndex = i;
                }
                if (allMaskOctets[i].equals(thirdOctet)) {
                    thirdOctetIndex = i;
                }
            }
            secondOctetWheel.setCurrentItem(secondOctetIndex);
            thirdOctetWheel.setCurrentItem(thirdOctetIndex);

            fourthOctetItems.add("0");

        } else if (ip.startsWith("172")) {
            firstOctetItems.add("255");

            // The second wheel offers 240..255, and an unmatched value starts at "240".
            secondOctetItems.addAll(Arrays.asList(tailMaskOctets));
            int secondOctetIndex = 0;
            for (int i = 0; i < tailMaskOctets.length; i++) {
                if (tailMaskOctets[i].equals(secondOctet)) {
                    secondOctetIndex = i;
                }
            }
            secondOctetWheel.setCurrentItem(secondOctetIndex);

            thirdOctetItems.addAll(Arrays.asList(allMaskOctets));
            int thirdOctetIndex = 0;
            for (int i = 0; i < allMaskOctets.length; i++) {
                if (allMaskOctets[i].equals(thirdOctet)) {
                    thirdOctetIndex = i;
                }
            }
            thirdOctetWheel.setCurrentItem(thirdOctetIndex);
            fourthOctetItems.add("0");
        } else if (ip.startsWith("192")) {
            firstOctetItems.add("255");
            secondOctetItems.add("255");
            thirdOctetItems.add("255");
            fourthOctetItems.add("0");
        }

        final OnItemSelectedListener secondOctetListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if ("255".equals(secondOctetItems.get(secondOctetWheel.getCurrentItem()))) {
                    thirdOctetWheel.setEnabled(true);
                    thirdOctetWheel.setFocusable(true);

                } else {
                    thirdOctetWheel.setEnabled(false);
                    thirdOctetWheel.setFocusable(false);
                    thirdOctetWheel.setCurrentItem(0);
                }
                String strMask = firstOctetItems.get(firstOctetWheel.getCurrentItem()) + "."
                        + secondOctetItems.get(secondOctetWheel.getCurrentItem()) + "."
                        + thirdOctetItems.get(thirdOctetWheel.getCurrentItem()) + "."
                        + fourthOctetItems.get(fourthOctetWheel.getCurrentItem());
                titleView.setSaveEnable(NetValidator.isNetmask(strMask));
            }
        };
        // A wrapper registered further down forwards to this same listener, so a selection runs
        // the same logic either way.
        secondOctetWheel.setOnItemSelectedListener(secondOctetListener);
        thirdOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                String strMask = firstOctetItems.get(firstOctetWheel.getCurrentItem()) + "."
                        + secondOctetItems.get(secondOctetWheel.getCurrentItem()) + "."
                        + thirdOctetItems.get(thirdOctetWheel.getCurrentItem()) + "."
                        + fourthOctetItems.get(fourthOctetWheel.getCurrentItem());
                titleView.setSaveEnable(NetValidator.isNetmask(strMask));
            }
        });

        secondOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                secondOctetListener.onItemSelected(index);
            }
        });
        // The first and fourth wheels hold one entry each, so a selection there enables Save
        // without validation.
        firstOctetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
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
        // Starts disabled until a wheel listener fires, so Save cannot be pressed before the user
        // makes a selection.
        titleView.setSaveEnable(false);
    }
}
