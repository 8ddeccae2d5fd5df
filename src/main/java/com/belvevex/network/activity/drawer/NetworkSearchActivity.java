/*
 * Lists networks in a FilterableNetworkAdapter and narrows the list as the user types. Each edit
 * of the search field passes the whole text to the adapter's filter. Tapping a row with a
 * non-empty mesh id makes it the current mesh and opens either NetworkManageActivity or
 * MainActivity, depending on FormatUtils.isSupportedModel. The edit action opens
 * NetworkUpdateActivity in its alias mode.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.FilterableNetworkAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

public class NetworkSearchActivity extends BaseActivity {

    private EditText searchEdit;
    private RecyclerView recyclerView;
    private FilterableNetworkAdapter meshAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this screen out of the connection dialog flag kept by BaseActivity; it is set after
        // super.onCreate has run.
        connectionDialogEnabled = false;
        initViews();
    }

    public void initViews() {
        findViewById(R.id.activity_network_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchEdit = findViewById(R.id.activity_network_search_ev);
        recyclerView = findViewById(R.id.activity_network_search_recycler);
        meshAdapter = new FilterableNetworkAdapter(this);
        // Rows with an empty mesh id are ignored in both branches, so no mesh is selected and no
        // screen opens for them. Both branches set the entity as current mesh with true before
        // navigating. Only the supported-model branch also passes the entity under the "index"
        // extra.
        meshAdapter.setOnItemClickListener(new FilterableNetworkAdapter.OnSearchItemClickListener() {
            @Override
            public void onItemClick(MeshEntity entity) {
                if (FormatUtils.isSupportedModel()) {
                    if (!TextUtils.isEmpty(entity.getMeshId())) {
                        MeshApplication.setCurrentMesh(entity, true);
                        Intent intent = new Intent(NetworkSearchActivity.this, NetworkManageActivity.class);
                        intent.putExtra("index", entity);
                        startActivity(intent);
                    }
                } else {
                    if (!TextUtils.isEmpty(entity.getMeshId())) {
                        MeshApplication.setCurrentMesh(entity, true);
                        Intent intent = new Intent(NetworkSearchActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // Index 0 puts NetworkUpdateActivity in alias-editing mode. The entity travels under
        // "tag", which that activity casts back to MeshEntity.
        meshAdapter.setOnEditClickListener(new FilterableNetworkAdapter.OnItemEditListener() {
            @Override
            public void onEditClick(MeshEntity entity) {
                Intent intent = new Intent(NetworkSearchActivity.this, NetworkUpdateActivity.class);
                intent.putExtra("index", 0);
                intent.putExtra("tag", entity);
                startActivity(intent);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(meshAdapter);
        // Only afterTextChanged does work. The filter receives the full current text, so clearing
        // the field passes an empty string.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                meshAdapter.getFilter().filter(s.toString());
            }
        });
    }

}
