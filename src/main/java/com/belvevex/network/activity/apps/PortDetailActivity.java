/*
 * Lets the user edit one switch port's PVID, tag mode and speed, then hands the edited PortEntity
 * back to the caller. onCreate reads the entity from the "index" extra and maps its speed to a
 * chooser position. initViews fills the widgets and wires Save, and the tag and speed rows open
 * BaseChooseItemActivity for a result. onActivityResult writes the chosen values into the same
 * entity and refreshes the labels, while setupPvidWatcher keeps Save enabled only while the PVID
 * text passes NetValidator.isVlanIdOrOne. Nothing is sent to the device here: Save returns the
 * entity with RESULT_OK under "index".
 */
package com.belvevex.network.activity.apps;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.entity.app.PortEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class PortDetailActivity extends BaseActivity {

    /**
     * Entity received from the caller; every edit is made on this object directly and it is
     * returned whole on Save.
     */
    private PortEntity portEntity;

    private EditText pvidInput;
    private TextView tagText;
    /**
     * Chooser position for the speed: 0 for speed 0, 1 for 100, 2 for anything else.
     * onActivityResult maps it back the other way, with position 2 becoming speed 10.
     */
    private int speedIndex;
    private TextView speedText;


    @Override
    protected int getLayoutId() {

        return R.layout.activity_port_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        portEntity = (PortEntity) getIntent().getSerializableExtra("index");
        // For example a speed of 10, or any value other than 0 and 100, falls through to position
        // 2.
        if(portEntity.getSpeed() == 0){
            speedIndex = 0;
        } else  if(portEntity.getSpeed() == 100){
            speedIndex = 1;
        } else{
            speedIndex = 2;
        }

        initViews();
    }


    private void initViews() {

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_port_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // parseInt runs on the raw text; the watcher only enables Save when the text is
                // non-empty and passes NetValidator.isVlanIdOrOne.
                portEntity.setPvid(Integer.parseInt(pvidInput.getText().toString()));
                Intent intent = new Intent();
                // The caller reads the result under the same "index" key it used to send the
                // entity.
                intent.putExtra("index", portEntity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);

        TextView subNameText = findViewById(R.id.activity_port_detail_subTv);
        subNameText.setText(getResources().getString(R.string.activity_port_port) + portEntity.getIndex());

        pvidInput = findViewById(R.id.activity_port_detail_pvidEv);

        findViewById(R.id.activity_port_detail_tagLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(PortDetailActivity.this, BaseChooseItemActivity.class);
                // The chooser gets the current tag as "index" and the port number as "hour";
                // request code 17 routes its answer to the tag branch of onActivityResult.
                intent.putExtra("type", 297);
                intent.putExtra("index", portEntity.getTag());
                intent.putExtra("hour", portEntity.getIndex());
                startActivityForResult(intent, 17);

            }
        });

        tagText = findViewById(R.id.activity_port_detail_tagTv);

        findViewById(R.id.activity_port_detail_speedLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PortDetailActivity.this, BaseChooseItemActivity.class);
                // Same chooser with a different type value and the current speed position; request
                // code 34 selects the speed branch.
                intent.putExtra("type", 304);
                intent.putExtra("index", speedIndex);
                intent.putExtra("hour", portEntity.getIndex());
                startActivityForResult(intent, 34);
            }
        });

        speedText = findViewById(R.id.activity_port_detail_speedTv);

        // Set before setupPvidWatcher subscribes, so this prefilled value is what the watcher sees
        // on subscription.
        pvidInput.setText(portEntity.getPvid()+"");

        tagText.setText(portEntity.getTag() == 0?
                getResources().getString(R.string.activity_port_without_tag)
                : getResources().getString(R.string.activity_port_with_tag));

        // Speed 0 shows a text label; other speeds show the number with an "M" suffix, for example
        // 100 gives "100M".
        String speed = portEntity.getSpeed() == 0?
                getResources().getString(R.string.activity_port_speed1)
                : portEntity.getSpeed()+"M";
        speedText.setText(speed);

        setupPvidWatcher();

    }

    private void setupPvidWatcher() {

        titleView.setSaveVisible(View.VISIBLE);

        // textChanges emits the current text as soon as it subscribes and then on every edit, so
        // Save follows the validity of the PVID on each keystroke.
        RxTextView.textChanges(pvidInput).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) throws Exception {
                onTextChanged(charSequence);
            }

            public void onTextChanged(CharSequence s) {
                if (TextUtils.isEmpty(s)) {
                    titleView.setSaveEnable(false);
                } else {
                    titleView.setSaveEnable(NetValidator.isVlanIdOrOne(s.toString()));
                }
            }
        }).isDisposed();

        // Runs after the subscription's first emission, so Save starts disabled even when the
        // prefilled PVID is valid; it only becomes enabled once the text emits again.
        titleView.setSaveEnable(false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 17:
                    if(data != null) {
                        int index = data.getIntExtra("index", -1);
                        if(index != portEntity.getTag()) {
                            portEntity.setTag(index);
                            tagText.setText(portEntity.getTag() == 0?
                                    getResources().getString(R.string.activity_port_without_tag)
                                    : getResources().getString(R.string.activity_port_with_tag));

                            // Setting the same text again makes textChanges emit, which re-runs
                            // validation and can enable Save after a tag change even if the PVID
                            // was never edited.
                            CharSequence pvid = pvidInput.getText();
                            pvidInput.setText(TextUtils.isEmpty(pvid) ? "" : pvid);
                        }
                    }
                    break;

                case 34:
                    if(data != null){
                        int index = data.getIntExtra("index", -1);
                        // Only a different position changes the entity, so picking the current
                        // speed again leaves Save as it was.
                        if(index != speedIndex){
                            speedIndex = index;
                            String speed = null;
                            if(speedIndex == 0){
                                portEntity.setSpeed(0);
                                speed = getResources().getString(R.string.activity_port_speed1);

                            } else if(speedIndex == 1){
                                portEntity.setSpeed(100);
                                speed = portEntity.getSpeed()+"M";
                            } else{
                                // Any position other than 0 and 1 stores speed 10.
                                portEntity.setSpeed(10);
                                speed = portEntity.getSpeed()+"M";
                            }
                            speedText.setText(speed);
                            // Re-setting the text re-triggers validation, as in the tag branch, so
                            // a speed change alone can enable Save.
                            CharSequence pvid = pvidInput.getText();
                            pvidInput.setText(TextUtils.isEmpty(pvid) ? "" : pvid);
                        }
                    }
                    break;
            }
        }
    }
}
